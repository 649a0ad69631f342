/*
 * Stand-in for the chat server, which is not part of this project. It only relays what the
 * client sends (read off ChatClient.packProcess and its sendPackets calls) and sends what is
 * typed on its standard input; it keeps no accounts, rules or player data of its own.
 *
 * Start: java -cp target/classes server.ChatServer alice bob   (names the connections in turn)
 * Input: one line a packet, "name HEAD body", e.g. "alice GAME bobℓalice".
 * Port: 2010 on 127.0.0.1, or -Dchat.port=N.
 */
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {
	private static final Charset EUC_KR = Charset.forName("EUC-KR");
	private static final PrintStream log = new PrintStream(System.out, true, StandardCharsets.UTF_8);
	private static final Map<String, OutputStream> users = new LinkedHashMap<String, OutputStream>();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.getInteger("chat.port", 2010), 50, InetAddress.getLoopbackAddress());
		Thread console = new Thread(ChatServer::readConsole);
		console.setDaemon(true);
		console.start();
		log.println("listening on " + server.getLocalSocketAddress());
		for (int n = 0; ; n++) {
			final Socket socket = server.accept();
			final String name = n < args.length ? args[n] : "user" + (n + 1);
			new Thread(() -> serve(name, socket)).start();
		}
	}

	private static void readConsole() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				String[] p = line.split(" ", 3);
				if (p.length >= 2) {
					send(p[0], p[1], p.length > 2 ? p[2] : "");
				}
			}
		} catch (IOException e) {
			log.println(e);
		}
	}

	private static void serve(String name, Socket socket) {
		boolean joined = false;
		try (Socket s = socket) {
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] headBytes = new byte[8];
			while (true) {
				in.readFully(headBytes);
				String head = new String(headBytes, EUC_KR);
				byte[] bodyBytes = new byte[Integer.parseInt(head.substring(4, 8))];
				in.readFully(bodyBytes);
				String body = new String(bodyBytes, EUC_KR);
				head = head.substring(0, 4);
				log.println(name + " > " + head + " " + body);
				String[] p = body.split("ℓ", -1);
				if (head.equals("VERS")) {
					write(name, out, "OK00", "");
				} else if (head.equals("CONN")) {
					for (String user : join(name, out)) {
						write(name, out, "ADDU", user);
						if (!user.equals(name)) {
							send(user, "USER", name);
						}
					}
					joined = true;
				} else if (head.equals("CHAT")) {
					for (String user : names()) {
						send(user, "CHAT", name + "ℓ" + body);
					}
				} else if (head.equals("GAOK")) {
					send(p[1], "GAOK", body);
				} else if (head.equals("STON")) {
					send(p[0], "STON", body.substring(p[0].length() + 1));
				} else if (head.equals("GACH")) {
					send(p[1], "GACH", p[0] + "ℓ" + p[2]);
				}
			}
		} catch (IOException | RuntimeException e) {
			log.println(name + " closed: " + e);
		}
		if (joined) {
			synchronized (users) {
				users.remove(name);
			}
			for (String user : names()) {
				send(user, "DELU", name);
			}
		}
	}

	private static List<String> join(String name, OutputStream out) {
		synchronized (users) {
			users.put(name, out);
			return new ArrayList<String>(users.keySet());
		}
	}

	private static List<String> names() {
		synchronized (users) {
			return new ArrayList<String>(users.keySet());
		}
	}

	private static void send(String name, String head, String body) {
		OutputStream out;
		synchronized (users) {
			out = users.get(name);
		}
		if (out == null) {
			log.println("no user " + name + ": " + head + " " + body);
			return;
		}
		write(name, out, head, body);
	}

	/** One packet in one write: 4-letter head, body length in EUC-KR bytes as 4 digits, body. */
	private static void write(String name, OutputStream out, String head, String body) {
		byte[] bodyBytes = body.getBytes(EUC_KR);
		byte[] packet = (head + String.format("%04d", bodyBytes.length) + body).getBytes(EUC_KR);
		synchronized (out) {
			try {
				out.write(packet);
				out.flush();
				log.println(name + " < " + head + " " + body);
			} catch (IOException e) {
				log.println(name + " < " + head + " failed: " + e);
			}
		}
	}
}
