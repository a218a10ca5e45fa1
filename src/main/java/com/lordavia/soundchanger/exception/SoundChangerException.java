/*
 * Checked exception that adds nothing to Exception beyond a no-argument constructor and a message
 * constructor.
 */
package com.lordavia.soundchanger.exception;

public class SoundChangerException extends Exception {
    public SoundChangerException() {
        super();
    }

    public SoundChangerException(String msg){
        super(msg);
    }
}
