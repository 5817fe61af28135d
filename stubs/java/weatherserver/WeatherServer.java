// Stand-in for the weather server, which can't be had here. It answers GET /forecast?key=KEY on
// a loopback port with the forecast of that location key from its data file (one line a key:
// KEY, a tab, the forecast as JSON), an error 404 for an unknown key, and the file's first
// forecast when no key is given (the server locating the caller).
// Start: java -cp target/classes weatherserver.WeatherServer [port [data file]]
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WeatherServer implements HttpHandler {
	public static final String DATA = "stubs/weatherserver/forecasts.txt";

	private final Map<String, String> forecasts = new LinkedHashMap<String, String>();
	private final HttpServer server;

	public WeatherServer(File data, int port) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			int tab = line.indexOf('\t');
			if (tab > 0) {
				forecasts.put(line.substring(0, tab), line.substring(tab + 1));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/forecast", this);
		server.start();
	}

	public String getAddress() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String key = query != null && query.startsWith("key=") ? query.substring(4)
				: forecasts.keySet().iterator().next();
		String body = forecasts.get(key);
		int status = 200;
		if (body == null) {
			status = 404;
			body = "unknown location key: " + key;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		WeatherServer server = new WeatherServer(new File(args.length > 1 ? args[1] : DATA),
				args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("weather server on " + server.getAddress());
	}
}
