/* Stand-in for the Paper server API's Command: the command a sender ran. */
package org.bukkit.command;

public abstract class Command {}
