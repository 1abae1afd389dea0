/*
 * Finds a named remote Bluetooth device and a connection URL for one of its services, using the
 * JSR-82 discovery callbacks. scanForConnectionURL runs a general inquiry first, during which
 * deviceDiscovered keeps the device whose friendly name matches. It then runs a service search on
 * that device, during which servicesDiscovered records a URL. Between the two phases the calling
 * thread blocks in waitForLock, and the completion callbacks wake it through the shared lock and
 * completed flag. getInstance hands out one shared instance, created on first use.
 */
package quaraNor;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceScanner implements DiscoveryListener {
    
    // Getting the logger associated with this class
    private static final Logger LOGGER = LogManager.getLogger();

    private Object lock = new Object();
    /**
     * Only the completion callbacks set this, and waitForLock clears it, so a wait ends when an
     * inquiry or service search finishes and not on a bare notify.
     */
    private boolean completed = false;
    /**
     * Holds the last device whose friendly name matched, so a later match in the same inquiry
     * replaces an earlier one.
     */
    private RemoteDevice selectedDevice = null;
    private String selectedDeviceName = null;
    private String connectionURL =null;
    private static DeviceScanner instance = null;
    
    private DeviceScanner() {}
    
    public static DeviceScanner getInstance() {
		if(instance == null) {
			instance = new DeviceScanner();
		}
		return instance;
	}
    
    /**
     * Asks the remote device for its name again instead of using a cached one (true). If that
     * query throws, the device is printed and skipped.
     */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        try {
            if(btDevice.getFriendlyName(true).equals(selectedDeviceName)) {
                selectedDevice = btDevice;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
 
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        System.out.println("Discovered : " + transID);
        // Only the first service record is used. Its URL requires authentication and encryption
        // and does not require this side to be master.
        if( servRecord!=null && servRecord.length>0 ) {
            connectionURL=servRecord[0].getConnectionURL(
                ServiceRecord.AUTHENTICATE_ENCRYPT, false);
        }
        // This notify does not end waitForLock because completed stays false. The wait loop sleeps
        // again until serviceSearchCompleted sets the flag.
        synchronized(lock){
            lock.notify();
        }
    }
 
    public void serviceSearchCompleted(int transID, int respCode) {
        synchronized(lock){
            completed = true;
            lock.notify();
        }
    }
 
    public void inquiryCompleted(int discType) {
        synchronized(lock){
            completed = true;
            lock.notify();
        }
    }
 
    /**
     * Blocks until a completion callback has set completed, then resets it so the next phase waits
     * anew. An interrupt is printed, and the method returns as though the phase had ended.
     */
    private void waitForLock() {
        try {
            synchronized(lock){
                while(!completed) lock.wait();
                completed = false;
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
 
    /**
     * Synchronized, so only one scan at a time drives the shared instance and its callbacks.
     * Returns null on each failure path: no local adapter, a failed inquiry, no device with that
     * name, a failed search, or no matching service record.
     */
    public synchronized String scanForConnectionURL(String deviceName, String service) {
         
    	this.selectedDeviceName = deviceName;
    	
        // Retrieve the local Bluetooth device object
        LocalDevice localDevice = null;
 
        // Discovery Agent for finding remote devices and their services
        DiscoveryAgent agent;
         
            try {
                localDevice = LocalDevice.getLocalDevice();
            }
            catch (BluetoothStateException e) {
                LOGGER.error("No local device found.");
                return null;
            }
             
            agent = localDevice.getDiscoveryAgent();
             
            LOGGER.info("Starting device inquiry…");
            try {
                agent.startInquiry(DiscoveryAgent.GIAC, this);
            }
            catch (BluetoothStateException e) {
                LOGGER.error("Failed to do device inquiry.");
                return null;
            }
             
            waitForLock();
             
            LOGGER.info("Device Inquiry Completed. ");
             
            if(selectedDevice==null) {
                LOGGER.error("Device not found.");
                return null;
            }
             
            UUID[] uuidSet = new UUID[1];
            // The service id string is parsed as a short UUID (true), so a value such as "0003" is
            // accepted.
            uuidSet[0]=new UUID(service, true);
             
            LOGGER.info("Searching for service..."); 
             
            try {
                agent.searchServices(null, uuidSet, selectedDevice, this);
            }
            catch (BluetoothStateException e) {
            	LOGGER.error("Failed to do serice inquiry on " + selectedDevice.getBluetoothAddress());
            	return null;
            }
             
            waitForLock();
             
            if(connectionURL == null ) {
            	LOGGER.error("Device does not support given Service.");
            }
     
        return connectionURL;
    }
}
