/*
 * Exercises QueueWrapper's blocking: producers wait while the queue is full, consumers wait while
 * it is empty, and clearQueue, dequeue or stopProcessing release them. Async tasks run the
 * blocking side while the test thread acts, and 100 ms sleeps give them time to block.
 */
package com.talvovik.QueueProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class QueueWrapperTest {

	/**
	 * The tests rely on a capacity of 2: with two items, a third enqueue waits.
	 */
	private final QueueWrapper<Integer> queue = new QueueWrapper<>(new LinkedList<>(), 2, 10);

	@Test
	void itemsPassBetweenThreadsInOrder() throws Exception {
		CompletableFuture<Void> producer = CompletableFuture.runAsync(() -> {
			try {
				// Four items into a capacity of 2 make the producer wait while the loop below
				// dequeues.
				queue.enqueueAll(List.of(1, 2, 3, 4));
				queue.enqueue(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		for (int i = 1; i <= 5; i++)
			assertEquals(i, queue.dequeue());
		producer.get(5, TimeUnit.SECONDS);
	}

	@Test
	void enqueueWaitsWhileFullUntilDequeueClearOrStop() throws Exception {
		queue.enqueueAll(List.of(1, 2));
		CompletableFuture<Void> producer = enqueueAsync(3);
		Thread.sleep(100);
		// The waiting enqueue of 3 has not added it, so size stays 2.
		assertEquals(2, queue.getSize());
		assertEquals(1, queue.dequeue());
		producer.get(5, TimeUnit.SECONDS);
		// After one dequeue, 3 goes in, and size is 2 again.
		assertEquals(2, queue.getSize());

		producer = enqueueAsync(4);
		Thread.sleep(100);
		queue.clearQueue();
		producer.get(5, TimeUnit.SECONDS);
		// clearQueue emptied the queue and let 4 in, so 4 is the only item.
		assertEquals(4, queue.dequeue());

		queue.enqueueAll(List.of(5, 6));
		producer = enqueueAsync(7);
		Thread.sleep(100);
		// stopProcessing must release a producer waiting on a full queue.
		queue.stopProcessing();
		producer.get(5, TimeUnit.SECONDS);
	}

	@Test
	void dequeueWaitsForEnqueueAndStopReleasesItWithNull() throws Exception {
		CompletableFuture<Integer> consumer = dequeueAsync();
		Thread.sleep(100);
		assertFalse(consumer.isDone());
		queue.enqueue(7);
		assertEquals(7, consumer.get(5, TimeUnit.SECONDS));

		consumer = dequeueAsync();
		Thread.sleep(100);
		queue.stopProcessing();
		// A consumer waiting on an empty queue gets null once processing stops.
		assertNull(consumer.get(5, TimeUnit.SECONDS));
	}

	private CompletableFuture<Void> enqueueAsync(int element) {
		return CompletableFuture.runAsync(() -> {
			try {
				queue.enqueue(element);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	private CompletableFuture<Integer> dequeueAsync() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return queue.dequeue();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}
}
