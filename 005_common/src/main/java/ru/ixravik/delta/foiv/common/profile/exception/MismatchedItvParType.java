/*
 * Checked exception thrown when a parameter's declared type does not fit the getter called.
 */
package ru.ixravik.delta.foiv.common.profile.exception;

public class MismatchedItvParType extends Exception {

    public MismatchedItvParType(String mess) {
        super(mess);
    }
    
    public MismatchedItvParType() {}
}
