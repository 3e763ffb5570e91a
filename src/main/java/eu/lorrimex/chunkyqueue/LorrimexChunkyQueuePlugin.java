/*
 * Runs Chunky pre-generation over an ordered list of worlds, one world at a time, and keeps its
 * position across restarts in state.txt. onEnable loads the saved state and then the config,
 * subscribes to Chunky's completion event, registers join and quit listeners and schedules a
 * periodic tick. Each tick pauses or resumes generation according to how many players are online,
 * and checks whether the current world's task is live. It starts the task when none exists, or
 * stops the whole queue when a task it saw running disappears without its own pause. The
 * completion handler advances queueIndex, and the flags stopped, pausedByUs and
 * taskConfirmedRunning are shared by every path.
 */
package eu.lorrimex.chunkyqueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.popcraft.chunky.ChunkyProvider;
import org.popcraft.chunky.GenerationTask;
import org.popcraft.chunky.Selection;
import org.popcraft.chunky.api.event.task.GenerationCompleteEvent;

public class LorrimexChunkyQueuePlugin extends JavaPlugin implements Listener {

    /**
     * radius, centerX and centerZ are all null for queue-order entries and all set for
     * simple-generation entries; callers test only radius to tell the two apart.
     */
    private record QueueEntry(String world, Integer radius, Double centerX, Double centerZ) {}

    /**
     * Rebuilt from scratch on every config load; queueIndex points into it, and an index equal to
     * its size means the queue is finished.
     */
    private final List<QueueEntry> queue = new ArrayList<>();
    private File stateFile;
    /**
     * Compared case-insensitively against "pause" and "throttle"; any other value turns off both
     * player gating and the worker-thread edit.
     */
    private String onPlayersOnlineMode = "pause";
    private int throttleWorkerThreads = 2;
    private boolean autoStart = true;
    private int queueIndex = 0;
    /**
     * Persisted with the index; while true, player gating, live-state watching and auto-advance
     * starts all do nothing.
     */
    private boolean stopped = false;
    /**
     * True only between this plugin's own "chunky pause" and the resume once the server is empty,
     * so a missing task during that time is not read as an outside stop.
     */
    private boolean pausedByUs = false;
    /**
     * Set once a live task has been seen for the current world; a later absence of that task,
     * without our own pause, counts as an outside stop.
     */
    private boolean taskConfirmedRunning = false;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        stateFile = new File(getDataFolder(), "state.txt");
        // State is loaded before the config so the index clamp in loadConfig applies to the saved
        // index.
        loadState();
        loadConfig();

        // Chunky's completion events are what advance the queue; onGenerationComplete ignores
        // events for any world other than the current one.
        ChunkyProvider.get().getEventBus().subscribe(GenerationCompleteEvent.class, this::onGenerationComplete);
        Bukkit.getPluginManager().registerEvents(this, this);
        getCommand("chunkyqueue").setExecutor(this::onCommand);

        // Only edits a file on disk; the server must restart before the new thread count takes
        // effect.
        applyWorkerThreadsThrottle();

        // First check after 100 ticks (5 s at 20 TPS), then every 200 ticks (10 s).
        Bukkit.getScheduler().runTaskLater(this, this::tick, 100L);
        Bukkit.getScheduler().runTaskTimer(this, this::tick, 200L, 200L);

        getLogger().info("LorrimexChunkyQueue enabled. В очереди " + queue.size()
                + " мир(ов), индекс " + queueIndex + ".");
    }

    private void loadConfig() {
        // Re-reads config.yml from disk, so the reload command picks up edits.
        reloadConfig();
        FileConfiguration cfg = getConfig();
        onPlayersOnlineMode = cfg.getString("on-players-online", "pause");
        throttleWorkerThreads = cfg.getInt("throttle-worker-threads", 2);
        autoStart = cfg.getBoolean("auto-start", true);

        queue.clear();
        if (cfg.getBoolean("simple-generation.enabled", false)) {
            for (String worldName : splitCsv(cfg.getString("simple-generation.order", ""))) {
                String base = "simple-generation.worlds." + worldName;
                // Each world defaults to radius 15000 and center "0 0"; for example, order "world,
                // world_nether" gives two entries in that order.
                int radius = cfg.getInt(base + ".radius", 15000);
                double[] center = parseCenter(cfg.getString(base + ".center", "0 0"));
                queue.add(new QueueEntry(worldName, radius, center[0], center[1]));
            }
        } else {
            for (String worldName : splitCsv(cfg.getString("queue-order", ""))) {
                // No radius or center here, so Chunky's own saved settings for the world are used.
                queue.add(new QueueEntry(worldName, null, null, null));
            }
        }

        // An index equal to the size is allowed and means finished; if the list shrank (saved
        // index 5, now 3 worlds), the index is clamped to 3 and persisted.
        if (queueIndex > queue.size()) {
            queueIndex = queue.size();
            saveState();
        }
        // Entries may have changed, so an earlier sighting of a live task no longer counts.
        taskConfirmedRunning = false;
    }

    private static List<String> splitCsv(String csv) {
        List<String> result = new ArrayList<>();
        // " a, ,b " gives [a, b]; blank parts are dropped, so an empty setting yields an empty
        // queue.
        for (String part : csv.split(",")) {
            part = part.trim();
            if (!part.isEmpty()) result.add(part);
        }
        return result;
    }

    private static double[] parseCenter(String centerStr) {
        // "100 -250" gives [100, -250]; extra tokens are ignored, and fewer than two numbers or a
        // non-numeric token falls back to the origin.
        String[] parts = centerStr.trim().split("\\s+");
        try {
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (Exception e) {
            return new double[]{0, 0};
        }
    }

    /**
     * Line one holds the index and line two the stopped flag; a missing file keeps the defaults,
     * and an unparsable one resets both to 0/false.
     */
    private void loadState() {
        if (!stateFile.exists()) return;
        try {
            List<String> lines = Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8);
            queueIndex = lines.isEmpty() ? 0 : Integer.parseInt(lines.get(0).trim());
            stopped = lines.size() > 1 && Boolean.parseBoolean(lines.get(1).trim());
        } catch (Exception e) {
            queueIndex = 0;
            stopped = false;
        }
    }

    private void saveState() {
        try {
            // Writes the same two-line format loadState reads; on failure only a warning is logged
            // and the in-memory values stay as they are.
            Files.writeString(stateFile.toPath(), queueIndex + "\n" + stopped, StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().warning("Не удалось сохранить state.txt: " + e.getMessage());
        }
    }

    private QueueEntry currentEntry() {
        return queueIndex < queue.size() ? queue.get(queueIndex) : null;
    }

    private void applyWorkerThreadsThrottle() {
        if (!"throttle".equalsIgnoreCase(onPlayersOnlineMode)) return;
        // paper-global.yml is looked up in config/ two levels above this plugin's data folder.
        File paperGlobal = new File(getDataFolder().getParentFile().getParentFile(), "config/paper-global.yml");
        if (!paperGlobal.exists()) {
            getLogger().warning("config/paper-global.yml не найден - похоже, сервер не на Paper-совместимом ядре. Режим throttle недоступен.");
            return;
        }
        try {
            List<String> lines = Files.readAllLines(paperGlobal.toPath(), StandardCharsets.UTF_8);
            // Line-based scan: after a "chunk-system:" line, indented lines belong to that block
            // until a non-empty line starts at column 0. Blank lines do not end the block.
            boolean inChunkSystem = false;
            boolean changed = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String trimmed = line.trim();
                if (trimmed.equals("chunk-system:")) {
                    inChunkSystem = true;
                    continue;
                }
                if (!inChunkSystem) continue;
                if (!line.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
                    inChunkSystem = false;
                    continue;
                }
                if (!trimmed.startsWith("worker-threads:")) continue;
                String currentValue = trimmed.substring("worker-threads:".length()).trim();
                // The value is compared as text, so "-1" with a throttle of 2 becomes
                // "worker-threads: 2" with the original indentation kept; only the first match is
                // handled.
                if (!currentValue.equals(String.valueOf(throttleWorkerThreads))) {
                    int indent = line.indexOf("worker-threads:");
                    lines.set(i, line.substring(0, indent) + "worker-threads: " + throttleWorkerThreads);
                    changed = true;
                }
                break;
            }
            // The file is only rewritten when the value differs, so repeated enables or reloads
            // leave it untouched.
            if (changed) {
                Files.write(paperGlobal.toPath(), lines, StandardCharsets.UTF_8);
                getLogger().warning("worker-threads в paper-global.yml изменён на " + throttleWorkerThreads
                        + ". Требуется рестарт сервера, чтобы это применилось.");
            }
        } catch (IOException e) {
            getLogger().warning("Не удалось поправить paper-global.yml: " + e.getMessage());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Deferred to the next tick so the player count is read after the join or quit event has
        // been processed.
        Bukkit.getScheduler().runTask(this, this::updatePlayerGate);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Bukkit.getScheduler().runTask(this, this::updatePlayerGate);
    }

    /**
     * Acts only on transitions: the first player online triggers one pause, and the last player
     * leaving triggers one resume. pausedByUs keeps the periodic tick from repeating either
     * action.
     */
    private void updatePlayerGate() {
        if (stopped || !"pause".equalsIgnoreCase(onPlayersOnlineMode)) return;
        QueueEntry current = currentEntry();
        if (current == null) return;

        int online = Bukkit.getOnlinePlayers().size();
        if (online > 0 && !pausedByUs) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "chunky pause");
            pausedByUs = true;
            getLogger().info("Игрок(и) на сервере - прогрузка \"" + current.world() + "\" поставлена на паузу.");
        } else if (online == 0 && pausedByUs) {
            // Cleared before resuming, so the watcher treats the task's absence as normal until it
            // reappears.
            pausedByUs = false;
            getLogger().info("Сервер опустел - прогрузка \"" + current.world() + "\" возобновляется.");
            startOrResume(current);
        }
    }

    private void onGenerationComplete(GenerationCompleteEvent event) {
        QueueEntry current = currentEntry();
        if (current == null || !current.world().equals(event.world())) return;

        // A task that can still be continued isn't finished, so the queue doesn't advance.
        if (isResumable(event.world())) {
            // Clearing the flag keeps the next tick from reading the missing task as an outside
            // stop; with auto-start on and no pause of our own, that tick continues the task
            // instead.
            taskConfirmedRunning = false;
            return;
        }

        getLogger().info("Прогрузка \"" + event.world() + "\" завершена.");
        // Advanced and persisted before the next world starts, so a restart picks up at the next
        // world.
        queueIndex++;
        taskConfirmedRunning = false;
        saveState();

        QueueEntry next = currentEntry();
        if (next == null) {
            getLogger().info("Очередь автоматической прогрузки миров полностью пройдена.");
            return;
        }
        if (!stopped && autoStart) {
            startOrResume(next);
        }
    }

    /**
     * Reads Chunky's saved task properties file for the world. The task is
     * resumable only if the file exists and "cancelled" is false.
     */
    private boolean isResumable(String world) {
        File tasksFile = taskPropertiesFile(world);
        if (!tasksFile.exists()) return false;
        try (InputStream in = new FileInputStream(tasksFile)) {
            Properties props = new Properties();
            props.load(in);
            // A file without the key defaults to "true", so it counts as not resumable, as does a
            // file that cannot be read.
            return !Boolean.parseBoolean(props.getProperty("cancelled", "true"));
        } catch (IOException e) {
            return false;
        }
    }

    private void startOrResume(QueueEntry entry) {
        // Commands are dispatched from a scheduled task on the server thread, since this can be
        // reached from the Chunky completion callback.
        Bukkit.getScheduler().runTask(this, () -> {
            if (isResumable(entry.world())) {
                getLogger().info("Продолжаю ранее начатую прогрузку \"" + entry.world() + "\".");
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "chunky continue " + entry.world());
            } else {
                getLogger().info("Начинаю новую прогрузку \"" + entry.world() + "\""
                        + (entry.radius() != null ? " (радиус " + entry.radius() + ")" : " (настройки Chunky по умолчанию для мира)") + ".");
                // Order matters: the world is selected first, so the center and radius that follow
                // apply to it, and then the task starts.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "chunky world " + entry.world());
                if (entry.radius() != null) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            "chunky center " + fmt(entry.centerX()) + " " + fmt(entry.centerZ()));
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "chunky radius " + entry.radius());
                }
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "chunky start");
            }
        });
    }

    private File taskPropertiesFile(String world) {
        // Chunky's saved task for a world lives in Chunky/tasks/<world>.properties next to this
        // plugin's data folder.
        return new File(getDataFolder().getParentFile(), "Chunky/tasks/" + world + ".properties");
    }

    private static String fmt(double value) {
        // Whole values print without a decimal part: 100.0 becomes "100", while 12.5 stays "12.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * On-players-online pause/resume, plus detection of an external stop:
     * a task disappearing while we're not the one who deliberately paused
     * it (pausedByUs) means it was stopped from outside, and the whole
     * queue is stopped.
     */
    private void tick() {
        updatePlayerGate();
        watchLiveState();
    }

    private void watchLiveState() {
        if (stopped) return;
        QueueEntry current = currentEntry();
        if (current == null) return;
        // Chunky's live tasks are keyed by world name; no entry means nothing is generating for
        // this world right now.
        GenerationTask task = ChunkyProvider.get().getGenerationTasks().get(current.world());
        if (task != null) {
            taskConfirmedRunning = true;
            if (current.radius() != null) {
                Selection selection = task.getSelection();
                // Rounded radius and center are compared to the config; a mismatch only logs a
                // warning, repeated every tick while it lasts.
                if (Math.round(selection.radiusX()) != current.radius()
                        || Math.round(selection.centerX()) != Math.round(current.centerX())
                        || Math.round(selection.centerZ()) != Math.round(current.centerZ())) {
                    getLogger().warning("Параметры активной генерации \"" + current.world()
                            + "\" отличаются от config.yml (кто-то изменил их напрямую через /chunky). "
                            + "Аддон это не переопределяет.");
                }
            }
            return;
        }
        // Our own pause removes the task, so its absence here is expected.
        if (pausedByUs) return;
        // A task seen running earlier that is now gone without completing (completion clears the
        // flag) is treated as an outside stop. The queue is stopped, persisted and announced to
        // online operators.
        if (taskConfirmedRunning) {
            taskConfirmedRunning = false;
            stopped = true;
            saveState();
            String msg = "Генерация \"" + current.world() + "\" остановлена не через аддон "
                    + "(например /chunky cancel или /chunky stop). Очередь поставлена на паузу - "
                    + "используй /chunkyqueue resume, чтобы продолжить.";
            getLogger().warning(msg);
            notifyOps("§c[ChunkyQueue] " + msg);
        } else if (autoStart) {
            // No task is running for the current world yet, so start or continue it.
            startOrResume(current);
        }
    }

    private void notifyOps(String message) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp()) p.sendMessage(message);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments means status; any unknown subcommand also falls through to status but needs
        // the admin permission, since only an exact "status" maps to the status permission.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        String requiredPermission = sub.equals("status") ? "kozyrchunkyqueue.status" : "kozyrchunkyqueue.admin";
        if (!sender.hasPermission(requiredPermission)) {
            sender.sendMessage("§cУ тебя нет прав (" + requiredPermission + ").");
            return true;
        }
        switch (sub) {
            case "stop" -> {
                stopped = true;
                // stopped already blocks player gating, so any earlier pause by us no longer needs
                // tracking.
                pausedByUs = false;
                saveState();
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "chunky pause");
                sender.sendMessage("§7[ChunkyQueue] §fОчередь остановлена. §7/chunkyqueue resume §fчтобы продолжить.");
            }
            case "resume" -> {
                stopped = false;
                saveState();
                sender.sendMessage("§7[ChunkyQueue] §fОчередь возобновлена.");
                // Runs a tick right away instead of waiting up to 200 ticks for the timer.
                tick();
            }
            case "reload" -> {
                loadConfig();
                // The throttle edit is re-applied in case the mode or thread count changed.
                applyWorkerThreadsThrottle();
                sender.sendMessage("§7[ChunkyQueue] §fКонфиг перечитан. §f" + queue.size()
                        + "§7 мир(ов) в очереди, текущий индекс §f" + queueIndex + "§7.");
                tick();
            }
            default -> {
                QueueEntry current = currentEntry();
                // Example output: "2/5 (waiting: world_nether)", or "passed" once the index
                // reaches the queue size.
                String status = "§7Очередь прогрузки: §f" + queueIndex + "§7/§f" + queue.size()
                        + (current != null ? " §7(ожидаем: §f" + current.world() + "§7)" : " §7(пройдена)");
                String state = stopped ? "остановлена вручную" : "активна";
                sender.sendMessage(status);
                sender.sendMessage("§7Статус: §f" + state + " §7| on-players-online: §f"
                        + onPlayersOnlineMode + (pausedByUs ? " §7(сейчас на паузе из-за игроков онлайн)" : ""));
            }
        }
        return true;
    }
}
