/* Stand-in for Chunky's GenerationCompleteEvent: a world's task ended, finished or paused. */
package org.popcraft.chunky.api.event.task;

public record GenerationCompleteEvent(String world) {}
