/* Stand-in for Chunky's Selection: a world and the square of blocks around its center. */
package org.popcraft.chunky;

public record Selection(String world, double centerX, double centerZ, double radiusX) {}
