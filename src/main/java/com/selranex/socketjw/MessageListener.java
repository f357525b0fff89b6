/*
 * Callback that receives one incoming message at a time as a string.
 */
package com.selranex.socketjw;

public interface MessageListener {

	public void onMessage(String data);
}
