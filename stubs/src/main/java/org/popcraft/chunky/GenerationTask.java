/* Stand-in for Chunky's GenerationTask: a selection and how many of its chunks are generated. */
package org.popcraft.chunky;

public class GenerationTask {
    private final Selection selection;
    final long total;
    long done;

    GenerationTask(Selection selection, long done) {
        this.selection = selection;
        this.done = done;
        total = chunkSpan(selection.centerX(), selection.radiusX()) * chunkSpan(selection.centerZ(), selection.radiusX());
    }

    /** Chunks (16 blocks each) that the blocks from center - radius to center + radius touch. */
    private static long chunkSpan(double center, double radius) {
        return Math.floorDiv((long) Math.floor(center + radius), 16) - Math.floorDiv((long) Math.floor(center - radius), 16) + 1;
    }

    public Selection getSelection() {
        return selection;
    }
}
