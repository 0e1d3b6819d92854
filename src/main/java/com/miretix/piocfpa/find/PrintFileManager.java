/*
 * Watches one queue directory on a background thread, copies each matching, settled file to a
 * target directory, and then moves it into an archive. run() loops forever: each pass calls
 * searchpath, then sleeps TIMEOUT minutes, and only an interrupt during that sleep ends the loop.
 * setVars must be called before the thread starts, since run reads the paths, patterns and rate
 * settings it stores. When rate limited, a ring of per-pass counters (hopper) caps how many files
 * the recent passes together may send. queueSlop sets a flag that stops searchpath in later passes
 * and moves every matching file to one path.
 */
package com.miretix.piocfpa.find;

import com.miretix.piocfpa.PIOCPrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;

public class PrintFileManager implements Runnable {

    /**
     * Minutes; used both as the minimum file age and as the poll interval, so a pass runs about
     * every 2 minutes.
     */
    private final int TIMEOUT = 2;
    private boolean queueSlop = false;
    private String regexes[];
    private String rawPath;
    private String exclude[];
    private String queuePath;
    private String targetPaths[];
    private String archivePath;
    private String name;
    private Boolean rateLimited;
    private int fileLimit;
    private double sleepTime;
    /**
     * Ring of counts of files sent per pass, sized ceil(sleepTime / TIMEOUT); for example, a
     * sleepTime of 10 gives 5 slots, so the limit spans about the last 5 passes.
     */
    private short hopper[];
    private int hopperCounter;
    /**
     * Index of the target that gets the next file; it cycles round-robin over targetPaths.
     */
    private int targetNum = 0;

    // Checks whether the name contains one of the patterns that is not flagged as excluded
    private boolean containsArray(String test, String[] regexes, String[] excludeFlags) {
        // c counts matches that are not excluded, and any excluded match returns false at once,
        // even after earlier matches. excludeFlags must be at least as long as regexes, and only
        // the text "true" marks an exclusion. Example: name "a_b.pdf", patterns {"a","b"}, flags
        // {"false","true"} gives false.
        int c = 0;
        for (int i = 0; i < regexes.length; i++) {
            if (test.contains(regexes[i]) && Boolean.parseBoolean(excludeFlags[i])) {
                return false;
            } else if (test.contains(regexes[i]) && !Boolean.parseBoolean(excludeFlags[i])) {
                c++;
            }
        }
        return c > 0;
    }

    private void copyFile(File sourceFile, File destFile, boolean move) throws IOException {
        // Opening the FileOutputStream below truncates an existing file, so a file of the same
        // name at the destination is overwritten.
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();

            // count is the offset written so far; transferFrom may move fewer bytes than asked, so
            // the loop below repeats from that offset until size bytes are written.
            long count = 0;
            long size = source.size();
            while ((count += destination.transferFrom(source, count, size - count)) < size);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        // Only a finished copy removes the source
        if (move) {
            sourceFile.delete();
        }
    }

    private void searchpath(String inputPath, String[] targetPaths, String archivePath) throws IOException {
        File dir = new File(inputPath);
        File[] files = dir.listFiles();

        // Sorted oldest first by modification time, so when the rate limit cuts a pass short, the
        // oldest files go out first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });

        // Clears the current slot before counting, which drops the count it held one full lap of
        // the ring ago.
        if (rateLimited) {
            // Reset the current slot of our hopper to 0
            hopper[hopperCounter] = 0;
        }
        
        for (File file : files) {
            // A file qualifies only if it is a visible regular file, was last modified more than
            // TIMEOUT minutes (120000 ms) ago, and has a name that passes containsArray; recently
            // changed files wait for a later pass.
            if (file.isFile() && !file.isHidden() && (((System.currentTimeMillis() - file.lastModified()) > (TIMEOUT * 60 * 1000)))
                    && (containsArray(file.getName(), regexes, exclude))) {
                if (rateLimited) {
                    // sum() totals every slot, including this pass's; once it reaches fileLimit
                    // the loop stops and the remaining files wait. Example: 5 slots, fileLimit 3
                    // and counts {1,1,0,0,0} let one more file through.
                    if (sum() < fileLimit) {
                    hopper[hopperCounter]++;
                    } else {
                        break;
                    }
                }
                PIOCPrintManager.logger.info(getNameTag() + "File found: " + file.getAbsolutePath() + ", size = " + file.length());
                // Copy to the target, then move to the archive
                copyFile(file, new File(new File(targetPaths[targetNum]).getAbsolutePath() + System.getProperty("file.separator") + file.getName()), false);
                // Only this second copy uses move=true, so the queue file is deleted after both
                // copies finish; an IOException from either copy ends the pass and leaves the file
                // for the next one.
                copyFile(file, new File(new File(archivePath).getAbsolutePath() + System.getProperty("file.separator") + file.getName()), true);
                targetNum++;
                if (targetNum >= targetPaths.length) {
                    targetNum = 0;
                }
                PIOCPrintManager.logger.info(getNameTag() + "File copied: " + targetPaths[targetNum] + System.getProperty("file.separator") + file.getName());
            }
        }
        // Advances to the next slot, so the next pass clears and refills the oldest count.
        if (rateLimited) {
            // Increment the hopperCounter
            hopperCounter++;
            if (hopperCounter >= hopper.length) {
                hopperCounter = 0;
            }
        }
    }

    public void queueSlop(String inputPath, String targetPath) throws IOException {
        // The flag stops run from calling searchpath in every later pass; nothing in this class
        // clears it.
        queueSlop = true;
        File dir = new File(inputPath);
        // The listing is taken before the sleep, so files that arrive during the wait are not
        // moved.
        File[] files = dir.listFiles();

        try {
            // sleep 2 minutes before moving the listed files
            Thread.sleep(TIMEOUT * 60 * 1000);
        } catch (InterruptedException e) {
        }

        for (File file : files) {
            // There is no age check or rate limit here; each matching file is moved straight to
            // targetPath and removed from the input.
            if (file.isFile() && !file.isHidden() && (containsArray(file.getName(), regexes, exclude))) {
                PIOCPrintManager.logger.info(getNameTag() + "Leftover file found from previous date: " + file.getAbsolutePath() + ", size = " + file.length());
                copyFile(file, new File(new File(targetPath).getAbsolutePath() + System.getProperty("file.separator") + file.getName()), true);
                PIOCPrintManager.logger.info(getNameTag() + "Queue slopping: " + targetPath + System.getProperty("file.separator") + file.getName());
            }
        }
    }

    // The overriden run method for the thread.
    @Override
    public void run() {
        PIOCPrintManager.logger.info(getNameTag() + "Monitoring: " + queuePath);
        PIOCPrintManager.logger.info(getNameTag() + "Targeting: " + Arrays.asList(targetPaths));
        PIOCPrintManager.logger.info(getNameTag() + "Archiving: " + archivePath);
        if (rateLimited) {
            // The hopper is created only here and only when rateLimited, and searchpath and sum
            // use it only under that same condition.
            hopper = new short[(int) Math.ceil(sleepTime / TIMEOUT)];
        }

    	while (true) {
            try {
                if (!queueSlop) {
                    searchpath(queuePath, targetPaths, archivePath);
                }
            } catch (Exception e) {
                PIOCPrintManager.logger.info(getNameTag() + "Error: Can't move file: " + e.getMessage());
            }
            try {
                Thread.sleep(TIMEOUT * 60 * 1000);
            } catch (InterruptedException ie) {
                PIOCPrintManager.logger.info(getNameTag() + "Shutting down...");
                return;
            }
        }
    }

    // Returns the queue path and the raw path
    public String[] getFiles() {
        return new String[]{queuePath, rawPath};
    }

    // Stores the given settings in our class variables
    public void setVars(String queuePath, String rawPath, String[] targetPaths, String targetPath, String archivePath,
            String name, String[] excludes, String[] regexes,
            Boolean rateLimit, int fileLimit, double sleepTime) {
        this.queuePath = queuePath;
        this.rawPath = rawPath;
        // Only the single targetPath is stored, so the round-robin in searchpath has one entry.
        this.targetPaths = new String[]{targetPath};
        this.archivePath = archivePath;
        this.name = name;
        this.regexes = regexes;
        this.exclude = excludes;
        this.rateLimited = rateLimit;
        this.fileLimit = fileLimit;
        this.sleepTime = sleepTime;

    }

    // Builds the log prefix for this printer.
    private String getNameTag() {
        return "[" + name + "]: ";
    }

    /**
     * Total number of files sent across all hopper slots, meaning the recent passes that the ring
     * covers.
     */
    private int sum() {
        int i = 0;
        for (short c : hopper) {
            i += c;
        }
        return i;
    }
}
