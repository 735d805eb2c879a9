/*
 * Contract for encoding raw byte arrays, narrowing the generic Encoder.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

/***
 * 二进制字节数据的编码接口.
 * 
 */
public interface BinaryEncoder extends Encoder {

    byte[] encode(byte[] pArray) throws EncoderException;

}
