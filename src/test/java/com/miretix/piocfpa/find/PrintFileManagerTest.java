/*
 * JUnit tests run PrintFileManager on temporary folders and check the results by listing those
 * folders. monitor sets up queue, raw, hot and archive folders; file creates files with backdated
 * modification times. firstCycle runs the manager on its own thread until it first sleeps, and
 * that counts as one finished cycle. The tests then check which files reached hot and archive and
 * which stayed queued, with and without rate limiting and after queueSlop.
 */
package com.miretix.piocfpa.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrintFileManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A monitor set up as the main window sets it up
    private PrintFileManager monitor(boolean rateLimit, int fileLimit) throws IOException {
        PrintFileManager manager = new PrintFileManager();
        // "hot" is passed both as the single-entry target array and as the target path.
        String target = tmp.newFolder("hot").getPath();
        manager.setVars(tmp.newFolder("queue").getPath(), tmp.newFolder("raw").getPath(), new String[]{target},
                target, tmp.newFolder("archive").getPath(), "test", new String[]{"false", "true"},
                new String[]{".pdf", "proof"}, rateLimit, fileLimit, 10);
        return manager;
    }

    private File file(String dir, String name, int minutesOld) throws IOException {
        File file = new File(tmp.getRoot(), dir + "/" + name);
        file.createNewFile();
        // Minutes become milliseconds in long arithmetic: 5 minutes sets the time to now minus
        // 300000 ms.
        file.setLastModified(System.currentTimeMillis() - minutesOld * 60 * 1000L);
        return file;
    }

    private List<String> names(String dir) {
        String[] names = new File(tmp.getRoot(), dir).list();
        // File.list gives no set order, so names are sorted before being compared with the
        // expected lists.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    // Runs the monitor's first cycle; it is done once the thread sleeps
    private Thread firstCycle(PrintFileManager manager) throws InterruptedException {
        Thread thread = new Thread(manager, "test");
        thread.start();
        // Polls every 50 ms for at most 200 tries, about 10 seconds; a thread inside a timed sleep
        // reports TIMED_WAITING.
        for (int i = 0; i < 200 && thread.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(50);
        }
        assertEquals(Thread.State.TIMED_WAITING, thread.getState());
        return thread;
    }

    @Test
    public void sendsOldMatchingFilesToTargetAndArchive() throws Exception {
        PrintFileManager manager = monitor(false, 0);
        file("queue", "job.pdf", 5);
        file("queue", "proof.pdf", 5);
        file("queue", "notes.txt", 5);
        file("queue", "fresh.pdf", 0);
        // A failed archive copy keeps the file
        file("queue", "held.pdf", 3);
        // A directory named held.pdf in the archive makes the archive copy of held.pdf fail.
        new File(tmp.getRoot(), "archive/held.pdf").mkdir();
        Thread thread = firstCycle(manager);
        // Only job.pdf and held.pdf reach hot; proof.pdf, notes.txt and the zero-minute fresh.pdf
        // stay queued.
        assertEquals(Arrays.asList("held.pdf", "job.pdf"), names("hot"));
        // The held.pdf listed in the archive is the blocking directory.
        assertEquals(Arrays.asList("held.pdf", "job.pdf"), names("archive"));
        assertEquals(Arrays.asList("fresh.pdf", "held.pdf", "notes.txt", "proof.pdf"), names("queue"));
        thread.interrupt();
        // Waits up to 5 seconds and then checks that the interrupt ended the thread.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void rateLimitSendsOnlyTheOldestFiles() throws Exception {
        // With a limit of 2 and ages of 10, 20 and 30 minutes, the two oldest, c.pdf and b.pdf,
        // are sent and a.pdf stays.
        PrintFileManager manager = monitor(true, 2);
        file("queue", "a.pdf", 10);
        file("queue", "b.pdf", 20);
        file("queue", "c.pdf", 30);
        Thread thread = firstCycle(manager);
        assertEquals(Arrays.asList("b.pdf", "c.pdf"), names("hot"));
        assertEquals(Arrays.asList("a.pdf"), names("queue"));
        thread.interrupt();
    }

    @Test
    public void queueSlopMovesLeftoversAndStopsMonitoring() throws Exception {
        PrintFileManager manager = monitor(false, 0);
        file("queue", "fresh.pdf", 0);
        file("queue", "notes.txt", 0);
        String[] files = manager.getFiles();
        // Skips the 2-minute wait: queueSlop swallows the interruption
        Thread.currentThread().interrupt();
        // Runs on the test thread, so the moves below are done when it returns.
        manager.queueSlop(files[0], files[1]);
        // The zero-minute fresh.pdf is moved to raw anyway, while notes.txt stays queued.
        assertEquals(Arrays.asList("fresh.pdf"), names("raw"));
        assertEquals(Arrays.asList("notes.txt"), names("queue"));

        file("queue", "late.pdf", 5);
        firstCycle(manager).interrupt();
        // After a full cycle, late.pdf is still in the folder that files[0] names.
        assertTrue(new File(files[0], "late.pdf").exists());
    }
}
