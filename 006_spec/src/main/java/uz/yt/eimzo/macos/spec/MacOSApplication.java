package uz.yt.eimzo.macos.spec;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacOSApplication {

    /**
     * Read on every activation, so reassigning it changes which application later calls bring
     * forward.
     */
    public static String APP_NAME = "E-IMZO";

    /**
     * Requests user's attention.
     */
    public static void requestUserAttention() {
        attention();
    }

    /**
     * Runs runnable in another thread and
     * requests user's attention.
     */
    public static void requestUserAttention(Runnable runnable) {

        // run runnable in separate thread
        new Thread(runnable).start();

        // request user's attention
        attention();
    }

    /**
     * Requests user's attention and
     * executes specified runnable in new thread
     */
    public static void requestUserAttention2(Runnable runnable) {

        // request user's attention
        attention();

        // run runnable in separate thread
        new Thread(runnable).start();
    }

    /**
     * The callable runs on the executor thread while the caller waits in get(). A callable failure
     * arrives wrapped twice, once in ExecutionException and again in RuntimeException.
     */
    public static <V> V requestUserAttention2(Callable<V> callable) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<V> f = executor.submit(callable);

        // request user's attention
        attention();

        try {
            return f.get();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * The callable runs on the caller's thread. Any exception it throws is rethrown wrapped in a
     * RuntimeException.
     */
    public static <V> V requestUserAttention(Callable<V> callable) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // The attention request fires three seconds after submission even if the
                    // callable has already returned, because shutdown does not cancel a task that
                    // was already submitted. If the sleep is interrupted, this is logged and
                    // activation follows at once.
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(MacOSApplication.class.getName()).log(Level.SEVERE, null, ex);
                }

                // request user's attention
                attention();

            }
        });

        try {
            return callable.call();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            // let the delayed attention task finish, then release the thread
            executor.shutdown();
        }
    }

    private static void attention() {

        try {

            // requests user's attention by bring
            // application into foreground
            String[] script = new String[]{"osascript",
                    "-e", String.format("tell application \"%s\" to activate", APP_NAME)};

            Process process = Runtime.getRuntime().exec(script);

            // Blocks the calling thread until osascript exits.
            process.waitFor();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
