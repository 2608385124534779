package app.ui.task;

import app.ui3.ItemList;

// Runs queued tasks in order on a single worker thread,
// which waits while the queue is empty.
public final class TaskQueue implements Runnable
{
    private ItemList tasks = new ItemList(3);
    private boolean idle = false;
    
    public TaskQueue()
    {
        // The worker starts in the constructor and loops for the life of the program.
        Thread worker = new Thread(this);
        worker.start();
    }

    public final void enqueue(LoadListener task)
    {
        boolean wake;
        // Added and looked at under the list's lock, so the worker either sees the task or is
        // seen idle.
        synchronized(tasks)
        {
            tasks.add(task);
            wake = idle;
        }

        if(wake)
          wakeWorker();
    }
    
    private synchronized void wakeWorker() {
        notify();
    }

    public final void run()
    {
        while(true)
        {
            idle = false;

            LoadListener task = null;
            synchronized(tasks)
            {
                if(tasks.size() > 0)
                    task = (LoadListener) tasks.take(0);
            }

            if(task != null)
            {
                // load runs while holding the monitor, so wakeWorker blocks until the current task
                // returns.
                synchronized(this)
                {                        
                    task.load();
                }
            }
            else
            {
                try {
                    synchronized(this)
                    {
                        // enqueue sends a notify only while this flag is true.
                        synchronized(tasks)
                        {
                            idle = tasks.size() == 0;
                        }
                        if(idle)
                            wait();
                    }
                } catch(InterruptedException e){}
            }
        }
    }
}
