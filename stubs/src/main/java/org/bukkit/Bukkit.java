/* Stand-in for the Paper server API's Bukkit: hands each call on to the running StandInServer. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Each call reads the StandInServer its constructor stores in server; before that, calls throw
 * NullPointerException.
 */
public final class Bukkit {
    static StandInServer server;

    private Bukkit() {}

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatch(sender, commandLine);
    }

    public static PluginCommand getPluginCommand(String name) {
        return server.commands.get(name);
    }
}
