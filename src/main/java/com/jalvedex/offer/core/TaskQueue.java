/*
 * Caps how many HttpTasks run at once: a task starts immediately while fewer than the limit are
 * running and otherwise waits in pending.
 */
package com.jalvedex.offer.core;

import java.util.ArrayList;

final class TaskQueue
{

    ArrayList pending;
    ArrayList running;
    int maxConcurrent;

    public TaskQueue(int limit)
    {
        maxConcurrent = 1;
        maxConcurrent = limit;
        running = new ArrayList(maxConcurrent);
        pending = new ArrayList(10);
    }

    public final boolean enqueue(HttpTask httptask)
    {
        httptask.setQueue(this);
        if (running.size() < maxConcurrent)
        {
            running.add(httptask);
            httptask.execute();
            // true means the task was started; false means it waits in pending.
            return true;
        } else
        {
            pending.add(httptask);
            return false;
        }
    }

    public final void shutdown(boolean cancelRunning)
    {
        if (cancelRunning)
        {
            for (int i = 0; i < running.size(); i++)
            {
                HttpTask task = (HttpTask)running.get(i);
                task.cancel(true);
            }

        }
        // Pending tasks are dropped without being started.
        running.clear();
        pending.clear();
    }
}
