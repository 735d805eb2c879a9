/*
 * Contract for encoding strings to strings, narrowing the generic Encoder.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

/***
 * 把字符串进行编码的接口.
 *
 */
public interface StringEncoder extends Encoder {

    String encode(String pString) throws EncoderException;
}
