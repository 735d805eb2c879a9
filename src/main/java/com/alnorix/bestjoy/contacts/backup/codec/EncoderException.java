/*
 * Checked exception with a message, declared by every encode method here.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

@SuppressWarnings("serial")
public class EncoderException extends Exception {

    public EncoderException(String message) {
        super(message);
    }

}
