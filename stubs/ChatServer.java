/*
 * Stand-in for the chat server that MainActivity posts to (https://chatbot.theb.ai/api/chat-process),
 * which cannot be reached here. It is not that server: it listens on 127.0.0.1:443 with the
 * self-signed key the build makes (target/chat.p12), reads the "prompt" of the JSON body and
 * streams an answer computed from it, one JSON object per line, each holding the answer so far.
 * Run alone with `java stubs/ChatServer.java` after a build; the start and the tests start it in
 * their own JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {

	private static final Pattern PROMPT = Pattern.compile("\"prompt\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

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
			Matcher prompt = PROMPT.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!"POST".equals(exchange.getRequestMethod()) || !prompt.find()) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			String question = unescape(prompt.group(1));
			String[] words = ("You asked: " + question + " (" + question.trim().split("\\s+").length + " words)").split(" ");
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < words.length; i++) {
					text.append(i == 0 ? "" : " ").append(words[i]);
					String chunk = "{\"role\":\"assistant\",\"text\":\"" + escape(text.toString()) + "\",\"detail\":{\"index\":" + i + "}}";
					out.write(((i == 0 ? "" : "\n") + chunk).getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		});
		server.start();
		return server;
	}

	private static String unescape(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				out.append(c);
				continue;
			}
			c = s.charAt(++i);
			switch (c) {
				case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
				case 'n': out.append('\n'); break;
				case 't': out.append('\t'); break;
				case 'r': out.append('\r'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String escape(String s) {
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
