/*
 * Checked exception a process throws to stop early; besides the message it can carry a result
 * text, which getResult returns and which stays null unless the two-string constructor is used.
 */
package ru.ixravik.delta.async.api;

public class AsyncProcessException extends Exception {

    String result = null;

    public AsyncProcessException(){
        super();
    }
    public AsyncProcessException(String message){
        super(message);
    }
    public AsyncProcessException(String message, String result){
        super(message);
        this.result = result;
    }
    public AsyncProcessException(String message, Throwable cause){
        super(message, cause);
    }

    public String getResult() {
        return result;
    }
}
