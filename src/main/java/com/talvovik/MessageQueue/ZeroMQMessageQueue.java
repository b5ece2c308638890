package com.talvovik.MessageQueue;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Implementation of MessageQueue using ZeroMQ
 */
public class ZeroMQMessageQueue implements MessageQueue {
    /**
     * Owns every socket created here; close() closes the socket and then this context.
     */
    private final ZContext context;
    private ZMQ.Socket socket;

    /**
     * The receiving thread wakes at least this often to see whether close() has cleared the flag.
     */
    private static final int RECEIVE_TIMEOUT_MS = 100;
    private volatile boolean receiving = false;
    private Thread receiverThread = null;

    /**
     * Enum to define the ZeroMQ pattern type
     * This enum specifies the different patterns supported by ZeroMQ.
     */
    public enum PatternType {
        PUB_SUB,
        SUB,
        REQ_REP,
        DEALER_ROUTER
    }

    /**
     * Constructor to create a ZeroMQMessageQueue with a specific pattern
     * Initializes the ZContext and configures the socket based on the provided pattern type.
     * @param endpoint The ZeroMQ endpoint (e.g., "tcp://localhost:5555")
     * @param patternType The type of ZeroMQ pattern to use (e.g., PUB_SUB, SUB)
     */
    public ZeroMQMessageQueue(String endpoint, PatternType patternType) {
        this.context = new ZContext();
        try {
            configureSocket(endpoint, patternType); // Configure the socket - decide pattern and port
        } catch (RuntimeException e) {
            // A failed bind or connect closes the context, so a retry does not leak its threads.
            context.close();
            throw e;
        }
    }

    /**
     * Only the PUB side binds, so only one PUB socket can hold a given endpoint; bind fails if it
     * is already taken. Every other pattern connects, and a connect can be made before anything
     * binds.
     */
    private void configureSocket(String endpoint, PatternType patternType) {
        switch (patternType) {
            case PUB_SUB:
                this.socket = context.createSocket(SocketType.PUB);
                this.socket.bind(endpoint);
                break;
            case SUB:
                this.socket = context.createSocket(SocketType.SUB);
                this.socket.connect(endpoint);
                break;
            case REQ_REP:
                this.socket = context.createSocket(SocketType.REQ);
                this.socket.connect(endpoint);
                break;
            case DEALER_ROUTER:
                this.socket = context.createSocket(SocketType.DEALER);
                this.socket.connect(endpoint);
                break;
            default:
                throw new IllegalArgumentException("Unsupported pattern type: " + patternType);
        }
    }

    @Override
    public void publish(String message) {
        // No-op; use publish(topic, message) instead
    }

     /**
     * Publishes a message with a topic for PUB/SUB pattern
     * This method sends a message with a topic using the ZeroMQ PUB socket.
     * It ensures that the message is sent only if the socket type is PUB.
     * @param topic The topic frame sent before the message
     * @param message The message to send
     */
    public void publish(String topic, String message) {

        // The check is made on every call, so a queue built with any pattern other than PUB_SUB
        // rejects publish(topic, message).
        if (socket.getSocketType() == SocketType.PUB) {
            try 
            {
                // The topic goes as the first frame because SUB sockets filter on a prefix of that
                // frame. The two frames form one multipart message and are delivered together.
                socket.sendMore(topic); // Send the topic first
                socket.send(message);   // Send the actual message
            } catch (Throwable e) {
                System.err.println("Error publishing message" + e);
                // The exception is logged and then rethrown, so the caller still sees the failure.
                throw e;
            }
        } else {
            System.err.println("Publish method is only supported for PUB pattern.");
            throw new UnsupportedOperationException("Publish method is only supported for PUB pattern.");
        }
    }

    @Override
    public void subscribe(String topic, MessageHandler handler) {
        // The socket is set up before the thread starts, and from then on only that thread uses
        // it until close() has joined it.
        socket.subscribe(topic);
        socket.setReceiveTimeOut(RECEIVE_TIMEOUT_MS);
        receiving = true;
        receiverThread = new Thread(() -> {
            while (receiving) {
                // A null topic frame means the receive timed out.
                String receivedTopic = socket.recvStr();
                if (receivedTopic == null) {
                    continue;
                }
                // The message frame arrives together with the topic frame that precedes it.
                String message = socket.recvStr();
                if (message != null) {
                    handler.handle(message);
                }
            }
        }, "ZeroMQSubscriber-" + topic);
        receiverThread.setDaemon(true);
        receiverThread.start();
    }

    @Override
    public void close() {
        // The receiving thread is stopped through its flag, not interrupted, because JeroMQ
        // raises ZMQException on an interrupted receive.
        receiving = false;
        if (receiverThread != null) {
            try {
                receiverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            receiverThread = null;
        }
        // The socket is closed before the context. ZContext.close also destroys any sockets it
        // created that are still open.
        if (socket != null) {
            socket.close();
        }
        context.close();
    }
}
