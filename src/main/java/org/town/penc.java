package org.town;

/**
 * A per-core worker slot of RequestRouter: it records how many threads the slot may run
 * (RequestRouter builds one per available processor with 2 threads each).
 */
public class penc
{
    private final int threadCount;

    public penc(int threadCount)
    {
        this.threadCount = threadCount;
    }
}
