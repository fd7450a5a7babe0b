/*
 * Checked exception for profile warnings, declared by updateProfile alongside ProfileException.
 */
package ru.ixravik.delta.foiv.common.profile.exception;

public class ProfileWarnException extends Exception {

    public ProfileWarnException(String mess) {
        super(mess);
    }
    
    public ProfileWarnException() {}
}
