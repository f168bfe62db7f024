package fr.welmevio.connectedpool.com;

import java.util.concurrent.CountDownLatch;

/**
 * Runs its task once the latch has been counted down to zero.
 */
public class Worker implements Runnable {
    private final CountDownLatch latch;
    private final Runnable task;

    public Worker(CountDownLatch latch, Runnable task) {
        this.latch = latch;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        task.run();
    }
}
