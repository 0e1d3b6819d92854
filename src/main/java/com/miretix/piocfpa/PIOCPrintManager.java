/*
 * Starts the desktop tool by showing the main window, and holds the shared global logger with its
 * parent handlers switched off.
 */
package com.miretix.piocfpa;

import com.miretix.piocfpa.gui.PIOCMainWindow;

import java.util.logging.Logger;

public class PIOCPrintManager {

    public static final boolean multipleTargets = false;
    public static final Logger logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    public static void main(String[] args) {
        PIOCMainWindow PIOCMW = new PIOCMainWindow();
        PIOCMW.setVisible(true);
        logger.setUseParentHandlers(false);
    }
}
