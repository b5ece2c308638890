package com.talvovik.QueueProcessor;

import java.util.List;
import java.util.Queue;

/**
 * Generic queue wrapper providing thread-safe operations.
 *
 * @param <DataType> the type of elements stored in the queue
 */
public class QueueWrapper<DataType> {
    /**
     * Every access goes through this object's monitor; wait and notifyAll pair producers with
     * consumers.
     */
    private final Queue<DataType> queue;
    private int queueMaxSize;
    private int queueWaitTime;
    private volatile boolean isActive = true;

    public QueueWrapper(Queue<DataType> queueImplementation, int queueMaxSize, int queueWaitTime) {
       queue = queueImplementation;
       this.queueMaxSize = queueMaxSize;
       this.queueWaitTime = queueWaitTime;
    }

    public synchronized void enqueue(DataType element) throws InterruptedException
    {
        // A wait is bounded by queueWaitTime ms and the size is checked again afterwards. A value
        // of 0 waits until notified, and a negative value throws IllegalArgumentException. Once
        // stopProcessing is called, the producer stops waiting.
        while (isActive && queue.size() >= queueMaxSize) {
            this.wait(queueWaitTime);
        }
        queue.add(element);
        notifyAll();
    }

    public synchronized DataType dequeue() throws InterruptedException
    {
        // If active and queue is empty, wait for elements
        while (isActive && queue.isEmpty()) {
            // Woken by notifyAll from enqueue, clearQueue or stopProcessing.
            this.wait();
        }

        // If inactive, notify others and return null
        if (!isActive){
            // Once stopped, this returns null even if elements remain, so null signals the end to
            // consumers. Stopping is permanent.
            notifyAll();
            return null;
        }

        // Get element
        DataType data = queue.poll();

        // Notify in case others are waiting
        notifyAll();

        return data;
    }
    
    /**
     * enqueue's wait releases the monitor, so when the queue fills, other threads' elements can
     * land between this batch's elements.
     */
    public synchronized void enqueueAll(List<DataType> elements) throws InterruptedException{
        for(DataType element : elements) {
            enqueue(element);
        }
    }

    public synchronized boolean isEmpty() 
    {
        return queue.isEmpty();
    }

    public synchronized int getSize() 
    {
        return queue.size();
    }

    public synchronized void clearQueue() 
    {
        queue.clear();
        notifyAll();
    }
    
    public synchronized void stopProcessing() 
    {
        isActive = false;
        notifyAll();
    }

    public synchronized void printQueue() 
    {
        System.out.println(queue);
    }
}
