package com.ixsavo.vnc.options;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the VNC client's option set: named options with defaults, set from "-name=value"
 * arguments.
 */
public final class ParameterSet {

	private final Map<String, String> values = new HashMap<String, String>();

	/** Declares an option and its default (null for none); the description is for help texts. */
	public void define(String name, String defaultValue, String description) {
		values.put(name, defaultValue);
	}

	/** Sets each declared option given as "-name=value" ("-name" alone sets ""); others are ignored. */
	public void parse(String[] args) {
		for (String arg : args) {
			if (arg.startsWith("-")) {
				int eq = arg.indexOf('=');
				String name = (eq < 0) ? arg.substring(1) : arg.substring(1, eq);
				if (values.containsKey(name)) {
					values.put(name, (eq < 0) ? "" : arg.substring(eq + 1));
				}
			}
		}
	}

	public String get(String name) {
		return values.get(name);
	}
}
