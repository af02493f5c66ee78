/*
 * Stand-in for the library's API server, which can't be had here: a small HTTPS server on this
 * machine (127.0.0.1, a free port) answering /beacons and /detect for the apps in a JSON data file
 * (stubs/apps.json), with the detections it accepts kept in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class ApiServer {
	private static final char[] PASSWORD = "stubpass".toCharArray();
	private final JSONObject data;
	private final SecretKeySpec key;
	private final HttpsServer server;
	/** The detections accepted, each with its "date". */
	public final List<JSONObject> detections = new ArrayList<>();
	/** The last form field r as it came. */
	public String lastRequest;

	public ApiServer(String dataFile) throws Exception {
		data = new JSONObject(Files.readString(new File(dataFile).toPath()));
		key = new SecretKeySpec(Base64.getDecoder().decode(data.getString("key")), "AES");
		File store = File.createTempFile("stub", ".p12");
		store.delete();
		store.deleteOnExit();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
				"-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).start().waitFor();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::handle);
		server.start();
		// this JVM's HTTPS connections trust the server
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
	}

	public String url() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) {
		try {
			String r = "";
			for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				if (field.startsWith("r=")) {
					r = URLDecoder.decode(field.substring(2), "UTF-8");
				}
			}
			lastRequest = r;
			boolean plain = r.startsWith("{");
			String answer = answer(exchange.getRequestURI().getPath(), new JSONObject(plain ? r : crypt(Cipher.DECRYPT_MODE, r))).toString();
			byte[] out = (plain ? answer : crypt(Cipher.ENCRYPT_MODE, answer)).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private synchronized JSONObject answer(String path, JSONObject request) throws Exception {
		String token = request.optString("token");
		JSONObject app = data.getJSONObject("apps").optJSONObject(token);
		if (app == null) {
			return new JSONObject().put("error", 1).put("message", "Unknown token");
		}
		if (path.equals("/beacons")) {
			return new JSONObject().put("key", data.getString("key")).put("beacons", app.getJSONArray("beacons"));
		}
		String today = LocalDate.now().toString();
		int count = 0;
		for (JSONObject detection : detections) {
			if (token.equals(detection.getString("token")) && today.equals(detection.getString("date"))) {
				count++;
			}
		}
		if (count >= app.getInt("daily_limit")) {
			return new JSONObject().put("error", 2).put("message", "App reached its daily limit");
		}
		detections.add(request.put("date", today));
		return new JSONObject();
	}

	/** AES/CBC/PKCS5Padding, a random 16-byte IV before the cipher text, all in Base64. */
	private String crypt(int mode, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (mode == Cipher.DECRYPT_MODE) {
			byte[] in = Base64.getDecoder().decode(text);
			cipher.init(mode, key, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		}
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		cipher.init(mode, key, new IvParameterSpec(iv));
		byte[] out = cipher.doFinal(text.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + out.length).put(iv).put(out).array());
	}
}
