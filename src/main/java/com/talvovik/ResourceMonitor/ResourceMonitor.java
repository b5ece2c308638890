/*
 * Collects a snapshot of machine and JVM metrics (physical memory, CPU load, heap, garbage
 * collection, thread count) plus the per-URL counts in MySQLWrapper.activeConnections, formats it
 * into one block and writes it through a lazily created SGLogger. The static fields hold the
 * previous snapshot's GC and heap totals, so each report shows deltas. startBackgroundMonitor runs
 * logResourceUsage on a daemon thread at a fixed interval until stopBackgroundMonitor clears the
 * flag, interrupts and joins the thread, then closes the logger. The static methods that read or
 * change the logger, the thread reference or the snapshot totals hold the class lock while doing
 * so.
 */
package com.talvovik.ResourceMonitor;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.SGLogger.SGLogger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility for logging JVM resource statistics including CPU, RAM, GC, threads, and active DB connections.
 */
public class ResourceMonitor {
    private static final long DEFAULT_INTERVAL_MS = 5 * 60 * 1000L; // 5 minutes

    /**
     * These hold the cumulative GC count, GC time in ms and heap bytes used from the previous
     * logResourceUsage call. They start at 0, so the first report's deltas equal the current
     * totals.
     */
    private static final AtomicLong lastGcCount = new AtomicLong(0);
    private static final AtomicLong lastGcTime = new AtomicLong(0);
    private static final AtomicLong lastHeapUsed = new AtomicLong(0);

    /**
     * It is set only once the logger is ready and is cleared by stopBackgroundMonitor. The
     * thread's loop reads it on every pass.
     */
    private static final AtomicBoolean monitorRunning = new AtomicBoolean(false);
    private static Thread monitorThread = null;
    /**
     * Created on first need by ensureLoggerInitialized and set back to null when
     * stopBackgroundMonitor closes it, after which the next logToFile creates a fresh one.
     */
    private static SGLogger resourceLogger = null;

    private ResourceMonitor() {
        // Prevent instantiation
    }

    public static synchronized void startBackgroundMonitor() {
        startBackgroundMonitor(DEFAULT_INTERVAL_MS);
    }

    public static synchronized void startBackgroundMonitor(long intervalMs) {
        // A second start while the monitor is running only logs a skip line, so the running thread
        // keeps its interval.
        if (monitorRunning.get()) {
            logToFile("[ResourceMonitor] Background monitor already running. Skipping start.\n");
            return;
        }

        // Without a logger nothing could be written, so the monitor is not started and
        // monitorRunning stays false, which lets a later call try again.
        if (!ensureLoggerInitialized()) {
            return;
        }

        monitorRunning.set(true);
        // A zero or negative interval falls back to the default. The start line shows whole
        // minutes by integer division, e.g. 90000 ms shows as 1 and 30000 ms as 0.
        long interval = intervalMs > 0 ? intervalMs : DEFAULT_INTERVAL_MS;
        monitorThread = new Thread(() -> {
            logToFile("[ResourceMonitor] Background monitoring started at " + LocalDateTime.now() +
                    ", interval = " + (interval / 1000 / 60) + " minutes\n");

            while (monitorRunning.get()) {
                // The snapshot is taken before the sleep, so the first report appears at once. An
                // interrupt during the sleep ends the loop; any other exception is logged and the
                // loop goes on.
                try {
                    logResourceUsage("Background");
                    Thread.sleep(interval);
                } catch (InterruptedException ie) {
                    break;
                } catch (Exception e) {
                    logToFile("[ResourceMonitor] Error: " + e.getMessage() + "\n");
                }
            }

            // If stopBackgroundMonitor has already closed and cleared the logger after its 2 s
            // join, this line is dropped rather than opening a new logger.
            logToFileIfLoggerExists("[ResourceMonitor] Background monitoring stopped at " + LocalDateTime.now() + "\n");
        }, "ResourceMonitorThread");

        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    public static void stopBackgroundMonitor() {
        // The flag is cleared before interrupting, so the loop exits whether it is sleeping or in
        // the middle of logging. join waits at most 2 s, outside the class lock, so the thread can
        // log its stopped line before the logger is closed.
        Thread thread;
        synchronized (ResourceMonitor.class) {
            monitorRunning.set(false);
            thread = monitorThread;
            monitorThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (ResourceMonitor.class) {
            if (resourceLogger != null) {
                resourceLogger.CloseAppender();
                resourceLogger = null;
            }
        }
    }

    /**
     * Holding the class lock keeps the read of the stored totals, the report and their update
     * together, so two callers cannot compute deltas against the same old snapshot.
     */
    public static synchronized void logResourceUsage(String tag) {
        StringBuilder sb = new StringBuilder();

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        long totalMemory = -1;
        long freeMemory = -1;
        double processCpuLoad = -1;
        double systemCpuLoad = -1;

        // Only the com.sun extension of the bean exposes physical memory sizes and CPU load. With
        // any other bean the -1 defaults remain and the system section below is left out.
        if (osBean instanceof com.sun.management.OperatingSystemMXBean sunOsBean) {
            totalMemory = sunOsBean.getTotalMemorySize();
            freeMemory = sunOsBean.getFreeMemorySize();
            processCpuLoad = sunOsBean.getProcessCpuLoad();
            systemCpuLoad = sunOsBean.getCpuLoad();
        }

        if (totalMemory > 0) {
            long usedMemory = totalMemory - freeMemory;
            sb.append("\n[ SYSTEM METRICS ]\n");
            // The loads are fractions scaled to percent, e.g. 0.25 prints as 25.00 %.
            sb.append(String.format("  Total Memory : %d MB | Used : %d MB | Free : %d MB | CPU (JVM) : %.2f %% | CPU (SYS) : %.2f %% %n",
                    toMB(totalMemory), toMB(usedMemory), toMB(freeMemory),
                    processCpuLoad * 100.0, systemCpuLoad * 100.0));
        }

        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();

        sb.append("[ JVM MEMORY ]\n");
        sb.append(String.format("  Heap Used : %d MB | Heap Max : %d MB | Non-Heap : %d MB%n",
                toMB(heap.getUsed()), toMB(heap.getMax()), toMB(nonHeap.getUsed())));

        List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        long totalGcCount = 0;
        long totalGcTime = 0;
        // A collector reports -1 when a value is undefined, and those values are skipped so they
        // do not lower the sum.
        for (GarbageCollectorMXBean gcBean : gcBeans) {
            long count = gcBean.getCollectionCount();
            long time = gcBean.getCollectionTime();
            if (count != -1) totalGcCount += count;
            if (time != -1) totalGcTime += time;
        }

        long gcCountDelta = totalGcCount - lastGcCount.get();
        long gcTimeDelta = totalGcTime - lastGcTime.get();
        // The heap delta can be negative after a collection. toMB truncates toward zero, so -1.5
        // MB prints as -1.
        long heapDelta = heap.getUsed() - lastHeapUsed.get();

        sb.append("[ GC ]\n");
        sb.append(String.format("  GC Count Since Last Snapshot : %d | GC Time Since Last Snapshot : %d ms%n",
                gcCountDelta, gcTimeDelta));

        sb.append("[ MEMORY DELTA ]\n");
        sb.append(String.format("  Heap Delta Since Last Snapshot : %d MB%n", toMB(heapDelta)));

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        sb.append("[ THREADS ]\n");
        sb.append(String.format("  Active Threads : %d%n", threadBean.getThreadCount()));

        sb.append("[ DATABASE CONNECTIONS ]\n");
        sb.append("  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        Map<String, Integer> connectionSnapshot;
        try {
            // The map is copied before iterating. If the copy throws, an empty map is used, so the
            // report shows the failure line followed by the no-connections line.
            connectionSnapshot = new LinkedHashMap<>(MySQLWrapper.activeConnections);
        } catch (Exception e) {
            connectionSnapshot = new LinkedHashMap<>();
            sb.append("  Unable to snapshot active DB connections safely.\n");
        }
        if (connectionSnapshot.isEmpty()) {
            sb.append("  No active database connections.\n");
        } else {
            connectionSnapshot.forEach((url, count) -> sb.append(String.format("  URL : %-35s | Active : %d%n", url, count)));
            sb.append("  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
            // This counts distinct URLs, not the sum of their active counts.
            sb.append(String.format("  Total Active DBs : %d%n", connectionSnapshot.size()));
        }

        sb.append("*****************************************************************************************");
        logToFile(sb.toString());

        // The totals are stored only after the report is written, so the next call measures from
        // this snapshot.
        lastGcCount.set(totalGcCount);
        lastGcTime.set(totalGcTime);
        lastHeapUsed.set(heap.getUsed());
    }

    private static long toMB(long bytes) {
        // Integer division truncates, e.g. 1,572,864 bytes gives 1 MB, and a heap max of -1 prints
        // as 0.
        return bytes / 1024 / 1024;
    }

    /**
     * On failure the field is reset to null and false is returned, so each later call tries again
     * to create the logger.
     */
    private static synchronized boolean ensureLoggerInitialized() {
        if (resourceLogger != null) {
            return true;
        }

        try {
            resourceLogger = new SGLogger();
            resourceLogger.InitializeLoggerWithKey("Info", "ResourceMonitor", "resourceMonitor");
            return true;
        } catch (Exception e) {
            System.err.println("[ResourceMonitor] Failed to initialize SGLogger: " + e.getMessage());
            resourceLogger = null;
            return false;
        }
    }

    /**
     * This may create the logger as a side effect. Write failures go to stderr instead of reaching
     * the caller.
     */
    private static synchronized void logToFile(String text) {
        if (!ensureLoggerInitialized()) {
            return;
        }

        try {
            resourceLogger.info(text);
        } catch (Exception e) {
            System.err.println("[ResourceMonitor] Cannot write to SGLogger: " + e.getMessage());
        }
    }

    private static synchronized void logToFileIfLoggerExists(String text) {
        if (resourceLogger == null) {
            return;
        }

        try {
            resourceLogger.info(text);
        } catch (Exception e) {
            System.err.println("[ResourceMonitor] Cannot write to SGLogger: " + e.getMessage());
        }
    }
}
