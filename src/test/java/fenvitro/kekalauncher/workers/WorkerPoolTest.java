/*
 * Checks that a one-worker pool runs a queued task on its worker thread. After shutdown that
 * thread ends within 5 s, and a task queued later is not run within 200 ms.
 */
package fenvitro.kekalauncher.workers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkerPoolTest {
    @Test
    public void workersRunTasksAndEndOnShutdown() throws Exception {
        final WorkerPool workerPool = new WorkerPool(1);
        final BlockingQueue<Thread> ranOn = new LinkedBlockingQueue<>();
        // The task records the thread it ran on, which lets the test join that worker after
        // shutdown.
        final WorkerPool.Task task = () -> ranOn.add(Thread.currentThread());
        workerPool.tasks.put(task);
        final Thread worker = ranOn.poll(5, TimeUnit.SECONDS);
        assertNotNull(worker);

        workerPool.shutdown();
        worker.join(5000);
        assertFalse(worker.isAlive());
        workerPool.tasks.put(task);
        // Null after 200 ms means no thread took the task queued after shutdown.
        assertNull(ranOn.poll(200, TimeUnit.MILLISECONDS));
    }
}
