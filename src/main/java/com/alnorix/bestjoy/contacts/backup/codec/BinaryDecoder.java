/*
 * Contract for decoding raw byte arrays, narrowing the generic Decoder.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

/***
 * 二进制字节数据的解码接口.
 */
public interface BinaryDecoder extends Decoder {

    byte[] decode(byte[] pArray) throws DecoderException;
}
