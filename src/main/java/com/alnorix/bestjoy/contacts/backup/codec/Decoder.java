/*
 * Generic decoding contract that the byte and string decoders extend.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

public interface Decoder {
   
    Object decode(Object source) throws DecoderException;
}
