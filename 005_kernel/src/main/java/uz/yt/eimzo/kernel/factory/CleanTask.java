/*
 * Runs a cleanup Runnable on a Timer, and a shared AtomicBoolean keeps runs from overlapping.
 * After each run it schedules a fresh copy of itself, because a TimerTask instance cannot be
 * scheduled twice.
 */
package uz.yt.eimzo.kernel.factory;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

class CleanTask extends TimerTask {
    private final static Logger LOG = Logger.getLogger(CleanTask.class.getName());
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes, counted from the end of the previous run.
     */
    public static final long CLEAN_INTERVAL = 1000 * 60 * 5;
    private final Timer timer;
    private final AtomicBoolean taskRunning;
    private final Runnable cleanObject;

    public CleanTask(Timer timer, AtomicBoolean taskRunning, Runnable cleanObject) {
        this.timer = timer;
        this.taskRunning = taskRunning;
        this.cleanObject = cleanObject;
    }

    @Override
    public void run() {
        LOG.log(Level.FINE, "[run] taskRunnng : {0}", new Object[]{taskRunning.get()});
        // Only the caller that flips the flag from false to true runs the cleanup. If another run
        // is still in progress, this one skips it but still reschedules.
        if (taskRunning.compareAndSet(false, true)) {
            LOG.log(Level.FINE, "[run] check health begin");
            cleanObject.run();
            taskRunning.getAndSet(false);
            LOG.log(Level.FINE, "[run] check health end");
        }
        //Refresh schedule
        CleanTask newCleanTask = new CleanTask(timer, taskRunning, cleanObject);
        newCleanTask.reschedule();
    }

    public void reschedule() {
        timer.schedule(this, CLEAN_INTERVAL);
    }

}
