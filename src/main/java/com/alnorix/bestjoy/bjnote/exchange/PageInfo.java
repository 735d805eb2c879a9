/*
 * Holds one server list's total item count in a mutable public field.
 */
package com.alnorix.bestjoy.bjnote.exchange;

/**
 * Paging of a server list: how many items the server holds.
 */
public class PageInfo implements IPageInterface {
	public long mTotalCount;
}
