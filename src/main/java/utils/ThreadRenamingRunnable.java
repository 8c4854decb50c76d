package utils;

/**
 * A little wrapper for {@link Runnable}s, in order to give a thread a meaningful name
 */

public abstract class ThreadRenamingRunnable implements Runnable {

	private final String name;

	protected ThreadRenamingRunnable(String name) {
		this.name = name;
	}

	public final void run() {
		String name = Thread.currentThread().getName();
		Thread.currentThread().setName(this.name);
		try {
			innerRun();
		} finally {
			Thread.currentThread().setName(name);
		}
	}

	protected abstract void innerRun();

}
