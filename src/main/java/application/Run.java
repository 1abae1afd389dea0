package application;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quaraNor.QuaraNor;
import quaraNor.dataObjects.Measurement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Run {
	/** Debug logger */
	private static final Logger LOGGER = LogManager.getLogger();
	
	public static void main(String[] args) throws IOException {
		QuaraNor omronDevice = new QuaraNor();
		List<String> commands = Arrays.asList(args);
		
		if(commands.contains("--connect")) {
			/** run the cmdLine application. */
			connect(omronDevice);
		} else if(commands.contains("--download")) {
			boolean getAll = commands.contains("--all");
			
			List<Measurement> measurements = download(omronDevice, getAll);
			
			for(Measurement measurement : measurements) System.out.println(measurement.toString());
		} else if(commands.contains("--server")) {
			/** run as a server. */
			LOGGER.info("Initiating HTTP server");
			HttpServer server = HttpServer.create(new InetSocketAddress(8000), 1);
			server.createContext("/BPM/download", new BPMDownloadHandler());
			server.setExecutor(null); // creates a default executor
			server.start();
		} else {
			LOGGER.error("No valid commands...");
		}
	}

	private static List<Measurement> download(QuaraNor omronDevice, boolean getAll) {
		List<Measurement> measurements = new ArrayList<Measurement>();
		
		omronDevice.waitForConnection(30000);
		
		if(!omronDevice.isConnected()) return measurements; // empty measurement list
		
		LOGGER.info("version : " + omronDevice.getVersion());
		
		omronDevice.getProfileData();
		
		int measurementCount = omronDevice.getMeasurementCount(false);
		
		LOGGER.info("Total Measurements : " + measurementCount);
		
		if(!getAll) measurementCount = 1;
		
		for(int i = 0; i< measurementCount; i++) {
			Measurement measurement = omronDevice.getMeasurement(i);
			if(measurement != null) measurements.add(measurement);
		}
		
		omronDevice.endTransmission();
		
		return measurements;
	}

	private static void connect(QuaraNor omronDevice) {
		if(omronDevice.connectToDevice(QuaraNor.BPM_DEVICE)) omronDevice.endTransmission();
	}
	
	/**
	 * HTTP request handler used for the /BPM/download pathway
	 */
	static class BPMDownloadHandler implements HttpHandler {
		
		/**
		 * Handles HTTP requests for /BPM/download. In this case, the {@link Gson} library is used to generate
		 * a JSON message for transmission over the open connection. If a /all URI is sent, then it also prompts 
		 * the Omron BT to read all measurements instead of just one. Measurements are transmitted all at once, i.e., not piecewise.
		 */
		@Override
		public void handle(HttpExchange t) throws IOException {
            Gson gson = new Gson();
            
            List<String> tokens = Arrays.asList(t.getRequestURI().getPath().split("/"));
            
            boolean getAll = tokens.contains("all");
            
            QuaraNor omronDevice = new QuaraNor();
            List<Measurement> result = Run.download(omronDevice, getAll);

            OutputStream os = t.getResponseBody();
            Headers headers = t.getResponseHeaders();
            headers.add("Access-Control-Allow-Origin", "*");
            if(result.isEmpty()) {
                LOGGER.info("No data, sending HTTP/204");
            	t.sendResponseHeaders(204, -1);
            } else {
            	String response = gson.toJson(result);
            	LOGGER.info("Sending : " + response);
            	t.sendResponseHeaders(200, response.length());
            	os.write(response.getBytes());
            }
            
            t.close();
        }
	}
	
}
