package daemon.android;

interface IADBState {
	/**
	 * returns an iterator over all the devices in the state
	 * 
	 * @return
	 */
	Iterable<ARDevice> getDevices();

	ARDevice getOneDevice();

	/**
	 * returns the device that matches the identifier, null is not found
	 * 
	 * @param identifier
	 *            the device serial number or qualifier
	 * @return the device or null if device-not-found
	 */
	ARDevice getDevice(String identifier);

	int getDevicesCount();

	/**
	 * returns true if device matching the identifier is online, false if not
	 * exists or offline
	 * 
	 * @param identifier
	 * @return
	 */
	boolean isDeviceOnline(String identifier);

	/**
	 * return the number of devices with online-status set
	 * 
	 * @return number of online devices
	 */
	int getOnlineDevicesCount();

	/**
	 * registers a listener for state changes
	 * 
	 * @param listener
	 */
	void addListener(ADBStateChange listener);

	/**
	 * removes the listener, if it was listening
	 * 
	 * @param listener
	 */
	void removeListener(ADBStateChange listener);

	Iterable<DoubleForwarder> getDoubleForwarders();

	DoubleForwarder findDoubleForwarder(DoubleForwarder.EndPoint local);

	DoubleForwarder findDoubleForwarder(ARDevice device,DoubleForwarder.EndPoint local);

	void addDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local,
			DoubleForwarder.EndPoint remote);

	void removeDoubleForwarder(DoubleForwarder forwarder);

	void removeAllDoubleForwarders();
}
