/*
 * Generic encoding contract that the byte and string encoders extend.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

public interface Encoder {

    Object encode(Object pObject) throws EncoderException;

}
