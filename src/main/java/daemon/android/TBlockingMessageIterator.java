/*
 * Base for TFMessage iterators backed by an unbounded LinkedBlockingDeque. Subclasses feed
 * messages through put and define hasNext, often with isEmpty, while consumers take messages
 * through next.
 */
package daemon.android;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Queues up messages.
 * The message queue will block until timeout if polling for
 * messages when queue is empty.
 */
public abstract class TBlockingMessageIterator
		implements Iterator<TFMessage> {

	private Logger mLog = Logger.getLogger(TBlockingMessageIterator.class);
	private final BlockingQueue<TFMessage> bq;
	
	public TBlockingMessageIterator() {
		bq = new LinkedBlockingDeque<>();
	}

	/**
	 * True if the queue is not empty.
	 */
	@Override
	public abstract boolean hasNext();

	/**
	 * True if the queue is empty.
	 */
	protected final boolean isEmpty() {
		return bq.isEmpty();
	}

	/**
	 * Add msg to queue, used from subclass.
	 */
	protected final void put(TFMessage tm) {
		try {
			// With no capacity set, the deque never fills, so this only throws when the thread is
			// interrupted. In that case the message is logged and dropped.
			bq.put(tm);
		} catch(InterruptedException e) {
			mLog.error("Failed to add msg to queue", e);
		}
	}

	/**
	 * Get msg from queue.
	 */
	@Override
	public TFMessage next() {
		try {
			// Waits up to 1000 ms for a message and returns null on timeout or interruption, so
			// callers must check for null even after hasNext.
			return bq.poll(1000, TimeUnit.MILLISECONDS);
		} catch(InterruptedException e) {
			mLog.error("Failed to poll msg from queue", e);
			return null;
		}
	}
}
