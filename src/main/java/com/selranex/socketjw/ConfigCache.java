package com.selranex.socketjw;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values worked out from the settings; loadSettings clears it after every load so they are
 * worked out again.
 */
public final class ConfigCache {

	public static final ConcurrentHashMap<String, Object> entries = new ConcurrentHashMap<String, Object>();

	private ConfigCache() {
	}
}
