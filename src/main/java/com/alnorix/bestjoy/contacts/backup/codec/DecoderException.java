/*
 * Checked exception with a message, declared by every decode method here.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

@SuppressWarnings("serial")
public class DecoderException extends Exception {

    public DecoderException(String message) {
        super(message);
    }
}
