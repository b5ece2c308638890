package com.talvovik.MessageQueue;

public class ZeroMQSubscriber 
{
    private final ZeroMQMessageQueue messageQueue;
    private final String RECEIVER_ENDPOINT_PREFIX = "tcp://localhost:";

    public ZeroMQSubscriber(int portNumber, String topic, MessageHandler messageHandler) 
    {
        String subscriberEndpoint = RECEIVER_ENDPOINT_PREFIX + portNumber;
        this.messageQueue = new ZeroMQMessageQueue(subscriberEndpoint, ZeroMQMessageQueue.PatternType.SUB);
        this.messageQueue.subscribe(topic, messageHandler);
    }

    public void close() 
    {
        // Stops and joins the receiving thread before the socket and context are released.
        this.messageQueue.close();
    }
}
