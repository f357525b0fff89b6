/*
 * Contract for something that reports whether it is ready and can flush its pending output.
 */
package com.selranex.socketjw;

public interface Pollable {

    public boolean isReady();

    public void flushOutput();
}
