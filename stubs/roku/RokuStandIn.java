/*
 * A stand-in for the Roku player, which is a device and is not rebuilt here. It answers what the
 * app sends to a player, on one loopback address (127.0.0.2 unless -Droku.address says otherwise):
 * SSDP searches for roku:ecp on UDP 1900, the HTTP commands and queries on TCP 8060, and the
 * telnet lines on TCP 8080. It prints every request it receives and keeps them in `requests`.
 *
 * Run: java stubs/roku/RokuStandIn.java SERIAL [ID=NAME ...]
 * e.g. java stubs/roku/RokuStandIn.java SN0001 12=Netflix 13=Hulu
 */
package roku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class RokuStandIn {

	public final String address;
	public final String serial;
	private final Map<String, String> channels = new LinkedHashMap<String, String>();

	/** Every request received, in order: "POST /keypress/Home", "GET /query/apps", "SSDP M-SEARCH", "TELNET press home". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private DatagramSocket ssdp;
	private HttpServer http;
	private ServerSocket telnet;

	/** Each channel is given as ID=NAME. */
	public RokuStandIn(String address, String serial, String... channelArgs) {
		this.address = address;
		this.serial = serial;
		for (String c : channelArgs) {
			String[] parts = c.split("=", 2);
			channels.put(parts[0], parts[1]);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/roku/RokuStandIn.java SERIAL [ID=NAME ...]");
			System.exit(2);
		}
		String address = System.getProperty("roku.address", "127.0.0.2");
		String[] channelArgs = new String[args.length - 1];
		System.arraycopy(args, 1, channelArgs, 0, channelArgs.length);
		new RokuStandIn(address, args[0], channelArgs).start();
		System.out.println("Roku stand-in " + args[0] + " on " + address + " (SSDP 1900, HTTP 8060, telnet 8080)");
	}

	public RokuStandIn start() throws IOException {
		InetAddress ip = InetAddress.getByName(address);

		// The app binds port 1900 on every address with reuse, so this socket reuses it too
		ssdp = new DatagramSocket(null);
		ssdp.setReuseAddress(true);
		ssdp.bind(new InetSocketAddress(ip, 1900));
		daemon(new Runnable() {
			public void run() {
				AnswerSearches();
			}
		});

		http = HttpServer.create(new InetSocketAddress(ip, 8060), 0);
		http.createContext("/", this::Handle);
		http.start();

		telnet = new ServerSocket();
		telnet.setReuseAddress(true);
		telnet.bind(new InetSocketAddress(ip, 8080));
		daemon(new Runnable() {
			public void run() {
				AcceptTelnet();
			}
		});
		return this;
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
		try {
			telnet.close();
		} catch (IOException e) {
		}
	}

	/** Waits up to millis for a request to arrive; true when it has. */
	public boolean await(String request, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!requests.contains(request)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	private void log(String request) {
		requests.add(request);
		System.out.println("roku " + address + ": " + request);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void AnswerSearches() {
		byte[] buf = new byte[1024];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket pkt = new DatagramPacket(buf, buf.length);
				ssdp.receive(pkt);
				String msg = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.US_ASCII);
				if (!msg.startsWith("M-SEARCH") || !msg.contains("ST: roku:ecp")) {
					continue;
				}
				log("SSDP M-SEARCH");
				String reply = "HTTP/1.1 200 OK\r\n"
						+ "ST: roku:ecp\r\n"
						+ "Location: http://" + address + ":8060/\r\n"
						+ "USN: uuid:roku:ecp:" + serial + "\r\n"
						+ "\r\n";
				byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
				ssdp.send(new DatagramPacket(out, out.length, pkt.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void Handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		ex.getRequestBody().readAllBytes();
		log(method + " " + path);

		byte[] body = null;
		String type = null;
		int status = 404;
		// Key presses and launches get 200 with no body and change nothing, unlike a Roku player,
		// which acts on them.
		if (method.equals("POST") && path.matches("/(keypress|keydown|keyup|launch)/.+")) {
			status = 200;
		} else if (method.equals("GET") && path.equals("/query/apps")) {
			StringBuilder sb = new StringBuilder("<apps>");
			for (Map.Entry<String, String> c : channels.entrySet()) {
				sb.append("<app id=\"").append(c.getKey()).append("\">").append(c.getValue()).append("</app>");
			}
			body = sb.append("</apps>").toString().getBytes(StandardCharsets.UTF_8);
			type = "text/xml";
			status = 200;
		} else if (method.equals("GET") && path.startsWith("/query/icon/") && channels.containsKey(path.substring(12))) {
			body = Icon(path.substring(12));
			type = "image/png";
			status = 200;
		}
		// Any other request, such as /query/device-info, gets 404 here, although a Roku player
		// answers it.
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	/** A 32x32 PNG of one colour taken from the channel id. */
	private static byte[] Icon(String id) throws IOException {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.7f, 0.9f);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	private void AcceptTelnet() {
		while (!telnet.isClosed()) {
			try {
				final Socket s = telnet.accept();
				daemon(new Runnable() {
					public void run() {
						ReadLines(s);
					}
				});
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void ReadLines(Socket s) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() > 0) {
					log("TELNET " + line);
				}
			}
			s.close();
		} catch (IOException e) {
			// the app closed the connection
		}
	}
}
