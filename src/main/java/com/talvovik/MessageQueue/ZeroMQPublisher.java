package com.talvovik.MessageQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * There is one instance per port because the PUB socket binds its port. A second bind to the same
 * port would fail.
 */
public class ZeroMQPublisher 
{
    private final ZeroMQMessageQueue messageQueue;

    /**
     * Publishers always bind on localhost, so only local subscribers can connect.
     */
    private final String SENDER_ENDPOINT_PREFIX = "tcp://localhost:";

    // Singleton instances map for publishers - to ensure one instance per port
    private static final Map<Integer, ZeroMQPublisher> m_PublisherInstances = new ConcurrentHashMap<>();
    /**
     * Each port has its own lock, so creating publishers on different ports never serializes.
     * computeIfAbsent makes every caller for a port share the same lock object.
     */
    private static final Map<Integer, Lock> m_PortLocks = new ConcurrentHashMap<>();
    private final int portNumber;

   /**
     * Private constructor to enforce singleton pattern
     * Initializes the ZeroMQ publisher with a specific port number.
     * @param portNumber The port number for the publisher
     */
    private ZeroMQPublisher(int portNumber) 
    {
        this.portNumber = portNumber;
        String pubEndpoint = SENDER_ENDPOINT_PREFIX + portNumber;
        // Initialize the PUB socket with the configured port
        this.messageQueue = new ZeroMQMessageQueue(pubEndpoint, ZeroMQMessageQueue.PatternType.PUB_SUB);
    }

     /**
     * Get or create the singleton publisher instance for a specific port
     * This method ensures that only one publisher instance exists for each port number.
     * @param portNumber The port number for the publisher
     * @return The singleton ZeroMQPublisher instance for the specified port
     */
    public static ZeroMQPublisher GetPublisher(int portNumber) 
    {
        return GetPublisher(portNumber, null);
    }

    /**
     * Get or create the singleton publisher instance for a specific port
     * @param portNumber The port number for the publisher
     * @param customEndpoint Currently unused
     * @return The singleton ZeroMQPublisher instance for the specified port
     */
    public static ZeroMQPublisher GetPublisher(int portNumber, String customEndpoint ) 
    {
        // Get or create a lock for this port
        Lock lock = m_PortLocks.computeIfAbsent(portNumber, k -> new ReentrantLock());
        
        lock.lock();
        try 
        {
            // The check and the create happen under the port lock, so two threads can't both
            // construct and bind the same port.
            ZeroMQPublisher publisher = m_PublisherInstances.get(portNumber);
            if (publisher == null) 
            {
                // If the constructor throws (for example, the bind fails), nothing is stored, and
                // the next call for this port tries again.
                publisher = new ZeroMQPublisher(portNumber);
                m_PublisherInstances.put(portNumber, publisher);
                System.out.println("ZeroMQPublisher::GetPublisher::Created new publisher instance for port: " + portNumber);
            } 
            else 
            {
                System.out.println("ZeroMQPublisher::GetPublisher::Using existing publisher instance for port: " + portNumber);
            }
            return publisher;
        } 
        finally 
        {
            lock.unlock();
        }
    }

    
    /**
     * Publishes a message under a topic; errors are logged, not rethrown.
     */
    public synchronized void publish(String topic, String message) 
    {
        // The method is synchronized so one thread's topic frame and message frame can't
        // interleave with another's on the shared socket. Exceptions are swallowed here, including
        // a non-PUB rejection; Errors still propagate.
        try 
        {
            messageQueue.publish(topic, message);
        } 
        catch (Exception e) 
        {
            System.err.println("Error publishing message: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
