/*
 * Runs three workers whose delays make them finish in reverse order, and checks that execute still
 * returns results in argument order. It then checks that no completed future is left in the
 * private completionService, read by reflection. Last, execute must return null after shutdown.
 */
package com.obdevel.dev.util.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.concurrent.CompletionService;

import org.junit.Test;

public class ParallelExecutorTest {

	private static ParallelExecutor.TaskWorker worker(final int value, final long delay) {
		return new ParallelExecutor.TaskWorker() {
			public Object work() throws Exception {
				Thread.sleep(delay);
				return value;
			}
		};
	}

	@Test
	public void resultsInWorkersOrderThenNullAfterShutdown() throws Exception {
		ParallelExecutor executor = new ParallelExecutor();
		Object[] results = executor.execute(worker(1, 300), worker(2, 100), worker(3, 0));
		assertArrayEquals(new Object[] { 1, 2, 3 }, results);
		// The field is read by its private name, so renaming it in ParallelExecutor breaks this
		// test.
		Field queued = ParallelExecutor.class.getDeclaredField("completionService");
		queued.setAccessible(true);
		assertNull("no finished future is left queued", ((CompletionService<?>) queued.get(executor)).poll());
		executor.shutdown();
		assertNull(executor.execute(worker(4, 0)));
	}
}
