/*
 * Holds the service URL a list screen loads from; the field is public and set directly.
 */
package com.alnorix.bestjoy.bjnote.utils;

/**
 * What a list screen fetches from the server.
 */
public class Query {
	public String qServiceUrl;
}
