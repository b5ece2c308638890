package com.talvovik.MessageQueue;

/**
 * Interface for basic message queue operations
 */
public interface MessageQueue {
    /**
     * Publish a message to the queue
     *
     * @param message The message to publish
     */
    void publish(String message);

    /**
     * Subscribe to messages matching a topic
     *
     * @param topic The topic to subscribe to
     * @param handler The message handler
     */
    void subscribe(String topic, MessageHandler handler);

    /**
     * Close the message queue and release resources
     */
    void close();
}
