/*
 * Runs named asynchronous work through a shared instance. A four-thread scheduled pool serves
 * delayed and repeating jobs, and a cached pool serves one-off submissions. Plain Runnables and
 * Callables are wrapped so the worker thread carries the given name while the job runs. External
 * processes registered here are held only weakly. A monitor job, started on the first
 * registration, destroys a registered process whose reference gets enqueued. A shutdown hook
 * destroys the registered processes still reachable and stops the scheduled pool.
 */
package utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Wrapper for asynchronous tasks, useful to avoid using raw threads
 *
 */
public class BackgroundTasks {

	private static Logger _log  = Logger.getLogger(BackgroundTasks.class);
    /**
     * Four core threads handle every schedule, scheduleWithFixedDelay and setAlarm call, so more
     * due jobs than that wait their turn.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, new NamedThreadFactory("BackgroundSchedule-"));
    /**
     * The cached pool adds threads as needed, which matters because the process monitor holds one
     * of its threads for as long as it loops.
     */
    private ExecutorService taskExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("BackgroundTask-"));
    private static BackgroundTasks instance = new BackgroundTasks();

    private ThreadRenamingRunnable runningProcessesKiller = null;
    /**
     * The garbage collector enqueues a reference here once its Process is no longer strongly
     * reachable, and the monitor blocks on this queue.
     */
    private ReferenceQueue<Process> runningProcesses = new ReferenceQueue<Process>();
    /**
     * Keeps the WeakReference objects themselves reachable so they can be enqueued, and lets the
     * shutdown hook walk them. Copy-on-write lets the hook iterate while the monitor removes
     * entries.
     */
    private List<Reference<? extends Process>> references = new CopyOnWriteArrayList<Reference<? extends Process>>();

    public static BackgroundTasks getInstance() {
        return instance;
    }

    /**
     * Each instance registers its own shutdown hook, although getInstance hands out one shared
     * instance.
     */
    public BackgroundTasks() {
        // Destroys the processes whose references still resolve and cancels the scheduled jobs.
        // Only the scheduled pool is shut down here.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                for (Reference<? extends Process> reference: references) {
                    Process process = reference.get();
                    if (process != null) {
                        process.destroy();
                    }
                }
                executor.shutdownNow();
            }
        });
    }

    public ScheduledFuture<?> schedule(ThreadRenamingRunnable command, long delay, TimeUnit unit) {
        return executor.schedule(command, delay, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(ThreadRenamingRunnable command, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    public Future<?> submit(ThreadRenamingRunnable task) {
        return taskExecutor.submit(task);
    }

    public ScheduledFuture<?> schedule(String name, Runnable command, long delay, TimeUnit unit) {
        return executor.schedule(new DelegatingRenamingRunnable(name, command), delay, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(String name, Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(new DelegatingRenamingRunnable(name, command), initialDelay, delay, unit);
    }

    public Future<?> submit(String name, Runnable command) {
        return taskExecutor.submit(new DelegatingRenamingRunnable(name, command));
    }

    public <T> Future<T> submit(String name, Callable<T> command) {
        return taskExecutor.submit(new DelegatingRenamingCallable<T>(command, name));
    }

    /**
     * Starts the monitor even when process is null, and a null process is otherwise ignored.
     */
    public void registerRunningProcess(Process process) {
        ensureKillerRuns();
        if (process != null) {
            WeakReference<Process> ref = new WeakReference<Process>(process, runningProcesses);
            references.add(ref);
        }
    }

    /**
     * Checks again under the class lock before creating, so the monitor is submitted once per
     * instance even when two threads pass the first check together.
     */
    private void ensureKillerRuns() {
        if (runningProcessesKiller == null) {
            synchronized (BackgroundTasks.class) {
                if (runningProcessesKiller == null) {
                    runningProcessesKiller = new ProcessesKiller();
                    taskExecutor.submit(runningProcessesKiller);
                }
            }
        }
    }

    private static class DelegatingRenamingRunnable extends ThreadRenamingRunnable {

        private final Runnable delegate;

        protected DelegatingRenamingRunnable(String name, Runnable delegate) {
            super(name);
            this.delegate = delegate;
        }

        @Override
        protected void innerRun() {
            delegate.run();
        }

    }

    /**
     * Callable counterpart of DelegatingRenamingRunnable: it sets the thread name for the call and
     * restores the old name in finally, even when the delegate throws.
     */
    private static class DelegatingRenamingCallable<T> implements Callable<T> {

        private final Callable<T> delegate;
        private final String name;

        private DelegatingRenamingCallable(Callable<T> delegate, String name) {
            this.delegate = delegate;
            this.name = name;
        }

		@Override
		public T call() throws Exception {
        	String previousName = Thread.currentThread().getName();
            Thread.currentThread().setName(name);
            try {
            	return delegate.call();
            } finally {
            	Thread.currentThread().setName(previousName);
            }

		}

    }

    /**
     * Arms a watchdog that interrupts the calling thread after millis milliseconds. Cancelling the
     * returned Future before then stops the interrupt.
     */
    public Future<?> setAlarm(long millis) {
    	final Thread thread = Thread.currentThread();
    	return schedule("Watchdog for " + thread, new Runnable() {

    		@Override
    		public void run() {
    			_log.warn("Interrupting " + thread);
    			thread.interrupt();
    		}
		}, millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Loops on a task-pool thread. It takes each enqueued reference, drops it from the list, and
     * destroys its process if the referent can still be obtained. An interrupt ends the loop.
     */
    private class ProcessesKiller extends ThreadRenamingRunnable {

        public ProcessesKiller() {
            super("Running Processes Monitor");
        }

        @Override
        protected void innerRun() {
            while (true) {
                try {
                    // Blocks until the collector enqueues a reference.
                    Reference<? extends Process> reference = runningProcesses.remove();
                    references.remove(reference);
                    Process process = reference.get();
                    // Clearing drops the referent, so the reference holds nothing more.
                    reference.clear();
                    if (process != null) {
                        _log.warn("Will kill orphan process");
                        process.destroy();
                    }
                } catch (InterruptedException e) {
                    break; // Bye!
                }
            }
        }

    }


}
