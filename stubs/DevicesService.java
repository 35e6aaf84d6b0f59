// Stand-in for the devices REST service: serves the readings of an account's hubs
// from a data file of accounts, hubs and readings.
// A utc of 0 or below counts back from now, in seconds.
// Run: java stubs/DevicesService.java DATA.xml PORT
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DevicesService {
	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	public static HttpServer start(File data, int port) throws Exception {
		Document accounts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bluconsolerest/1.0/resources/devices", exchange -> {
			try (OutputStream out = exchange.getResponseBody()) {
				byte[] body = answer(accounts, query(exchange.getRequestURI().getRawQuery()));
				exchange.sendResponseHeaders(body == null ? 401 : 200, body == null ? -1 : body.length);
				out.write(body == null ? new byte[0] : body);
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return query;
	}

	// the account's readings, or null when the login doesn't match
	static byte[] answer(Document accounts, Map<String, String> query) throws Exception {
		NodeList list = accounts.getElementsByTagName("account");
		for (int a = 0; a < list.getLength(); a++) {
			Element account = (Element) list.item(a);
			if (account.getAttribute("uname").equals(query.get("uname")) && account.getAttribute("upass").equals(query.get("upass"))) {
				Element devices = (Element) account.cloneNode(true);
				NodeList hubs = devices.getElementsByTagName("hub");
				for (int h = hubs.getLength() - 1; h >= 0; h--) {
					Element hub = (Element) hubs.item(h);
					if (!named(query.get("hubIds"), hub.getAttribute("id")) || !named(query.get("hubVrns"), hub.getAttribute("vrn"))) {
						devices.removeChild(hub);
					}
				}
				NodeList utc = devices.getElementsByTagName("utc");
				for (int u = 0; u < utc.getLength(); u++) {
					long seconds = Long.parseLong(utc.item(u).getTextContent());
					if (seconds <= 0) {
						utc.item(u).setTextContent(String.valueOf(System.currentTimeMillis() / 1000 + seconds));
					}
				}
				StringWriter xml = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(devices), new StreamResult(xml));
				return xml.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	// no list names every hub
	static boolean named(String list, String name) {
		return list == null || Arrays.asList(list.split(",")).contains(name);
	}
}
