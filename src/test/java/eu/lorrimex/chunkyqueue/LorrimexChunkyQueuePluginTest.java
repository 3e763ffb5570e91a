package eu.lorrimex.chunkyqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.popcraft.chunky.ChunkyProvider;
import org.popcraft.chunky.GenerationTask;
import org.popcraft.chunky.Selection;

/** Each test runs the plug-in from target/classes on the stand-in server, stepping its ticks. */
class LorrimexChunkyQueuePluginTest {
    private static final String CONFIG = "plugins/LorrimexChunkyQueue/config.yml";
    private static final String STATE = "plugins/LorrimexChunkyQueue/state.txt";
    private static final String PAPER = "config/paper-global.yml";
    /**
     * The permissions are named here as the plug-in checks them; run() grants exactly one of them
     * per call.
     */
    private static final String ADMIN = "kozyrchunkyqueue.admin";
    private static final String STATUS = "kozyrchunkyqueue.status";

    /**
     * JUnit gives each test a new, empty folder, so config and state carry over only between start
     * calls within one test, never between tests.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    /**
     * Holds the message of every record since the test began; start() does not clear it, so a
     * second start in the same test adds to the same counts.
     */
    private final List<String> log = new ArrayList<>();
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };

    @BeforeEach
    void captureLog() {
        // The handler is attached to the root logger so that records from every named logger reach
        // it through parent handlers.
        Logger.getLogger("").addHandler(capture);
    }

    @AfterEach
    void releaseLog() {
        // Removed after each test, or handlers from earlier tests would keep filling their own
        // lists.
        Logger.getLogger("").removeHandler(capture);
    }

    /** Writes path/text pairs under the server folder, then starts the server with the plug-in. */
    private void start(String... files) throws Exception {
        // The files alternate between path and text, so an odd count fails on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            Path path = dir.resolve(files[i]);
            Files.createDirectories(path.getParent());
            Files.writeString(path, files[i + 1]);
        }
        // A new server replaces the static Bukkit server and the Chunky instance, which is how the
        // restart tests come back to the same folder.
        server = new StandInServer(dir.toFile());
        // target/classes must already hold the compiled plug-in with its plugin.yml and
        // config.yml.
        server.load(new File("target/classes"));
    }

    /** Starts a queue whose worlds Chunky generates with a radius of 20000, and its first task. */
    private void startLongQueue(String config) throws Exception {
        start(CONFIG, config);
        console("chunky radius 20000");
        // By tick 101 the queue has started its task. The server ticks the scheduler before
        // Chunky, so Chunky counts 1000 chunks on that same tick, which is where the later "at
        // 1000/" lines come from.
        ticks(101);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    private void console(String commandLine) {
        server.dispatch(Bukkit.getConsoleSender(), commandLine);
    }

    /** What a sender holding only the given permission is told. */
    private List<String> run(String permission, String commandLine) {
        List<String> messages = new ArrayList<>();
        server.dispatch(new CommandSender() {
            @Override
            public void sendMessage(String message) {
                // Colour codes (§ and the character after it) are stripped so that replies compare
                // as plain text.
                messages.add(message.replaceAll("§.", ""));
            }

            @Override
            public boolean hasPermission(String name) {
                // Only the exact permission named is granted, so holding the admin permission does
                // not grant the status one.
                return name.equals(permission);
            }
        }, commandLine);
        return messages;
    }

    private long logged(String text) {
        // Counts lines that contain the text rather than lines equal to it, so one substring can
        // match several different messages.
        return log.stream().filter(line -> line.contains(text)).count();
    }

    private String read(String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }

    private static GenerationTask task(String world) {
        // Gives null when the world has no live task: never started, finished, paused, cancelled
        // or saved at stop.
        return ChunkyProvider.get().getGenerationTasks().get(world);
    }

    @Test
    void enableWritesDefaultConfigAndFirstTickComesAfter100Ticks() throws Exception {
        start();
        // With no config file, the plug-in copies its default config, which lists three worlds.
        assertTrue(read(CONFIG).contains("queue-order: \"world,world_nether,world_the_end\""));
        assertEquals(1, logged("LorrimexChunkyQueue enabled. В очереди 3 мир(ов), индекс 0."));
        ticks(100);
        // No task by tick 100; the first task must exist right after tick 101.
        assertNull(task("world"));
        ticks(1);
        assertNotNull(task("world"));
    }

    @Test
    void queueOrderStartsCurrentWorldWithChunkysOwnSelection() throws Exception {
        // Spaces are trimmed and the empty entry is dropped, so the queue has two worlds, as the
        // 0/2 in the status shows.
        start(CONFIG, "queue-order: ' a, ,b '");
        assertEquals("Очередь прогрузки: 0/2 (ожидаем: a)", run(STATUS, "chunkyqueue").get(0));
        ticks(101);
        assertEquals(1, logged("Chunky: world set to a"));
        assertEquals(500, task("a").getSelection().radiusX());
    }

    @Test
    void autoStartOffStartsNothing() throws Exception {
        start(CONFIG, "queue-order: a\nauto-start: false");
        ticks(401);
        assertEquals(0, logged("Task started"));
    }

    @Test
    void simpleGenerationStartsEachWorldWithItsCenterAndRadius() throws Exception {
        start(CONFIG, """
                simple-generation:
                  enabled: true
                  order: a,b
                  worlds:
                    a: {radius: 64, center: "100.5 -32"}
                    b: {center: "north"}
                """);
        ticks(102);
        assertEquals(1, logged("Chunky: center set to 100.5 -32"));
        assertEquals(1, logged("Chunky: radius set to 64"));
        assertEquals(1, logged("Прогрузка \"a\" завершена."));
        // b must not inherit a's centre of 100.5 -32 and radius of 64 from Chunky's shared
        // settings. With a centre that is not two numbers and no radius, b is expected at 0 0 with
        // radius 15000.
        assertEquals(new Selection("b", 0, 0, 15000), task("b").getSelection());
    }

    @Test
    void liveTaskDifferingFromConfigLogsWarningEachTick() throws Exception {
        start(CONFIG, "simple-generation: {enabled: true, order: a, worlds: {a: {radius: 64}}}");
        console("chunky world a");
        console("chunky radius 20000");
        console("chunky start");
        ticks(200);
        // The manual task runs with radius 20000 while the config says 64. The warning is expected
        // twice in 200 ticks, so it must repeat rather than appear once.
        assertEquals(2, logged("отличаются от config.yml"));
    }

    @Test
    void completionAdvancesQueueUntilDone() throws Exception {
        start(CONFIG, "queue-order: a,b");
        console("chunky world other");
        console("chunky start");
        ticks(120);
        // A finished task for a world outside the queue must not count as a queue completion.
        assertEquals(0, logged("Прогрузка \"other\" завершена."));
        assertEquals(1, logged("Task started for b"));
        assertEquals(1, logged("Очередь автоматической прогрузки миров полностью пройдена."));
        // Index 2 equals the queue size, which means the queue is done; false means it was not
        // stopped.
        assertEquals("2\nfalse", read(STATE));
        assertEquals("Очередь прогрузки: 2/2 (пройдена)", run(STATUS, "chunkyqueue").get(0));
    }

    @Test
    void pausedTaskDoesNotAdvanceAndNextTimerTickContinuesIt() throws Exception {
        startLongQueue("queue-order: a,b");
        console("chunky pause");
        ticks(98);
        // Only the paused task ends here. The continue is expected after tick 199 and by tick 201,
        // at the 1000 chunks that the pause saved.
        assertNull(task("a"));
        ticks(2);
        assertEquals(1, logged("Task continued for a at 1000/"));
        assertEquals(0, logged("Прогрузка \"a\" завершена."));
    }

    @Test
    void firstPlayerPausesOnceAndLastLeavingContinues() throws Exception {
        startLongQueue("queue-order: a");
        server.join("steve", false);
        server.join("alex", false);
        ticks(1);
        assertNull(task("a"));
        // Two joins must pause only once: one pause in Chunky's log and one notice.
        assertEquals(1, logged("Task paused for a"));
        assertEquals(1, logged("поставлена на паузу"));
        assertTrue(run(STATUS, "chunkyqueue").get(1).endsWith("(сейчас на паузе из-за игроков онлайн)"));
        server.quit("steve");
        ticks(100);
        // With alex still online, the task stays paused across 100 ticks; only the last quit lets
        // it continue.
        assertNull(task("a"));
        server.quit("alex");
        ticks(2);
        assertEquals(1, logged("Task continued for a at 1000/"));
        assertFalse(run(STATUS, "chunkyqueue").get(1).contains("паузе"));
    }

    @Test
    void outsideCancelStopsQueueAndTellsOnlineOps() throws Exception {
        // With "none", the task keeps running while players are online, so only the console's
        // cancel ends it.
        startLongQueue("queue-order: a\non-players-online: none");
        server.join("admin", true);
        server.join("guest", false);
        ticks(99);
        console("chunky cancel");
        ticks(200);
        // The stop flag is saved as true while the index stays at 0.
        assertEquals("0\ntrue", read(STATE));
        assertEquals(1, logged("[admin] [ChunkyQueue] Генерация \"a\" остановлена не через аддон"));
        assertEquals(0, logged("[guest]"));
        assertNull(task("a"));
    }

    @Test
    void statusShowsPositionAndState() throws Exception {
        start();
        assertEquals(List.of("Очередь прогрузки: 0/3 (ожидаем: world)", "Статус: активна | on-players-online: pause"),
                run(STATUS, "chunkyqueue status"));
    }

    @Test
    void stopSavesStoppedQueueAndPausesChunky() throws Exception {
        startLongQueue("queue-order: a");
        run(ADMIN, "chunkyqueue stop");
        assertEquals("0\ntrue", read(STATE));
        // Stop pauses rather than cancels, so Chunky's saved task stays resumable.
        assertTrue(read("plugins/Chunky/tasks/a.properties").contains("cancelled=false"));
        assertTrue(run(STATUS, "chunkyqueue").get(1).startsWith("Статус: остановлена вручную"));
        // A stopped queue starts nothing over the next 400 ticks.
        ticks(400);
        assertNull(task("a"));
    }

    @Test
    void resumeContinuesTheSameTaskAtOnce() throws Exception {
        startLongQueue("queue-order: a");
        run(ADMIN, "chunkyqueue stop");
        run(ADMIN, "chunkyqueue resume");
        assertEquals("0\nfalse", read(STATE));
        ticks(1);
        assertEquals(1, logged("Task continued for a at 1000/"));
    }

    @Test
    void reloadRereadsConfigClampsIndexAndReappliesThrottle() throws Exception {
        // The config is written only after start, so enable ran with the default three worlds and
        // index 2 was valid. On reload the queue has one world, so the index is clamped to 1 and
        // saved, and throttle writes 4 into paper-global.yml.
        start(STATE, "2\nfalse", PAPER, "chunk-system:\n  worker-threads: -1\n");
        Files.writeString(dir.resolve(CONFIG), "queue-order: a\non-players-online: throttle\nthrottle-worker-threads: 4");
        assertEquals(List.of("[ChunkyQueue] Конфиг перечитан. 1 мир(ов) в очереди, текущий индекс 1."),
                run(ADMIN, "chunkyqueue reload"));
        assertEquals("1\nfalse", read(STATE));
        assertEquals("chunk-system:\n  worker-threads: 4\n", read(PAPER));
    }

    @Test
    void permissionsAreCheckedPerSubcommand() throws Exception {
        start();
        // Bare chunkyqueue needs the status permission, so the admin permission alone is refused.
        assertEquals(List.of("У тебя нет прав (kozyrchunkyqueue.status)."), run(ADMIN, "chunkyqueue"));
        assertEquals(List.of("У тебя нет прав (kozyrchunkyqueue.admin)."), run(STATUS, "chunkyqueue stop"));
        // An unknown subcommand is checked against the admin permission and then answered with the
        // status.
        assertEquals(List.of("У тебя нет прав (kozyrchunkyqueue.admin)."), run(STATUS, "chunkyqueue what"));
        assertEquals("Очередь прогрузки: 0/3 (ожидаем: world)", run(ADMIN, "chunkyqueue what").get(0));
    }

    @Test
    void throttleSetsWorkerThreadsInChunkSystemBlockOnlyWhenDifferent() throws Exception {
        // There are two worker-threads keys, and only the one under chunk-system may change; the
        // blank line inside that block must not end it.
        String paper = "chunk-system:\n    io-threads: -1\n\n    worker-threads: %s\nmisc:\n    worker-threads: -1\n";
        // THROTTLE in upper case is accepted, and with no throttle-worker-threads set, the value
        // written is 2.
        start(CONFIG, "on-players-online: THROTTLE", PAPER, paper.formatted("-1"));
        assertEquals(paper.formatted("2"), read(PAPER));
        run(ADMIN, "chunkyqueue reload");
        // The change is logged once across both enable and reload, because the reload finds 2
        // already set and logs no change.
        assertEquals(1, logged("worker-threads в paper-global.yml изменён на 2"));
        Files.delete(dir.resolve(PAPER));
        run(ADMIN, "chunkyqueue reload");
        assertEquals(1, logged("config/paper-global.yml не найден"));
    }

    @Test
    void restartContinuesAtSavedIndexAndTask() throws Exception {
        start(CONFIG, "queue-order: a,b");
        ticks(101);
        console("chunky radius 20000");
        ticks(10);
        // By this point b is the live task, per the later assertion; the stop saves it as
        // resumable. After the restart, index 1 and b's 6000 chunks are picked up again.
        server.stop();
        start();
        assertEquals(1, logged("В очереди 2 мир(ов), индекс 1."));
        ticks(101);
        assertEquals(1, logged("Task continued for b at 6000/"));
    }

    @Test
    void unreadableStateResetsAndIndexPastShrunkenQueueIsClamped() throws Exception {
        // A non-numeric index resets the whole state, the stop flag included, so the status reads
        // active.
        start(STATE, "one\ntrue");
        assertEquals(1, logged("В очереди 3 мир(ов), индекс 0."));
        assertEquals("Статус: активна | on-players-online: pause", run(STATUS, "chunkyqueue").get(1));
        start(STATE, "5\nfalse");
        // 5 is past the three-world queue and is clamped to 3, the queue size, not to the last
        // index, 2. The log keeps lines from both starts, so each count of 1 also shows that the
        // two starts logged different indexes.
        assertEquals(1, logged("В очереди 3 мир(ов), индекс 3."));
        assertEquals("3\nfalse", read(STATE));
    }
}
