/*
 * Checked exception for media failures, created with or without a message.
 */
package com.lordavia.media.error;

public class MediaException extends Exception {

    public MediaException(){
        super();
    }

    public MediaException(String msg){
        super(msg);
    }


}
