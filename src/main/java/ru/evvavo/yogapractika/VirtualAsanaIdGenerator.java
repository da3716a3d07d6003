/*
 * Issues increasing ids that start above a fixed floor, from one shared instance; the first
 * createId returns 100001.
 */
package ru.evvavo.yogapractika;

public class VirtualAsanaIdGenerator {

    private static final long INIT_ID = 100000;

    private static final VirtualAsanaIdGenerator INSTANCE = new VirtualAsanaIdGenerator();

    private long counter = INIT_ID;

    private VirtualAsanaIdGenerator() {

    }

    public static VirtualAsanaIdGenerator getInstance() {
        return INSTANCE;
    }

    public long createId() {
        ++counter;
        return counter;
    }

    /**
     * Returns the floor itself, which createId never returns.
     */
    public long getStartId() {
        return INIT_ID;
    }
}
