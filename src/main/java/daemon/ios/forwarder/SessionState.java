/*
 * Session states named after message types; isStop is true for ListDevices, ReadPairRecord and
 * ReadBUID, and ends both pipe loops once seen.
 */
package daemon.ios.forwarder;

public enum SessionState {
	Connect {
		@Override
		public boolean isStop() {
			return false;
		}
	}, 
	ListDevices {
		@Override
		public boolean isStop() {
			return true;
		}
	}, 
	Listen {
		@Override
		public boolean isStop() {
			return false;
		}
	}, 
	ReadPairRecord {
		@Override
		public boolean isStop() {
			return true;
		}
	}, 
	ReadBUID {
		@Override
		public boolean isStop() {
			return true;
		}
	},
	Else {
		@Override
		public boolean isStop() {
			return false;
		}
	};
	private String name;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public abstract boolean isStop();
	/**
	 * Maps a MessageType by exact constant name, e.g. "Listen" to Listen and "Hello" to Else.
	 * Constants are shared, so every unknown type overwrites Else's name.
	 */
	public static SessionState getFromMessageType(String string) {
		SessionState state = Else;
		state.setName(string);
		try {
			state = SessionState.valueOf(string);
			state.setName(state.toString());
		} catch (IllegalArgumentException e ) {
			// SessionState remain else
		}
		return state;
	}
}
