/*
 * Carries a message through SAX's own exception path as a SAXException subtype.
 */
package com.alnorix.exception;

import org.xml.sax.SAXException;

/**
 * 不是一个真正的sax异常，用来停止sax解析的
 *
 */
public class StopSAXException extends SAXException {

    public StopSAXException(String msg) {
        super(msg);
    }
}
