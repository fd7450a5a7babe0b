/*
 * Checked exception whose message getText returns; the upload controller maps it to status 500.
 */
package ru.ixravik.delta.psd.metadata.service;

public class VaxException extends Exception {

    private String text = "";
    
    public VaxException(String s) {
        super(s);
        this.text = s;
    }
    
    public String getText() {
        return text;
    }
}
