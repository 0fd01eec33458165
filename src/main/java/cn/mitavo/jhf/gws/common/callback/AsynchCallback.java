/*
 * Runs subclass dealItem on a fixed pool of worker threads fed from one shared list. enQueue
 * appends and wakes workers; each worker takes the oldest item under the list's lock and handles
 * it outside the lock; stop sets a flag that makes every worker return.
 */
package cn.mitavo.jhf.gws.common.callback;

import java.util.LinkedList;
import java.util.List;

public abstract class AsynchCallback implements IMessageCallback {
    private boolean stopped = false;
    private final List<Object> queue = new LinkedList<Object>();
    private Runnable[] tasks;

    /**
     * Constructor
     *
     * @param threads : thread num for message deal
     */
    protected AsynchCallback(int threads) {
        // Workers start here, one per count; zero leaves queued items unhandled and a negative
        // count throws.
        tasks = new Task[threads];
        for (int i = 0; i < threads; i++) {
            tasks[i] = new Task();
            new Thread(tasks[i]).start();
        }
    }

    /**
     * put item to queue
     *
     * @param taskItem : message object
     */
    public final void enQueue(Object taskItem) {
        synchronized (queue) {
            queue.add(taskItem);
            queue.notifyAll();
        }
    }

    /**
     * stop all the thread
     */
    public final void stop() {
        synchronized (queue) {
            stopped = true;
            queue.notifyAll();
        }
    }

    private class Task implements Runnable {
        public void run() {
            while (true) {
                Object taskItem = null;
                synchronized (queue) {
                    try {
                        while (queue.isEmpty() && !stopped) {
                            queue.wait();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The flag wins over pending items: after stop, items still queued are never
                    // handled.
                    if (stopped) {
                        return;
                    }
                    taskItem = queue.remove(0);
                }
                // An unchecked exception from dealItem ends this worker thread.
                dealItem(taskItem);
            }
        }
    }
}
