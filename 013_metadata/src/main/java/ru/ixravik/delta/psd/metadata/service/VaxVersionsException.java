/*
 * Checked exception whose message, returned by getText, the upload controller sends back with
 * status 406.
 */
package ru.ixravik.delta.psd.metadata.service;

public class VaxVersionsException extends Exception {

    private String text = "";
    
    public VaxVersionsException(String s) {
        super(s);
        this.text = s;
    }
    
    public String getText() {
        return text;
    }
}
