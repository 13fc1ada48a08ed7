// Stand-in for the ad exchange server, an ad service that is not rebuilt here. It answers
// ExchangeDataService's request for a slot's ads with the JSON file that it is started with, read
// anew at each request, and prints each impression or click report that it receives.
// Usage: java stubs/AdServer.java <port, 0 for a free one> <ads.json>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AdServer {

	public static void main(String[] args) throws IOException {
		Path ads = Path.of(args[1]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/ads", exchange -> answer(exchange, Files.readAllBytes(ads)));
		server.createContext("/report", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
			}
			System.out.println(query.get("kind") + " ids=" + query.get("ids")
					+ (query.containsKey("index") ? " index=" + query.get("index") : ""));
			answer(exchange, "ok".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
