package com.selranex.socketjw;

/**
 * The receiver a session hands its remote session's responses to; SessionLauncher detaches it
 * when the session ends.
 */
public interface ResponseSink
{
}
