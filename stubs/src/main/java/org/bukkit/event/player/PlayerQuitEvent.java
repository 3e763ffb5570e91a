/* Stand-in for the Paper server API's PlayerQuitEvent: a player is leaving. */
package org.bukkit.event.player;

public class PlayerQuitEvent {}
