package daemon.android;

import java.util.Iterator;

/**
 * A generic parser for the Android Debug Bridge Protocol.
 * 
 * It uses the Template Method to define the skeleton of parsing algorithm for 
 * the Android Debug Bridge protocol: one policy factory per request type,
 * implemented by subclasses.
 */
public abstract class ADBProtocolParser<M, S, R> {
	
	
	abstract protected ADBPolicy<M, S, R> newVersionPolicy();
	abstract protected ADBPolicy<M, S, R> newDevicesPolicy();
	abstract protected ADBPolicy<M, S, R> newDevicesLPolicy();
	abstract protected ADBPolicy<M, S, R> newTrackDevicesPolicy();
	abstract protected ADBPolicy<M, S, R> newKillServerPolicy();
	abstract protected ADBPolicy<M, S, R> newTransportToDevicePolicy(); 
	abstract protected ADBPolicy<M, S, R> newTransportToEmulatorPolicy();
	abstract protected ADBPolicy<M, S, R> newTransportToSerialPolicy();
	abstract protected ADBPolicy<M, S, R> newTransportToAnyPolicy();
	
	abstract protected ADBPolicy<M, S, R> newForwardListPolicy();
	abstract protected ADBPolicy<M, S, R> newForwardRemoveAllPolicy();
	abstract protected ADBPolicy<M, S, R> newForwardAddPolicy();
	abstract protected ADBPolicy<M, S, R> newForwardAddNoRebindPolicy();
	abstract protected ADBPolicy<M, S, R> newForwardRemovePolicy();
	
	abstract protected ADBPolicy<M, S, R> newGetSerialnoPolicy();
	abstract protected ADBPolicy<M, S, R> newGetStatePolicy();
	abstract protected ADBPolicy<M, S, R> newGetDevPathPolicy();
	abstract protected ADBPolicy<M, S, R> newWaitForDeviceToAnyPolicy();
	abstract protected ADBPolicy<M, S, R> newWaitForDeviceToEmulatorPolicy();
	abstract protected ADBPolicy<M, S, R> newWaitForDeviceToDevicePolicy();
	abstract protected ADBPolicy<M, S, R> newWaitForDeviceToSerialPolicy();
	
	abstract protected ADBPolicy<M, S, R> newEmulatorLaunchedPolicy();
	
	abstract protected ADBPolicy<M, S, R> newCheckFeaturePolicy();
	abstract protected ADBPolicy<M, S, R> newFeaturesPolicy();
	
	abstract protected ADBPolicy<M, S, R> newConnectPolicy();
	abstract protected ADBPolicy<M, S, R> newDisconnectPolicy();
	
	abstract protected ADBPolicy<M, S, R> newDefaultPolicy();
		


	public abstract ADBPolicy<M, S, R> parse(M rawMessage);
	
	/** 
	 * A request policy that dispatches on the request target:
	 * 1. device 
	 * 2. emulator
	 * 3. serial
	 * 4. any device
	 * Returns null when no target matches.
	 */
	protected abstract class ADBRequestPolicy implements  ADBPolicy<M, S, R> {
		/**to device ? */
		protected abstract boolean isToDevice(M rawMessage);
		/**to emulator ? */
		protected abstract boolean isToEmulator(M rawMessage);
		/**to serial ? */
		protected abstract boolean isToSerial(M rawMessage);
		/**to any device ? */
		protected abstract boolean isToAny(M rawMessage);

		/** operation on device */
		protected abstract Iterator<R> toDevice(M rawMessage, S state);
		/** operation on emulator */
		protected abstract Iterator<R> toEmulator(M rawMessage, S state) ;
		/** operation on serial */
		protected abstract Iterator<R> toSerial(M rawMessage, S state) ;
		/** operation on any device */
		protected abstract Iterator<R> toAny(M rawMessage, S state);
		
		@Override
		public final Iterator<R> execute(M rawMessage, S state) {
			if (isToDevice(rawMessage))
				return toDevice(rawMessage, state);
			if (isToEmulator(rawMessage))
				return toEmulator(rawMessage, state);
			if (isToSerial(rawMessage))
				return toSerial(rawMessage, state);
			if (isToAny(rawMessage))
				return toAny(rawMessage, state);
			return null;
		}
	}

	
	/**
	 * An operation policy.
	 * 
	 * Input:
	 * 1. rawMessage - the raw data sent over the wire
	 * 2. internal state of the ADB proxy <br>
	 * Output: the results to process.
	 */
	protected static interface ADBPolicy<M, S, R> {
		public Iterator<R> execute(M rawMessage, S state);
	}

	

}
