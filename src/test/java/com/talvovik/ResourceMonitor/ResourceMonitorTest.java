/*
 * Calls ResourceMonitor directly and in the background and checks the sections and figures it
 * writes to logs/resourceMonitor.log. Each test starts and ends with the monitor stopped, the log
 * deleted and the connection map empty, because all three are static and shared between tests.
 */
package com.talvovik.ResourceMonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourceMonitorTest {
    private static final Path LOG = Paths.get("logs", "resourceMonitor.log");

    @BeforeEach
    @AfterEach
    void closeLogAndRemoveIt() throws IOException {
        // stopBackgroundMonitor is what closes the log file.
        ResourceMonitor.stopBackgroundMonitor();
        Files.deleteIfExists(LOG);
        MySQLWrapper.activeConnections.clear();
    }

    @Test
    void snapshotIsLoggedWithItsSections() throws IOException {
        // One URL with 3 connections should print "Active : 3" and a total of 1.
        MySQLWrapper.activeConnections.put("jdbc:mysql://db.test/backup", 3);
        ResourceMonitor.logResourceUsage("Test");

        String log = Files.readString(LOG);
        for (String section : new String[] { "[ JVM MEMORY ]", "[ MEMORY DELTA ]", "[ THREADS ]", "[ DATABASE CONNECTIONS ]" })
            assertTrue(log.contains(section), section);
        // The GC section must show counts and times since the previous snapshot on the line after
        // its heading.
        assertTrue(log.matches("(?s).*\\[ GC \\]\\R  GC Count Since Last Snapshot : \\d+ \\| GC Time Since Last Snapshot : \\d+ ms.*"), log);
        assertTrue(log.matches("(?s).*URL : jdbc:mysql://db.test/backup\\s+\\| Active : 3.*"), log);
        assertTrue(log.contains("Total Active DBs : 1"), log);
    }

    @Test
    void backgroundMonitorLogsAtItsIntervalUntilStopped() throws Exception {
        ResourceMonitor.startBackgroundMonitor(50);
        // With interval 50 and a 400 ms wait, at least two snapshots are required.
        Thread.sleep(400);
        ResourceMonitor.stopBackgroundMonitor();

        String log = Files.readString(LOG);
        assertTrue(log.contains("Background monitoring started"), log);
        // Splitting on the heading with limit -1 gives one piece more than the number of headings.
        int snapshots = log.split("\\[ JVM MEMORY \\]", -1).length - 1;
        assertTrue(snapshots >= 2, log);
        assertTrue(log.contains("Background monitoring stopped"), log);

        Thread.sleep(200);
        // 200 ms after stopping the log is unchanged, so no snapshot runs once stopped.
        assertEquals(log, Files.readString(LOG));
    }
}
