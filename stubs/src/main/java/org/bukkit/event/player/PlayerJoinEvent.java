/* Stand-in for the Paper server API's PlayerJoinEvent: a player came online. */
package org.bukkit.event.player;

public class PlayerJoinEvent {}
