/*
 * Single worker thread, started on the first getInstance, that calls handleKey on the current
 * InputTextItem roughly every 100 ms while one is set and otherwise waits up to a second. setTask
 * replaces or clears the task and wakes the thread; throwables are swallowed so the loop keeps
 * running.
 */
package unnamed;

public final class TaskThread extends Thread {
    private static TaskThread instance;
    private InputTextItem task;
    private int runCount;

    private TaskThread() {
    }

    public static synchronized TaskThread getInstance() {
        if (instance == null) {
            instance = new TaskThread();
            instance.start();
        }
        return instance;
    }

    public final synchronized void setTask(InputTextItem inputTextItem) {
        this.task = inputTextItem;
        // Waking the thread makes a new task start at once instead of after the current wait.
        instance.notify();
    }

    public final void run() {
        while (true) {
            try {
                TaskThread taskThread;
                if (this.task != null) {
                    this.task.handleKey();
                    this.runCount++;
                    taskThread = instance;
                    synchronized (taskThread) {
                        try {
                            // The short wait sets the repeat rate, and setTask can cut it short
                            // through notify.
                            instance.wait(100);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    taskThread = instance;
                    synchronized (taskThread) {
                        try {
                            instance.wait(1000);
                        } catch (Exception e2) {
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
    }
}
