/*
 * Runs Task objects on a fixed set of threads that all take from one shared bounded queue, with
 * each task going to whichever thread takes it first. The threads start inside the constructor,
 * and producers add work straight to the public queue. shutdown acts only once, and finalize also
 * calls it.
 */
package fenvitro.kekalauncher.workers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class WorkerPool {
    private final Thread[] workers;
    public boolean running = true;
    /**
     * Holds at most 300 tasks; beyond that, put blocks, offer returns false and add throws.
     */
    public final BlockingQueue<Task> tasks = new ArrayBlockingQueue<>(300);
    /**
     * A count of 0 starts no threads, so queued tasks never run.
     */
    public WorkerPool(final int desiredThreads) {
        workers = new Thread[desiredThreads];
        for(int i = 0; i<desiredThreads; i++) {
            workers[i] = new Thread(new Worker(tasks));
            workers[i].start();
        }
    }

    public final void shutdown() {
        // The flag makes repeated calls do nothing.
        if(running) {
            running = false;
            for (Thread worker : workers) {
                worker.interrupt();
            }
            // Queued tasks that have not started are discarded rather than run.
            tasks.clear();
        }
    }
    public interface Task {
        boolean execute();
    }
    final static class Worker implements Runnable {
        private final BlockingQueue<Task> tasks;
        private Worker(final BlockingQueue<Task> taskQueue) {
            tasks = taskQueue;
        }
        @Override
        public final void run() {
            while (true) {
                final Task task;
                try {
                    task = tasks.take();
                } catch (final InterruptedException interrupted) {
                    // Only shutdown interrupts a worker, and then it ends.
                    return;
                }
                // A task runs outside the try, so an interrupt during execute ends the thread only
                // at its next take; an exception thrown by execute ends that thread.
                task.execute();
            }
        }
    }
    @Override protected final void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }
}
