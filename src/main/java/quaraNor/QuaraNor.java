/*
 * Talks to a Bluetooth serial device by sending fixed byte commands over one RFCOMM stream pair
 * held in instance fields. The streams come from one of two places: waitForConnection runs an
 * RFCOMM_Server thread that accepts an incoming connection, and connectToDevice finds the device
 * through DeviceScanner and opens an outgoing one. Once connected, each query method sends one
 * command through sendReceive and wraps its fixed-length reply. endTransmission sends a final
 * command and closes everything, so it must come last.
 */
package quaraNor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import quaraNor.dataObjects.Measurement;
import quaraNor.dataObjects.Profile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuaraNor {
    
    // Getting the logger associated with this class
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Command frames are written exactly as stored. Each query method pairs one of them with the
     * exact reply length it reads.
     */
    private static final byte[] 	CMD_VER 		= { (byte)0x56, (byte)0x45, (byte)0x52, (byte)0x30, (byte)0x30 };//Get the version of the BPM
    private static final byte[] 	CMD_GPD 		= { (byte)0x47, (byte)0x50, (byte)0x44, (byte)0x30, (byte)0x30 };//Retrieving profile of the BPM
    private static final byte[] 	CMD_GDN 		= { (byte)0x47, (byte)0x44, (byte)0x4E, (byte)0x30, (byte)0x30 };//Retrieving the number of data sets
    private static final byte[] 	CMD_RMD 		= { (byte)0x52, (byte)0x4D, (byte)0x44, (byte)0x30, (byte)0x30 };//Retrieving comment of the BPM
    private static final byte[] 	CMD_GCL 		= { (byte)0x47, (byte)0x43, (byte)0x4C, (byte)0x30, (byte)0x30 };//Retrieving IR Level of the BPM
    private static final byte[] 	CMD_GAT 		= { (byte)0x47, (byte)0x41, (byte)0x54, (byte)0x30, (byte)0x30 };//Retrieving Mental Stage
    private static final byte[] 	CMD_GMD_TPL 	= { (byte)0x47, (byte)0x4D, (byte)0x44, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };//Get record data
    private static final byte[] 	CMD_SCL_TPL 	= { (byte)0x53, (byte)0x43, (byte)0x4C, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };//Setting IR Level
    private static final byte[] 	CMD_SAT_TPL 	= { (byte)0x53, (byte)0x41, (byte)0x54, (byte)0x00, (byte)0x00, (byte)0x00 };//Setting Mental Stage
    private static final byte[] 	CMD_HLD 		= { (byte)0x48, (byte)0x4C, (byte)0x44, (byte)0xFF, (byte)0xFF };//Holds the current data
    private static final byte[] 	CMD_TOK 		= { (byte)0x54, (byte)0x4F, (byte)0x4B, (byte)0xFF, (byte)0xFF };//Command completed
    private static final byte[] 	CMD_ERR 		= { (byte)0x48, (byte)0x4C, (byte)0x44, (byte)0xFF, (byte)0xFF };
    
    /**
     * The friendly name matched during device inquiry, and the service id used both to search for
     * a service and to publish the RFCOMM server.
     */
    public static final String BPM_DEVICE	= "HEM-7081-IT";
    public static final String RFCOMM_SERVICE = "0003";
    
	private OutputStream outStream = null;
	private InputStream inStream = null;
	
	private StreamConnectionNotifier streamConnNotifier;
	private StreamConnection streamConnection;
	
	public QuaraNor() {}
	
	/**
	 * Only checks that both stream fields are set. It does not probe the link.
	 */
	public boolean isConnected() {
		if(inStream != null && outStream != null) return true;
		
		return false;
	}
	
	/**
	 * Blocks the caller for at most timeout milliseconds while the server thread accepts a client;
	 * for example, 30000 waits up to half a minute. The caller must check isConnected afterwards,
	 * because that thread sets the streams and clears them if it fails.
	 */
	public void waitForConnection(int timeout) {
		LOGGER.trace("Starting Thread for BT Server...");
		Thread t = new RFCOMM_Server();
        t.start();
        
        try {
			t.join(timeout);
			if(t.isAlive()) {
				LOGGER.warn("Server timout, aborting connection");
				t.interrupt();
				// closing the notifier ends the accept, which an interrupt alone does not
				try {
					if (streamConnNotifier != null) streamConnNotifier.close();
				} catch (IOException e) {
					LOGGER.trace("RFCOMM server was not started before timeout");
				}
			}
		} catch (InterruptedException e) {
			LOGGER.warn("Server Thread interrupted...");
		}
	}
	
	/**
	 * Opens an outgoing connection to the named device's service. On any failure both streams are
	 * nulled, so isConnected reports false.
	 */
	public boolean connectToDevice(String deviceName) {
		String connectionURL = DeviceScanner.getInstance().scanForConnectionURL(deviceName, RFCOMM_SERVICE);
		
		if (connectionURL == null) {
			LOGGER.error("No suitable device found");
			return false; 
		}
		
		try {
			streamConnection = (StreamConnection) Connector.open(connectionURL);
			outStream = streamConnection.openOutputStream();
			inStream = streamConnection.openInputStream();
		} catch (IOException e) {
			LOGGER.error("Failed to setup streamConnection");
			outStream = null;
			inStream = null;
			try {
				if (streamConnNotifier != null) {
					streamConnNotifier.close();
				}
			} catch (IOException ee) {
					LOGGER.trace("Connection was not yet opened before previous error");
			}
			streamConnNotifier = null;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes cmd, waits half a second, then reads exactly rcvSize bytes and blocks until all of
	 * them arrive. A stream that ends early, or any I/O error, returns null, and so does a reply
	 * that does not start with 'O','K'. A rcvSize of 2 or less skips reading and returns a buffer
	 * of NUL chars.
	 */
	private char[] sendReceive(byte[] cmd, int rcvSize) {

		char[] cbuf = new char[rcvSize];
		
		try {
			outStream.write(cmd);
		} catch (IOException e1) {
			LOGGER.error("Failed to write to device.");
			return null;
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(rcvSize > 2) {
			DataInputStream dataIn = new DataInputStream(inStream);
			byte[] bytes = new byte[rcvSize];
			
			try {
				dataIn.readFully(bytes, 0, rcvSize);
			} catch (IOException e) {
				LOGGER.error("Failed to read from device.");
				return null;
			}
			// ISO-8859-1 maps each byte to the char with the same unsigned value, so callers can
			// read raw numbers from the chars; for example, byte 0xC8 becomes char 200.
			new String(bytes, StandardCharsets.ISO_8859_1).getChars(0, rcvSize, cbuf, 0);
			
			LOGGER.trace(formatToString(cbuf));
			
			if(!(cbuf[0] == 'O' && cbuf[1] == 'K')) return null;
		}
		
		return cbuf;
	}
	
	/**
	 * Renders a reply for trace logs; for example, the chars 'O','K',0,5 give [O, K, 0, 5, ].
	 */
	private String formatToString(char[] cbuf) {
		String out = new String();
	
		out += "[";
		for(int i = 0; i<cbuf.length; i++) {
			if(Character.isAlphabetic(cbuf[i])) {
				out += cbuf[i] + ", ";
			} else {
				// non-alphabetic characters are shown by their numeric value
				out += (int)cbuf[i] + ", ";
			}
		}
		out += "]";
		
		return out;
	}
	
	public String getVersion() {
		
		char[] buf = sendReceive(CMD_VER, 15);
		
		if(buf == null) return null;
		
		// Returns the 8 chars at indexes 3 to 10 of the 15-char reply, since copyOfRange excludes
		// index 11.
		return String.copyValueOf(Arrays.copyOfRange(buf, 3, 11));
	}
	
	public Profile getProfileData() {
		
		char[] buf = sendReceive(CMD_GPD, 13);
		
		if(buf == null) return null;
		
		// The whole 13-char reply goes to Profile, including the leading OK.
		return new Profile(buf);
	}
	
	public int getMeasurementCount(boolean onlyNonTransferred) {
		
		char[] buf = sendReceive(CMD_GDN, 8);
		
		if(buf == null) return 0;
		
		// Each count is a single char, so it ranges from 0 to 255. The flag picks index 4,
		// otherwise index 6 is used; a reply whose buf[6] is 12 gives 12. A failed exchange yields
		// 0, so callers that loop over the count do nothing.
		if(onlyNonTransferred) return buf[4];
		
		return buf[6];
	}
	
	public Measurement getMeasurement(int id) {
		
		byte[] cmd = CMD_GMD_TPL;
		
		// The id is written into bytes 5 and 6, truncated to its low 8 bits, so 300 is sent as 44.
		cmd[5] = (byte) id;
		cmd[6] = (byte) id;
		
		
		char[] buf = sendReceive(cmd, 17);
		
		if(buf == null) return null;
		
		return new Measurement(buf);
	}
	
	/**
	 * Sends CMD_TOK without reading a reply, then closes the streams, the connection and any
	 * server notifier, in that order. A close failure is only logged. Needs an established
	 * connection.
	 */
	public void endTransmission() {
		sendReceive(CMD_TOK, 0);
		
		try {
			inStream.close();
			outStream.close();
			streamConnection.close();
			if (streamConnNotifier != null) streamConnNotifier.close();
		} catch (IOException e) {
			LOGGER.warn("Failed to close connection to device.");
		}
	}
	
	/**
	 * Runs on its own thread. It publishes an RFCOMM service, waits in acceptAndOpen for one
	 * client, and sets the shared streams and connection that the owning QuaraNor then uses.
	 */
	private class RFCOMM_Server extends Thread
	{
		@Override
		public void run() {
	        
	        final UUID uuid = new UUID(RFCOMM_SERVICE, false);
	        // The URL asks the local stack to host a server for that UUID under the service name
	        // RFCOMM.
	        final String connectionString = new StringBuilder()
	                .append("btspp://localhost:")
	                .append(uuid)
	                .append(";name=RFCOMM")
	                .toString();
	        try {
				
	            streamConnNotifier = (StreamConnectionNotifier) Connector.open(connectionString);

	            LOGGER.info("BT Server started. Waiting for clients to connect…");
	            streamConnection = streamConnNotifier.acceptAndOpen();
	            
	            outStream = streamConnection.openOutputStream();
	            inStream = streamConnection.openInputStream();
	            
	            DataInputStream dataIn = new DataInputStream(inStream);
	            byte[] bytes = new byte[5];
	            
	            // The first 5 bytes the client sends are read and dropped before any command
	            // exchange. A client that sends fewer keeps this thread blocked until a timeout
	            // closes the notifier.
	            dataIn.readFully(bytes, 0, 5);
	        
	        } catch (Exception e) {
	            // Any failure, including a notifier closed by a timeout, clears the streams so
	            // that isConnected returns false, then closes and drops the notifier.
	            LOGGER.warn("Exception while waiting for connection: " + e.getMessage());
	            outStream = null;
				inStream = null;
				try {
					if (streamConnNotifier != null) {
						streamConnNotifier.close();
					}
				} catch (IOException ee) {
						LOGGER.trace("RFCOMM server was not started before previous warning");
				}
				streamConnNotifier = null;
	        }
	        
	        LOGGER.trace("Shutting down thread");
			
		}
	}
}
