// Stand-in for the shop's push server (push.example:6780), which cannot be had here.
// It speaks the app's wire format: 255-byte zero-padded packets with text at fixed offsets.
// Run: java stubs/push/PushServer.java [port], then type "order UID URL" or "msg UID TEXT".
package push;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushServer extends Thread {
	private final ServerSocket server;
	private final Map<String, Socket> clients = new ConcurrentHashMap<>();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	public PushServer(int port) throws IOException {
		server = new ServerSocket(port);
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 6780);
		server.start();
		System.out.println("push server listening on " + server.server.getLocalPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] cmd = line.trim().split(" ", 3);
			if (cmd.length == 3 && (cmd[0].equals("order") || cmd[0].equals("msg"))) {
				server.send(cmd[1], cmd[0].equals("order") ? "0020" : "0021", cmd[2]);
			} else {
				System.out.println("usage: order UID URL | msg UID TEXT");
			}
		}
		server.join();
	}

	/** Writes text as UTF-8 into the packet at offset; returns the packet. */
	public static byte[] put(byte[] packet, int offset, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, packet, offset, bytes.length);
		return packet;
	}

	private static String field(byte[] packet, int offset, int length) {
		return new String(packet, offset, length, StandardCharsets.UTF_8).trim();
	}

	/** Sends an order ("0020") or message ("0021") packet with its text at 64 to the uid's connection. */
	public void send(String uid, String head, String text) throws IOException {
		Socket client = clients.get(uid);
		if (client == null) {
			log("no connection for " + uid);
			return;
		}
		client.getOutputStream().write(put(put(new byte[255], 0, head), 64, text));
		log("sent " + head + " to " + uid);
	}

	/** The next event the server logged ("login UID USER", "heartbeat UID", "closed UID", ...), or null after 10 s. */
	public String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	public void close() throws IOException {
		server.close();
		for (Socket client : clients.values()) {
			client.close();
		}
	}

	private void log(String event) {
		System.out.println(event);
		events.add(event);
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		String uid = null;
		byte[] packet = new byte[255];
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				in.readFully(packet);
				String head = field(packet, 0, 4);
				if (head.equals("0010") && field(packet, 4, 4).equals("0010")) {
					uid = field(packet, 8, 60);
					Socket older = clients.put(uid, client);
					log("login " + uid + " " + field(packet, 68, 187));
					if (older != null && older != client) {
						older.getOutputStream().write(put(put(new byte[255], 0, "0010"), 4, "20"));
						log("kicked older " + uid);
					}
				} else if (head.equals("0030")) {
					log("heartbeat " + uid);
				} else {
					log("unknown packet " + head);
				}
			}
		} catch (IOException e) {
			if (uid != null) {
				clients.remove(uid, client);
			}
			log("closed " + uid);
		}
	}
}
