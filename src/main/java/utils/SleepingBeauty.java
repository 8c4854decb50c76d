/*
 * Sleeps and turns interruption into a RuntimeException. An already-interrupted thread fails
 * immediately without sleeping.
 */
package utils;

/* Sleep wrapper 
 * will throw runtime exception if sleep interrupted
 */
public class SleepingBeauty {
	private SleepingBeauty() {
	}

	public static void sleep(long millis) {
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException("Thread was interrupted", new InterruptedException());
		}

		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so a later sleep on this thread also fails at once.
			Thread.currentThread().interrupt();
			throw new RuntimeException("Thread was interrupted", new InterruptedException());
		}

	}
}
