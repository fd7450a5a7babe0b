/*
 * Checked exception for profile errors, with an optional message; ProfileService.updateProfile
 * declares it.
 */
package ru.ixravik.delta.foiv.common.profile.exception;

public class ProfileException extends Exception {

    public ProfileException(String mess) {
        super(mess);
    }
    
    public ProfileException() {}
}
