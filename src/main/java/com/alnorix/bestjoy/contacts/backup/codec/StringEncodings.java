/*
 * Package-private charset name constants for the codec classes in this package.
 */
package com.alnorix.bestjoy.contacts.backup.codec;

interface StringEncodings {
    static final String US_ASCII = "US-ASCII";
    static final String UTF8 = "UTF-8";
}
