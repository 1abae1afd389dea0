/*
 * Stand-in for the HEM-7081-IT blood-pressure monitor, which this machine does not have. It is no
 * rebuild of the device: it runs on BlueCove's emulated Bluetooth stack, under the address that
 * stubs/bluecove.emulator.properties names HEM-7081-IT, and answers the commands that
 * quaraNor.QuaraNor sends, with the measurements of a text file (one a line:
 * "2026-12-14 07:45:10 135 88 72", date, time, systolic, diastolic, pulse).
 *
 * java -Dbluecove.stack=emulator -Dbluecove.deviceAddress=0B1000000042 -cp "target/lib/*"
 *      stubs/monitor/StandInMonitor.java <measurements file> transfer|listen
 * transfer: connects to the program waiting in --download or --server, as the monitor's send button.
 * listen: offers a serial port service for --connect.
 */
package monitor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class StandInMonitor {

	static final String VERSION = "V1.0.081";
	static final String LOCATION = "031";
	static final char GUEST_SUPPORT = '1';
	static final char PERSON_NUMBER = '2';

	private final List<int[]> records = new ArrayList<int[]>();
	private final BitSet transferred = new BitSet();
	/** When above 0, each reply is sent in two pieces this many ms apart, as a slow link delivers it. */
	public long piecePause = 0;

	public static void main(String[] args) throws Exception {
		StandInMonitor monitor = new StandInMonitor(args[0]);
		if ("listen".equals(args[1])) {
			monitor.listen();
		} else {
			monitor.transfer(60000);
		}
		System.exit(0);
	}

	public StandInMonitor(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] fields = line.trim().split("[-: ]+");
			if (fields.length < 9) continue;
			int[] record = new int[9];
			for (int i = 0; i < 9; i++) record[i] = Integer.parseInt(fields[i]);
			records.add(record);
		}
	}

	/** Finds the program's RFCOMM server, retried until the timeout, and transfers the records. */
	public void transfer(long timeout) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		String url;
		while ((url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(0x0003),
				ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)) == null) {
			if (System.currentTimeMillis() > end) throw new IOException("No program is waiting for the monitor");
			Thread.sleep(500);
		}
		StreamConnection connection = (StreamConnection) Connector.open(url);
		OutputStream out = connection.openOutputStream();
		out.write(new byte[5]);
		out.flush();
		serve(connection, out);
	}

	/** Offers a serial port service and answers the first program that connects. */
	public void listen() throws IOException, InterruptedException {
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
				.open("btspp://localhost:" + new UUID(0x1101) + ";name=BPM");
		StreamConnection connection = notifier.acceptAndOpen();
		serve(connection, connection.openOutputStream());
		notifier.close();
	}

	/** Answers each command until TOK; a record it does not hold gets a reply headed NO. */
	private void serve(StreamConnection connection, OutputStream out) throws IOException, InterruptedException {
		DataInputStream in = connection.openDataInputStream();
		byte[] cmd = new byte[7];
		while (true) {
			in.readFully(cmd, 0, 3);
			String name = new String(cmd, 0, 3, "ISO-8859-1");
			in.readFully(cmd, 3, name.equals("GMD") ? 4 : 2);
			byte[] reply;
			if (name.equals("VER")) {
				reply = reply(15);
				System.arraycopy(VERSION.getBytes("ISO-8859-1"), 0, reply, 3, 8);
			} else if (name.equals("GPD")) {
				reply = reply(13);
				System.arraycopy(LOCATION.getBytes("ISO-8859-1"), 0, reply, 3, 3);
				reply[6] = (byte) GUEST_SUPPORT;
				reply[7] = (byte) PERSON_NUMBER;
			} else if (name.equals("GDN")) {
				reply = reply(8);
				reply[4] = (byte) (records.size() - transferred.cardinality());
				reply[6] = (byte) records.size();
			} else if (name.equals("GMD")) {
				int index = (cmd[4] & 0xFF) << 8 | (cmd[5] & 0xFF);
				reply = reply(17);
				if (index >= records.size()) {
					reply[0] = 'N';
					reply[1] = 'O';
				} else {
					int[] record = records.get(index);
					transferred.set(index);
					reply[3] = (byte) (record[0] - 2000);
					for (int i = 1; i < 6; i++) reply[3 + i] = (byte) record[i];
					for (int i = 6; i < 9; i++) reply[5 + i] = (byte) record[i];
				}
			} else { // TOK
				connection.close();
				return;
			}
			out.write(reply, 0, 2);
			out.flush();
			Thread.sleep(piecePause);
			out.write(reply, 2, reply.length - 2);
			out.flush();
		}
	}

	private static byte[] reply(int size) {
		byte[] reply = new byte[size];
		reply[0] = 'O';
		reply[1] = 'K';
		return reply;
	}
}
