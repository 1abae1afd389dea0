package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.bluetooth.BluetoothStateException;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.intel.bluetooth.BlueCoveImpl;

import monitor.StandInMonitor;

/** Runs the program's jobs against the stand-in monitor (stubs/) on BlueCove's emulated stack. */
class RunTest {

	private static final String FIRST = "Measurement [year=2026, month=12, day=14, hour=7, minute=45, second=10, "
			+ "systolic=135, diastolic=88, pulse=72]";
	private static final String SECOND = "Measurement [year=2026, month=12, day=14, hour=21, minute=2, second=33, "
			+ "systolic=121, diastolic=79, pulse=65]";
	private static final String THIRD = "Measurement [year=2026, month=12, day=15, hour=7, minute=50, second=2, "
			+ "systolic=142, diastolic=91, pulse=80]";

	@BeforeAll
	static void startEmulator() throws BluetoothStateException {
		LogManager.getContext(); // the program's logs go to the console, not to the printed measurements
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		// each stack reaches the emulator over RMI, as with the README's separate emulator (there on 8090)
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		System.setProperty("bluecove.emu.rmiRegistryPort", "8091");
		// The test thread's own stack gets no fixed address; the next line makes it the default
		// for threads that never choose a stack, such as those Run.main may start.
		emulatedStack(null);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	private static void emulatedStack(String address) {
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
		BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
	}

	private static FutureTask<Void> standIn(boolean listen) throws IOException {
		return standIn(new StandInMonitor("stubs/measurements.txt"), listen, 30000);
	}

	/** Starts the stand-in on its own thread and stack; the task ends when its session does. */
	private static FutureTask<Void> standIn(StandInMonitor monitor, boolean listen, long timeout) {
		// Wrapping the session in a FutureTask lets get() both wait for it and rethrow its
		// exception as an ExecutionException.
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			// the address named HEM-7081-IT in stubs/bluecove.emulator.properties
			emulatedStack("0B1000000042");
			try {
				if (listen) {
					monitor.listen();
				} else {
					monitor.transfer(timeout);
				}
			} finally {
				BlueCoveImpl.shutdownThreadBluetoothStack();
			}
			return null;
		});
		new Thread(task).start();
		return task;
	}

	/** The measurements that Run.main prints. */
	private static List<String> measurements(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every printed line reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			Run.main(args);
		} finally {
			// Restored even when Run.main throws, so later output goes to the console again.
			System.setOut(out);
		}
		return printed.toString().lines().filter(line -> line.startsWith("Measurement")).collect(Collectors.toList());
	}

	@Test
	void downloadPrintsTheFirstRecord() throws Exception {
		FutureTask<Void> monitor = standIn(false);
		assertEquals(List.of(FIRST), measurements("--download"));
		monitor.get(10, TimeUnit.SECONDS);

		StandInMonitor slowLink = new StandInMonitor("stubs/measurements.txt");
		slowLink.piecePause = 700; // longer than the program's wait before it reads a reply
		monitor = standIn(slowLink, false, 30000);
		assertEquals(List.of(FIRST), measurements("--download"));
		monitor.get(10, TimeUnit.SECONDS);

		// a monitor with no records answers the request for the first one with an error
		monitor = standIn(new StandInMonitor(Files.createTempFile("none", ".txt").toString()), false, 30000);
		// The empty file leaves no records, so GMD for index 0 gets a reply headed NO and nothing
		// is printed.
		assertEquals(List.of(), measurements("--download"));
		monitor.get(10, TimeUnit.SECONDS);
	}

	@Test
	void downloadWithNoMonitorStopsWaitingAfterItsTimeout() throws Exception {
		assertEquals(List.of(), measurements("--download"));
		// a monitor that sends later finds no program waiting
		FutureTask<Void> late = standIn(new StandInMonitor("stubs/measurements.txt"), false, 5000);
		assertThrows(ExecutionException.class, () -> late.get(20, TimeUnit.SECONDS));
	}

	@Test
	void downloadAllPrintsEveryRecord() throws Exception {
		FutureTask<Void> monitor = standIn(false);
		assertEquals(List.of(FIRST, SECOND, THIRD), measurements("--download", "--all"));
		monitor.get(10, TimeUnit.SECONDS);
	}

	@Test
	void connectReturnsWithoutMonitorAndEndsTheSessionWithOne() throws Exception {
		measurements("--connect");
		FutureTask<Void> monitor = standIn(true);
		measurements("--connect");
		monitor.get(10, TimeUnit.SECONDS);
	}

	@Test
	void serverAnswersTheMeasurementsAsJson() throws Exception {
		// Run.main must return here with the server still answering on port 8000, which the
		// requests below rely on.
		measurements("--server");
		HttpClient client = HttpClient.newHttpClient();
		for (String path : List.of("/BPM/download", "/BPM/download/all")) {
			FutureTask<Void> monitor = standIn(false);
			HttpResponse<String> response = client.send(HttpRequest.newBuilder(
					URI.create("http://localhost:8000" + path)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
			JsonArray records = JsonParser.parseString(response.body()).getAsJsonArray();
			assertEquals(path.endsWith("all") ? 3 : 1, records.size());
			assertEquals(135, records.get(0).getAsJsonObject().get("systolic").getAsInt());
			// The last record is THIRD (pulse 80) for /all and FIRST (pulse 72) for the single
			// download.
			assertEquals(path.endsWith("all") ? 80 : 72,
					records.get(records.size() - 1).getAsJsonObject().get("pulse").getAsInt());
			monitor.get(10, TimeUnit.SECONDS);
		}
	}

}
