/*
 * Contract for decoding strings to strings, narrowing the generic Decoder.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

/***
 * 把字符串进行解码.
 * 
 */
public interface StringDecoder extends Decoder {

    String decode(String pString) throws DecoderException;
}
