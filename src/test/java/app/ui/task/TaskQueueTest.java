package app.ui.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The worker runs every queued task, also one queued just as it runs out of work. */
public class TaskQueueTest {

    private volatile int ran;

    @Test
    public void eachTaskRunsThoughQueuedAsTheWorkerGoesIdle() throws Exception {
        TaskQueue queue = new TaskQueue();
        LoadListener task = new LoadListener() {
            public void load() {
                ran++;
            }
        };
        for (int i = 1; i <= 100000; i++) {
            queue.enqueue(task);
            long end = System.currentTimeMillis() + 2000;
            while (ran < i && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            assertEquals(i, ran);
        }
    }
}
