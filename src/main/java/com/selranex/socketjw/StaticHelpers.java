/*
 * Holds no members; only a protected constructor is declared.
 */
package com.selranex.socketjw;

public final class StaticHelpers {

	protected StaticHelpers () {
            
	}
}
