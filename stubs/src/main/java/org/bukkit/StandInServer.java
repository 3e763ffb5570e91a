/*
 * Stand-in for the Paper server, which cannot be had here: not a game server, only what lets a
 * plug-in run. Run in a server folder, it makes plugins/, starts the Chunky stand-in on
 * plugins/Chunky, loads and enables each plugins/*.jar by its plugin.yml, then ticks 20 times a
 * second and runs each console line as a command of the console. The lines `join NAME [op]`,
 * `quit NAME` and `as NAME COMMAND...` stand for what players do; `stop` or the end of input
 * stops the server. Tests make it in-process and tick it themselves.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.popcraft.chunky.Chunky;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    private static final Logger LOG = Logger.getLogger("Server");

    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, PluginCommand> commands = new HashMap<>();
    /** Has every permission; what it is sent is logged without its colour codes. */
    final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            LOG.info(message.replaceAll("§.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private final File pluginsFolder;
    private final Chunky chunky;

    public StandInServer(File folder) {
        Bukkit.server = this;
        pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        chunky = new Chunky(new File(pluginsFolder, "Chunky"));
        commands.put("chunky", new PluginCommand(chunky));
    }

    /** Loads a plug-in from its jar or classes folder by its plugin.yml, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), loader);
        for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command, new PluginCommand(plugin));
        }
        LOG.info("Enabling " + name);
        plugin.onEnable();
    }

    public void tick() {
        scheduler.tick();
        chunky.tick();
    }

    public void join(String name, boolean op) {
        players.put(name, new Player(name, op));
        LOG.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent());
    }

    /** The quit event fires while the player is still counted online, as on a real server. */
    public void quit(String name) {
        if (!players.containsKey(name)) return;
        pluginManager.callEvent(new PlayerQuitEvent());
        players.remove(name);
        LOG.info(name + " left the game");
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Saves Chunky's live tasks so that they can be continued after the next start. */
    public void stop() {
        chunky.stop();
        LOG.info("Server stopped");
    }

    private void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "" -> {}
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> quit(words[1]);
                case "as" -> {
                    Player player = players.get(words[1]);
                    if (player == null) LOG.info("No player online named " + words[1]);
                    else dispatch(player, words[2]);
                }
                default -> dispatch(console, line);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Error running \"" + line + "\"", e);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%n%6$s");
        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        for (File jar : server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(input::add);
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        LOG.info("Done. Type \"stop\" to stop the server.");
        while (true) {
            for (String line; (line = input.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                server.console(line);
            }
            server.tick();
            Thread.sleep(50);
        }
    }
}
