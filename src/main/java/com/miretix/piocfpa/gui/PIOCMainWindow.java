/*
 * Builds a window that reads printers.properties, starts one named monitor thread per listed
 * printer and shows the monitors' log messages. A handler added to the shared
 * PIOCPrintManager.logger forwards each message to a read-only text area. startPrinter fills
 * names, managers and threads together, so one index picks a printer's list entry, its manager and
 * its thread. Both buttons depend on that, using the list's selected index: "Queue slop" runs the
 * selected manager's getFiles and queueSlop on a new thread, and "Stop" interrupts the selected
 * monitor thread.
 */
package com.miretix.piocfpa.gui;

import com.miretix.piocfpa.PIOCPrintManager;
import com.miretix.piocfpa.find.PrintFileManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class PIOCMainWindow extends JFrame {

    private final JTextArea logArea = new JTextArea(25, 100);
    /**
     * Parallel to managers and threads: entry i of each belongs to the same printer.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<PrintFileManager> managers = new ArrayList<PrintFileManager>();
    private final List<Thread> threads = new ArrayList<Thread>();

    public PIOCMainWindow() {
        super("PIOC Print Manager");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        logArea.setEditable(false);
        // All monitors share this logger, so their messages mix in one area; only the raw message
        // text is shown, with no level or time.
        PIOCPrintManager.logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                // publish runs on whichever monitor thread logged, so the append is posted to the
                // Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Locks the tree first, as a layout does, so the two can't deadlock
                        synchronized (logArea.getTreeLock()) {
                            logArea.append(record.getMessage() + "\n");
                        }
                    }
                });
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        // The path is relative, so it resolves against the working directory, which is where the
        // window test writes it.
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("printers.properties")) {
            settings.load(in);
            // A list such as "one,two" starts "one" and then "two", so the list order follows the
            // file; split keeps spaces, so "one, two" would look up keys beginning " two.".
            for (String name : settings.getProperty("printers").split(",")) {
                startPrinter(settings, name);
            }
        } catch (IOException e) {
            PIOCPrintManager.logger.info("Error: Can't read printers.properties: " + e.getMessage());
        }

        // Built after the loop, so it holds every started printer in the same order as managers
        // and threads.
        final JList<String> printerList = new JList<String>(names.toArray(new String[0]));
        printerList.setSelectedIndex(0);
        JButton slopButton = new JButton("Queue slop");
        slopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Read when clicked, so changing the selection later doesn't change which manager
                // this job uses.
                final PrintFileManager manager = managers.get(printerList.getSelectedIndex());
                // queueSlop waits 2 minutes, so it gets a thread of its own
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String[] files = manager.getFiles();
                            manager.queueSlop(files[0], files[1]);
                        } catch (Exception ex) {
                            PIOCPrintManager.logger.info("Error: Queue slop failed: " + ex);
                        }
                    }
                }).start();
            }
        });
        JButton stopButton = new JButton("Stop");
        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Interrupting the monitor's thread is the stop signal; the thread at the selected
                // index belongs to the selected name.
                threads.get(printerList.getSelectedIndex()).interrupt();
            }
        });

        JPanel buttons = new JPanel();
        buttons.add(slopButton);
        buttons.add(stopButton);
        add(new JScrollPane(printerList), BorderLayout.WEST);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Sizes the frame to its parts, the log being 25 rows by 100 columns; showing it is left
        // to the caller.
        pack();
    }

    // Hands a printer's settings to its monitor and starts it as a thread
    private void startPrinter(Properties settings, String name) {
        // Used twice below: as the only element of the target array and as its own argument.
        String targetPath = settings.getProperty(name + ".targetPath");
        PrintFileManager manager = new PrintFileManager();
        // For a printer "one", the keys read are one.queuePath, one.rawPath, one.targetPath,
        // one.archivePath, one.excludes, one.regexes, one.rateLimit, one.fileLimit and
        // one.sleepTime; a missing rateLimit parses as false, while a missing fileLimit or
        // sleepTime throws.
        manager.setVars(settings.getProperty(name + ".queuePath"), settings.getProperty(name + ".rawPath"),
                new String[]{targetPath}, targetPath, settings.getProperty(name + ".archivePath"), name,
                settings.getProperty(name + ".excludes").split(","), settings.getProperty(name + ".regexes").split(","),
                Boolean.parseBoolean(settings.getProperty(name + ".rateLimit")),
                Integer.parseInt(settings.getProperty(name + ".fileLimit")),
                Double.parseDouble(settings.getProperty(name + ".sleepTime")));
        Thread thread = new Thread(manager, name);
        names.add(name);
        managers.add(manager);
        threads.add(thread);
        // Started only after all three lists hold it, so its index is in place before a button can
        // use it.
        thread.start();
    }
}
