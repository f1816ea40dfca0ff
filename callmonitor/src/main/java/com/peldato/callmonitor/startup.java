/*
 * An empty entry point; the behavior lives in the CallMonitor applet.
 */
package com.peldato.callmonitor;

public class startup{
	public static void main (String[] args) {
	}
}
