/*
 * Submits one throwing task and five counting tasks to a two-thread ThreadPoolProcessor and checks
 * that all five ran and the report counts all six.
 */
package com.talvovik.ThreadManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolProcessorTest {

	@Test
	void tasksRunAndAreCountedAndAFailingTaskDoesNotStopThePool() {
		ThreadPoolProcessor pool = new ThreadPoolProcessor(2);
		AtomicInteger ran = new AtomicInteger();
		pool.SubmitTask(() -> {
			throw new IllegalStateException("expected by the test");
		});
		for (int i = 0; i < 5; i++)
			pool.SubmitTask(ran::incrementAndGet);
		// The assertions right after rely on ShutDown returning only once every task has finished.
		pool.ShutDown();

		assertEquals(5, ran.get());
		String report = pool.GetThreadPoolReport();
		// The throwing task is counted as completed: 1 plus 5 gives 6.
		assertTrue(report.contains("Completed Tasks: 6\n"), report);
		assertTrue(report.contains("Total Tasks: 6\n"), report);
		assertTrue(report.contains("Pending Tasks: 0\n"), report);
	}
}
