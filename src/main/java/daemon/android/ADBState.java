/*
 * Keeps the devices known to ADB, keyed by the identifier given to addDevice, and the
 * DoubleForwarder tunnels open to them, and tells weakly held listeners when the device set or a
 * device status changes. addDevice creates and registers a device once per key and fires a change
 * event. removeDevice first stops and drops every tunnel whose device serial matches, then fires.
 * ARDevice gets this state in its constructor and calls fireOnChange when its status changes. Both
 * collections are concurrent, so lookups and stop loops can run while other threads add or remove
 * entries.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * represents a list of devices in ADB and fires events on changes
 * 
 */

public class ADBState implements IADBState {
    /**
     * ConcurrentHashMap, so getDevices returns a live view whose iterator is weakly consistent
     * rather than a copy.
     */
    private final Map<String, ARDevice> mDevices = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so every loop below walks a snapshot and a concurrent add or remove never
     * breaks it; duplicates are collapsed by DoubleForwarder.equals, which compares device, local
     * and remote end points.
     */
    private final Set<DoubleForwarder> mDoubleForwarders = new CopyOnWriteArraySet<>();
    
    /**
     * adds a device if it is not already in the state
     * @param identifier the device serial number
     * @param pur the remote-purpose of the device
     * @param service reference to the cloud-agent global-service (for allocations etc)
     * @return the device from the state
     */
    public synchronized ARDevice addDevice(String identifier, ARDevice.RemotePurpose pur, AgentManagementService service,
                                           String remoteAddress, int remotePort) {
        // The method is synchronized so this get-then-put is atomic: two callers with the same
        // identifier get the same instance and only one change event fires.
        ARDevice d = mDevices.get(identifier);
        if (d == null) {

            // Passing this lets the device call fireOnChange when its online status changes.
            d = new ARDevice(identifier, pur, service, this, remoteAddress, remotePort);
            mDevices.put(identifier, d);
            fireOnChange();
        }
        return d;
    }

    /**
     * remove the device from the state, also stops all the forwarders on that
     * device
     * 
     * @param identifier
     *            device serial-number
     * @return the removed device
     */
    public ARDevice removeDevice(String identifier) {
        // The map's atomic remove means that, of two concurrent calls for the same key, only one
        // gets the device; the other returns null without firing.
        ARDevice d = mDevices.remove(identifier);
        if (d == null) {
            return null;
        }
        // Tunnels are matched by the device's serial number, not by the map key.
        removeAllForwarders(d);
        fireOnChange();
        return d;
    }

    public void addForwarder(DoubleForwarder f) {
        mDoubleForwarders.add(f);
    }

    
    public void removeForwarder(DoubleForwarder f) {
        mDoubleForwarders.remove(f);
    }

    public void removeAllForwarders() {

        for (DoubleForwarder d : mDoubleForwarders) {
            d.stop();
        }
        mDoubleForwarders.clear();
    }
    
    /**
     * Compares end points by type and value; a null argument matches nothing, because
     * EndPoint.equals returns false for null.
     */
    public DoubleForwarder find(DoubleForwarder.EndPoint local) {
        for (DoubleForwarder df : mDoubleForwarders) {
            if (df.getLocalEndPoint().equals(local)) {
                return df;
            }
        }
        return null;
    }

    public void removeAllForwarders(ARDevice rd) {
        if (rd == null)
            return;
        String sn = rd.getSerialNumber();
        // Matches are collected first so the copy-on-write set is rewritten once, not once per
        // removed tunnel.
        Collection<DoubleForwarder> toRemove = new HashSet<DoubleForwarder>();
        for (DoubleForwarder curDF : mDoubleForwarders) {
            if (curDF.getDeviceSerial().equals(sn)) {
                curDF.stop();
                toRemove.add(curDF);
            }
        }
        mDoubleForwarders.removeAll(toRemove);
    }

    /**
     * returns an iterator over all the devices in the state
     * 
     * @return
     */
    @Override
	public Iterable<ARDevice> getDevices() {
        return mDevices.values();
    }

    @Override
    public ARDevice getOneDevice() {
        // ConcurrentHashMap iteration order is unspecified, so when several devices exist, which
        // one is returned is not defined.
        return mDevices == null || mDevices.isEmpty() ? null : mDevices.values().iterator().next();
    }

    @Override
	public int getDevicesCount() {
        return mDevices.size();
    }

    @Override
	public Iterable<DoubleForwarder> getDoubleForwarders() {
        return mDoubleForwarders;
    }

    @Override
    public DoubleForwarder findDoubleForwarder(DoubleForwarder.EndPoint local) {
        if (local == null)
            return null;
        for (DoubleForwarder f : mDoubleForwarders) {
            if (f.sameLocal(local))
                return f;
        }
        return null;
    }

    @Override
    public DoubleForwarder findDoubleForwarder(
            ARDevice device, DoubleForwarder.EndPoint local) {
        if (device == null || local == null)
            return null;
        for (DoubleForwarder f : mDoubleForwarders) {
            if (f.sameLocalWSerialNo(device.getSerialNumber(), local))
                return f;
        }
        return null;
    }

    @Override
    public void removeDoubleForwarder(DoubleForwarder forwarder) {
        if (forwarder == null)
            return;
        forwarder.stop();
        mDoubleForwarders.remove(forwarder);
    }

    @Override
    public void removeAllDoubleForwarders() {
        for (DoubleForwarder f : mDoubleForwarders) {
            f.stop();
        }
        mDoubleForwarders.clear();
    }

    @Override
    public ARDevice getDevice(String identifier) {
        if (identifier == null)
            return null;
        // An exact key match avoids the scan below, which can run adb getprop on each online
        // device to load qualifiers; offline devices match only by serial. Example:
        // "model:Pixel_7" matches a device whose ro.product.model reads "Pixel 7", since spaces
        // become underscores.
        ARDevice d = mDevices.get(identifier);
        if (d != null)
            return d;
        for (ARDevice curDevice : mDevices.values()) {
            if (curDevice.hasIdentifier(identifier)) {
                return curDevice;
            }
        }
        return null;
    }

    @Override
    public void addDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local,
            DoubleForwarder.EndPoint remote) {
        // start runs before the add, so if start throws, the tunnel is never registered.
        DoubleForwarder df = new DoubleForwarder(device, local, remote);
        df.start();
        mDoubleForwarders.add(df);
    }

    /**
     * @return true if this state has no devices
     */
    public boolean isEmpty() {
        return mDevices.size() == 0;
    }

    @Override
	public boolean isDeviceOnline(String identifier) {
        ARDevice d = getDevice(identifier);
        // An identifier that matches no device counts as not online.
        return d == null ? false : d.isOnline();
    }

    /**
     * Weak references keep registration from holding a listener alive; a collected listener is
     * skipped at fire time, but its reference stays in the list.
     */
    private List<WeakReference<ADBStateChange> > mListeners = new CopyOnWriteArrayList<WeakReference<ADBStateChange>>();
    /**
     * Package-private so ARDevice can call it. Listeners run on the caller's thread, including
     * inside the synchronized addDevice.
     */
    void fireOnChange() {
        for(WeakReference<ADBStateChange> s : mListeners) {
            ADBStateChange listener = s.get();
            if (listener != null)
                listener.onStateChange();
        }
    }
    @Override
    public void addListener(ADBStateChange listener) {
        mListeners.add(new WeakReference<ADBStateChange>(listener));
    }

    @Override
    public void removeListener(ADBStateChange listener) {
        for(WeakReference<ADBStateChange> r : mListeners) {
            // Uses an identity comparison and removes only the first match, so a listener added
            // twice stays registered once.
            if (r.get() == listener) {
                mListeners.remove(r);
                break;
            }
        }
    }

    @Override
    public int getOnlineDevicesCount() {
        int i = 0;
        // Counts by a live scan, so devices changing status during the loop may or may not be
        // counted.
        for (ARDevice d : mDevices.values()) {
            if (d.isOnline()) {
                i++;
            }
        }
        return i;
    }
}
