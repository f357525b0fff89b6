package com.selranex.socketjw;

/**
 * special messaging thread entry for executing this request in upstream handler
 * executes ".clipins."+clipIndex
 */
public final class ClipInsert {

    /**
     * The worker appends this value to ".clipins." when it dispatches the entry.
     */
    int clipIndex = 0;

    public ClipInsert(int idx) {
		clipIndex = idx;
	}

}
