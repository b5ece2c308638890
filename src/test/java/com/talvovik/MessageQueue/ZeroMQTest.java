/*
 * Runs ZeroMQ publisher, subscribers and a queue on free local ports. It checks topic filtering
 * and that closing a subscriber stops its deliveries, that a SUB queue refuses to publish, and
 * that a publisher failing to bind leaves no ZeroMQ threads behind. waitFor polls conditions
 * because delivery is asynchronous.
 */
package com.talvovik.MessageQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.zeromq.ZMQException;

class ZeroMQTest {

    @Test
    void subscribersReceiveOnlyTheirTopicUntilClosed() throws Exception {
        int port = freePort();
        ZeroMQPublisher publisher = ZeroMQPublisher.GetPublisher(port);
        // A second GetPublisher on the same port returns the same instance.
        assertSame(publisher, ZeroMQPublisher.GetPublisher(port));
        List<String> backups = new CopyOnWriteArrayList<>();
        List<String> restores = new CopyOnWriteArrayList<>();
        CountDownLatch backupJoined = new CountDownLatch(1);
        CountDownLatch restoreJoined = new CountDownLatch(1);
        ZeroMQSubscriber backupSubscriber = new ZeroMQSubscriber(port, "backup", keeping(backups, backupJoined));
        ZeroMQSubscriber restoreSubscriber = new ZeroMQSubscriber(port, "restore", keeping(restores, restoreJoined));

        // A PUB socket drops what it sends before a subscriber has joined, so "ready" goes out until
        // both have heard it. A connection whose handshake stalls is made again after ZeroMQ's
        // 30 s handshake interval, so this wait outlasts it.
        waitFor(800, () -> {
            publisher.publish("backup", "ready");
            publisher.publish("restore", "ready");
            return backupJoined.getCount() + restoreJoined.getCount() == 0;
        });
        publisher.publish("backup", "b1");
        publisher.publish("restore", "r1");
        publisher.publish("backup", "b2");
        // 100 tries give up to 5 s.
        waitFor(100, () -> backups.size() == 2 && restores.size() == 1);
        assertEquals(List.of("b1", "b2"), backups);
        assertEquals(List.of("r1"), restores);

        backupSubscriber.close();
        publisher.publish("backup", "b3");
        publisher.publish("restore", "r2");
        // r2 goes out after b3, so waiting for it gives b3 time to arrive before backups is
        // checked.
        waitFor(100, () -> restores.size() == 2);
        assertEquals(List.of("b1", "b2"), backups);
        restoreSubscriber.close();
    }

    @Test
    void publishWithTopicOnSubQueueIsRejected() throws IOException {
        ZeroMQMessageQueue queue = new ZeroMQMessageQueue("tcp://localhost:" + freePort(), ZeroMQMessageQueue.PatternType.SUB);
        try {
            assertThrows(UnsupportedOperationException.class, () -> queue.publish("topic", "message"));
        } finally {
            queue.close();
        }
    }

    @Test
    void publisherOnATakenPortThrowsAndLeavesNoThreads() throws Exception {
        // The open ServerSocket holds the port, so the publisher's bind fails.
        try (ServerSocket taken = new ServerSocket(0)) {
            Set<Thread> before = zeroMQThreads();
            assertThrows(ZMQException.class, () -> ZeroMQPublisher.GetPublisher(taken.getLocalPort()));
            // No ZeroMQ thread may remain that was not running before.
            waitFor(100, () -> before.containsAll(zeroMQThreads()));
        }
    }

    private static Set<Thread> zeroMQThreads() {
        // ZeroMQ names its threads iothread-N and reaper-N.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().matches("(iothread|reaper)-\\d+")).collect(Collectors.toSet());
    }

    /**
     * Keeps every message but "ready", which only tells that the subscriber has joined.
     */
    private static MessageHandler keeping(List<String> kept, CountDownLatch joined) {
        return message -> {
            if (message.equals("ready")) {
                joined.countDown();
            } else {
                kept.add(message);
            }
        };
    }

    /**
     * The port is released on close, so it is free but not reserved.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 50 ms up to tries times, then asserts once more, so a condition met on the last
     * try still passes.
     */
    private static void waitFor(int tries, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
