/*
 * Ties together the two pipes of one client connection and the state they share. The inspect pipe
 * copies client-to-remote traffic and sets the state from each request's MessageType. The filtered
 * pipe carries remote replies back and reads the state to decide when to stop or fall back to
 * plain copying.
 */
package daemon.ios.forwarder;

import daemon.ios.common.ForwardingServer;

import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;

public class RIDSession {

	private final InstpectPipeRunnable forward;
	private final FilteredPipeRunnable backward;
	private volatile SessionState state;
	private final RIDLocalThreadForwarder forwarder;

	public RIDSession(ForwardingServer ridLocalThreadForwarder,
										Socket s, Socket remoteSocket) throws SocketException {
		this.forward = new InstpectPipeRunnable(ridLocalThreadForwarder, s,
				remoteSocket);
		this.backward = new FilteredPipeRunnable(ridLocalThreadForwarder,
				remoteSocket, s);
		this.forward.setSession(this);
		this.backward.setSession(this);
		this.forwarder = (RIDLocalThreadForwarder) ridLocalThreadForwarder;
	}

	/**
	 * Both pipes are queued on the same executor, so each one needs its own pool thread.
	 */
	public void execute(ExecutorService executor) {
		executor.execute(this.forward);
		executor.execute(this.backward);
	}

	/**
	 * Filtering stays on unless the session is a Connect or an unknown command.
	 */
	public boolean getShouldFilter() {
		// A null state, before any request has been read, counts as filtering.
		return state != SessionState.Connect && state != SessionState.Else;
	}

	public SessionState getState() {
		return state;
	}

	public void setState(SessionState state) {
		this.state = state;
		// Entering Listen registers the session with the forwarder; it is removed when a pipe
		// closes its sockets.
		if (state == SessionState.Listen) {
			forwarder.addListenSession(this);
		}

	}
}
