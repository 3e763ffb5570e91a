/* Stand-in for Chunky's ChunkyProvider: the running Chunky stand-in. */
package org.popcraft.chunky;

public final class ChunkyProvider {
    static Chunky chunky;

    private ChunkyProvider() {}

    public static Chunky get() {
        return chunky;
    }
}
