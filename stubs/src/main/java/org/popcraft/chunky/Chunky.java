/*
 * Stand-in for the Chunky plug-in, which cannot be had here; generating chunks is the game
 * server's work, so each tick only counts a fixed number of them done. Holds the `chunky` command
 * (world, center, radius, start, pause, continue, cancel), the live tasks keyed by world, and the
 * saved tasks in tasks/<world>.properties with the key `cancelled` (false while resumable).
 */
package org.popcraft.chunky;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.popcraft.chunky.api.event.task.GenerationCompleteEvent;

public class Chunky implements CommandExecutor {
    /** Hands each event to the subscribers of its class. */
    public static class EventBus {
        private final Map<Class<?>, List<Consumer<Object>>> subscribers = new HashMap<>();

        public <T> void subscribe(Class<T> type, Consumer<T> subscriber) {
            subscribers.computeIfAbsent(type, k -> new ArrayList<>()).add(event -> subscriber.accept(type.cast(event)));
        }

        void call(Object event) {
            subscribers.getOrDefault(event.getClass(), List.of()).forEach(subscriber -> subscriber.accept(event));
        }
    }

    private static final int CHUNKS_PER_TICK = 1000;
    private static final Logger LOG = Logger.getLogger("Chunky");

    private final EventBus eventBus = new EventBus();
    private final Map<String, GenerationTask> tasks = new LinkedHashMap<>();
    private final File tasksFolder;
    private String world = "world";
    private double centerX;
    private double centerZ;
    private double radius = 500;

    public Chunky(File dataFolder) {
        tasksFolder = new File(dataFolder, "tasks");
        ChunkyProvider.chunky = this;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Map<String, GenerationTask> getGenerationTasks() {
        return tasks;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        switch (args.length > 0 ? args[0] : "") {
            case "world" -> {
                // Any name is accepted here, while Chunky itself rejects a world the server does
                // not have.
                world = args[1];
                sender.sendMessage("Chunky: world set to " + world);
            }
            case "center" -> {
                // A value that is not a number throws NumberFormatException here, where Chunky
                // answers with a message instead.
                centerX = Double.parseDouble(args[1]);
                centerZ = Double.parseDouble(args[2]);
                sender.sendMessage("Chunky: center set to " + args[1] + " " + args[2]);
            }
            case "radius" -> {
                radius = Double.parseDouble(args[1]);
                sender.sendMessage("Chunky: radius set to " + args[1]);
            }
            case "start" -> begin(sender, new GenerationTask(new Selection(world, centerX, centerZ, radius), 0), "started");
            case "continue" -> {
                // The world argument is required here, and leaving it out throws; Chunky's
                // continue with no world continues every saved task.
                Properties saved = load(args[1]);
                if (!"false".equals(saved.getProperty("cancelled"))) {
                    sender.sendMessage("Chunky: no task to continue for " + args[1]);
                } else {
                    Selection selection = new Selection(args[1], Double.parseDouble(saved.getProperty("center-x")),
                            Double.parseDouble(saved.getProperty("center-z")), Double.parseDouble(saved.getProperty("radius")));
                    begin(sender, new GenerationTask(selection, Long.parseLong(saved.getProperty("chunks"))), "continued");
                }
            }
            // Any world argument is ignored and every task is paused, while Chunky's pause can
            // name a single world.
            case "pause" -> endAll(false, true, "paused");
            case "cancel" -> endAll(true, false, "cancelled");
            default -> sender.sendMessage("Usage: chunky <world|center|radius|start|pause|continue|cancel>");
        }
        return true;
    }

    private void begin(CommandSender sender, GenerationTask task, String verb) {
        String taskWorld = task.getSelection().world();
        if (tasks.containsKey(taskWorld)) {
            sender.sendMessage("Chunky: a task is already running for " + taskWorld);
            return;
        }
        tasks.put(taskWorld, task);
        LOG.info("Task " + verb + " for " + taskWorld + " at " + task.done + "/" + task.total + " chunks");
    }

    public void tick() {
        for (GenerationTask task : new ArrayList<>(tasks.values())) {
            task.done = Math.min(task.total, task.done + CHUNKS_PER_TICK);
            if (task.done == task.total) end(task, true, true, "finished");
        }
    }

    /** A server stop saves each live task as resumable, without the event. */
    public void stop() {
        endAll(false, false, "saved");
    }

    private void endAll(boolean cancelled, boolean fireEvent, String verb) {
        for (GenerationTask task : new ArrayList<>(tasks.values())) end(task, cancelled, fireEvent, verb);
    }

    /** The task is saved before the event, so a subscriber reading the file sees its new state. */
    private void end(GenerationTask task, boolean cancelled, boolean fireEvent, String verb) {
        Selection selection = task.getSelection();
        tasks.remove(selection.world());
        Properties saved = new Properties();
        saved.setProperty("center-x", String.valueOf(selection.centerX()));
        saved.setProperty("center-z", String.valueOf(selection.centerZ()));
        saved.setProperty("radius", String.valueOf(selection.radiusX()));
        saved.setProperty("chunks", String.valueOf(task.done));
        saved.setProperty("cancelled", String.valueOf(cancelled));
        tasksFolder.mkdirs();
        try (Writer out = Files.newBufferedWriter(new File(tasksFolder, selection.world() + ".properties").toPath())) {
            saved.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOG.info("Task " + verb + " for " + selection.world() + " at " + task.done + "/" + task.total + " chunks");
        if (fireEvent) eventBus.call(new GenerationCompleteEvent(selection.world()));
    }

    private Properties load(String taskWorld) {
        Properties saved = new Properties();
        File file = new File(tasksFolder, taskWorld + ".properties");
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                saved.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return saved;
    }
}
