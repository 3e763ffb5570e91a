/* Stand-in for the Paper server API's Player: an op has every permission, others none. */
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final boolean op;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    /** Shown on the server console with the player's name. */
    @Override
    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage("[" + name + "] " + message);
    }
}
