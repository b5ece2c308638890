package com.talvovik.ThreadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A utility class that provides a managed thread pool for parallel task
 * execution.
 * This class encapsulates an ExecutorService and provides convenient methods
 * for task submission, monitoring, and shutdown operations.
 * 
 */
public class ThreadPoolProcessor {
    private final ExecutorService executor;
    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * Constructs a new ThreadPoolProcessor with a fixed size thread pool.
     *
     * @param numberOfThreads The number of threads in the pool
     */
    public ThreadPoolProcessor(int numberOfThreads) {
        this.executor = Executors.newFixedThreadPool(numberOfThreads);

        // newFixedThreadPool returns a ThreadPoolExecutor, so the cast holds and exposes the
        // counters used by the report.
        this.threadPoolExecutor = ((ThreadPoolExecutor) executor);
    }

    /**
     * Submits a task for execution in the thread pool.
     * 
     * @param task The Runnable task to be executed
     */
    public void SubmitTask(Runnable task) {
        // The rethrown exception is kept in the Future that submit returns, which is dropped, so
        // the printed trace is the only record. Errors are not caught.
        executor.submit(() -> {
            try {
                task.run();
            } catch (Exception e) {
                System.err.println("Task execution failed: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Task execution failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Shuts down the thread pool in an orderly manner.
     * First attempts to shutdown gracefully, then forcefully if necessary.
     * Waits up to 60 seconds for task completion during shutdown.
     */
    public void ShutDown() {
        // Waits up to 60 seconds, then interrupts running tasks, drops queued ones and waits 60
        // more: up to 120 seconds in all.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    System.err.println("Executor did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            executor.shutdownNow();
            // Restores the interrupt flag so callers can see the thread was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Generates a formatted report of the thread pool's current status.
     * 
     * @return A string containing detailed information about the thread pool's
     *         state,
     *         including pool size, active threads, and task counts
     */
    public String GetThreadPoolReport() {
        // Each count is read separately, so the figures may disagree while tasks are running.
        StringBuilder sb = new StringBuilder();
        sb.append("Pool Size: ").append(threadPoolExecutor.getPoolSize()).append("\n");
        sb.append("Active Threads: ").append(threadPoolExecutor.getActiveCount()).append("\n");
        sb.append("Completed Tasks: ").append(threadPoolExecutor.getCompletedTaskCount()).append("\n");
        sb.append("Total Tasks: ").append(threadPoolExecutor.getTaskCount()).append("\n\n");

        sb.append("Pending Tasks: ").append(threadPoolExecutor.getQueue().size()).append("\n\n");
        return sb.toString();
    }

    public void close() {
        ShutDown();
    }

}
