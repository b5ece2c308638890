/*
 * Wraps a java.util.logging Logger with one appending FileHandler per key. InitializeLoggerWithKey
 * must run first, since info and CloseAppender use the fields it sets.
 */
package com.talvovik.SGLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logs to a file named after a key, logs/&lt;key&gt;.log under the working directory.
 */
public class SGLogger {
    private static final String LOG_DIR = "logs";

    private Logger logger;
    private FileHandler fileHandler;

    /**
     * Opens the key's log file for appending at the given level name (for example "Info").
     */
    public void InitializeLoggerWithKey(String level, String loggerName, String key) throws IOException {
        // Key "backup" gives logs/backup.log, relative to the working directory.
        Path logFile = Paths.get(LOG_DIR, key + ".log");
        Files.createDirectories(logFile.getParent());
        // true appends, so earlier runs' records stay in the file.
        fileHandler = new FileHandler(logFile.toString(), true);
        fileHandler.setFormatter(new SimpleFormatter());

        logger = Logger.getLogger(loggerName);
        // Without this, records would also reach the root logger's console handler.
        logger.setUseParentHandlers(false);
        // Level.parse wants an upper-case name, so "Info" becomes "INFO"; an unknown name throws
        // IllegalArgumentException.
        logger.setLevel(Level.parse(level.toUpperCase(Locale.ROOT)));
        logger.addHandler(fileHandler);
    }

    public void info(String text) {
        logger.info(text);
    }

    public void CloseAppender() {
        // The handler is detached before closing, so no later record is sent to a closed handler.
        logger.removeHandler(fileHandler);
        fileHandler.close();
    }
}
