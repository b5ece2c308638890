package com.talvovik.MessageQueue;

/**
 * Functional interface for handling received messages
 */
@FunctionalInterface
public interface MessageHandler {
    /**
     * Handle the received message
     *
     * @param message The message to handle
     */
    void handle(String message);
}
