/*
 * Declares an empty class named main in the passbook package.
 */
package com.alnorix.bestjoy.bjnote.passbook;

public class main {}
