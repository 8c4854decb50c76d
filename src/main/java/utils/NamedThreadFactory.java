package utils;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Thread factory whose threads are named by the given prefix and a counter
 */
public class NamedThreadFactory extends CustomizableThreadFactory {

	private static final long serialVersionUID = 1L;

	public NamedThreadFactory(String threadNamePrefix) {
		super(threadNamePrefix);
	}
}
