/*
 * Stand-in for the Flurry analytics connection wrapper: it opens the plain connection.
 */
package com.flurry.agent;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class WrappedHttpConnection {
	public static Connection open(String url) throws IOException {
		return Connector.open(url);
	}
}
