/*
 * Stand-in for the chat server that MainActivity posts to (https://chatbot.theb.ai/api/chat-process),
 * which cannot be reached here. It is not that server: it listens on 127.0.0.1:443 with the
 * self-signed key the build makes (target/chat.p12), reads the "prompt" of the JSON body and
 * streams an answer computed from it, one JSON object per line, each holding the answer so far.
 * Run alone as the README says; the start and the tests start it in their own JVM.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("chat server stand-in on https://127.0.0.1:443/api/chat-process");
	}

	public static HttpsServer start() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/chat.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/api/chat-process", exchange -> {
			String question = (String) new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class).get("prompt");
			String[] words = ("You asked: " + question + " (" + question.trim().split("\\s+").length + " words)").split(" ");
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < words.length; i++) {
					text.append(i == 0 ? "" : " ").append(words[i]);
					Map<String, Object> chunk = new LinkedHashMap<>();
					chunk.put("role", "assistant");
					chunk.put("text", text.toString());
					chunk.put("detail", Map.of("index", i));
					out.write(((i == 0 ? "" : "\n") + new Gson().toJson(chunk)).getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		});
		server.start();
		return server;
	}
}
