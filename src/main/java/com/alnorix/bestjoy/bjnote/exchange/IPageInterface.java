/*
 * Declares an empty interface with no methods or constants.
 */
package com.alnorix.bestjoy.bjnote.exchange;

public interface IPageInterface {

}
