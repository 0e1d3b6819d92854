/*
 * Starts a real PIOCMainWindow from a printers.properties written to the working directory, then
 * watches its log area for messages from two monitors. Printer one has its queue, target and
 * archive folders, so its backdated job.pdf is expected to be copied to both; printer two's
 * folders are never created, so it is expected to log a move error. Pressing Stop should then shut
 * down printer one.
 */
package com.miretix.piocfpa.gui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.JButton;
import javax.swing.JTextArea;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PIOCMainWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Walks the component tree depth first and collects every component of the given type in
     * order, recursing into each child that is a Container.
     */
    private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    /**
     * Polls for about 10 seconds; on failure, the whole log text is the assertion message.
     */
    private static void waitFor(JTextArea log, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !log.getText().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(log.getText(), log.getText().contains(text));
    }

    @Test
    public void startsMonitorsFromSettingsAndShowsTheirLog() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("printers", "one,two");
        for (String name : new String[]{"one", "two"}) {
            for (String path : new String[]{"queue", "raw", "target", "archive"}) {
                // For example, one.queuePath becomes the tmp root plus "/onequeue".
                settings.setProperty(name + "." + path + "Path", tmp.getRoot() + "/" + name + path);
            }
            settings.setProperty(name + ".regexes", ".pdf");
            settings.setProperty(name + ".excludes", "false");
            settings.setProperty(name + ".rateLimit", "false");
            settings.setProperty(name + ".fileLimit", "0");
            // A sleep time of 0 lets cycles run back to back.
            settings.setProperty(name + ".sleepTime", "0");
        }
        // Written to the working directory because the window reads that relative path; any
        // existing file there is overwritten.
        try (FileOutputStream out = new FileOutputStream("printers.properties")) {
            settings.store(out, null);
        }
        tmp.newFolder("onetarget");
        tmp.newFolder("onearchive");
        File job = new File(tmp.newFolder("onequeue"), "job.pdf");
        job.createNewFile();
        // Backdated five minutes so the monitor treats it as old enough.
        job.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L);

        PIOCMainWindow window = new PIOCMainWindow();
        window.setVisible(true);
        // The log is the window's only text area.
        JTextArea log = find(window, JTextArea.class, new ArrayList<JTextArea>()).get(0);
        waitFor(log, "[one]: File copied");
        waitFor(log, "[two]: Error: Can't move file");
        assertTrue(new File(tmp.getRoot(), "onetarget/job.pdf").exists());
        assertTrue(new File(tmp.getRoot(), "onearchive/job.pdf").exists());

        for (JButton button : find(window, JButton.class, new ArrayList<JButton>())) {
            if (button.getText().equals("Stop")) {
                // Stop acts on the selected printer, which is the first one, "one".
                button.doClick();
            }
        }
        waitFor(log, "[one]: Shutting down...");
        // dispose doesn't fire windowClosing, so EXIT_ON_CLOSE doesn't end the test JVM.
        window.dispose();
    }
}
