/*
 * Stand-in for the taxi company's servers (accounts, trips, push id, SOAP dispatch service), which
 * can't be had here; state is in memory. stubs/hosts (-Djdk.net.hosts.file) maps the app's host names
 * to 127.0.0.1, where this serves every path on ports 80, 4820, 48861 and, over https, 443 (the
 * account base); its TLS key is the build's self-signed one, which the tests' JVM trusts (pom.xml).
 * Start: CompanyServer.start() (idempotent per JVM), or from the project folder after a build (as root):
 *   javac -d /tmp/srv stubs/server/stubserver/CompanyServer.java && java -cp /tmp/srv stubserver.CompanyServer
 * Fleet: -Dfleet.file (default stubs/fleet.txt), lines carNo|lat|lng.
 * JSON {"success","info","data"}: /account/register, /account/edituser, /account/SetGCMRegId (these
 * three over https only), /trips/book_now, /trips/estimate_trip. SOAP (SOAPAction header or XML body): nearCars,
 * findmytrip, CancelApkTrip. Dispatcher calls to move a trip (GET or POST):
 *   /dispatch/assign?guid=G    nearest free car to the pickup -> data "carNo|lat|lng"
 *   /dispatch/complete?guid=G  assigned trip done, car freed  -> data "COMP"
 *   /dispatch/void?guid=G      open trip voided, car freed    -> data "VOID"
 *   /dispatch/trip?guid=G      data = the trip as booked + "guid", "status" (NA ASSIGNED COMP VOID
 *                              CANCELLED), "car" (last assigned "carNo|lat|lng" or null)
 *   /dispatch/account?auth_token=T  data = email, name, password, phone_number, company_id, reg_id
 */
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.helpers.DefaultHandler;
import static java.nio.charset.StandardCharsets.*;

public final class CompanyServer implements HttpHandler {
	static final Object LOCK = new Object();
	static final Map<String, Map<String, Object>> accounts = new HashMap<>(), trips = new HashMap<>(); // by token, guid
	static final SecureRandom RND = new SecureRandom();
	static int seq;

	public static synchronized void start() {
		synchronized (System.getProperties()) { // one server per JVM, whatever the class loader
			if (System.getProperty("companyserver.running") != null) return;
			System.setProperty("companyserver.running", "true");
		}
		ExecutorService ex = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "company-server"); t.setDaemon(true); return t; });
		Thread boot = new Thread(() -> {
			for (int port : new int[] {80, 4820, 48861, 443}) try {
				InetSocketAddress at = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
				HttpServer s = port == 443 ? HttpsServer.create(at, 50) : HttpServer.create(at, 50);
				if (s instanceof HttpsServer) ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(tls()));
				s.createContext("/", new CompanyServer());
				s.setExecutor(ex);
				s.start();
			} catch (IOException | GeneralSecurityException e) {
				System.err.println("CompanyServer: port " + port + ": " + e + (e instanceof BindException ? ", assumed already served" : ""));
			}
		});
		boot.setDaemon(true); // the servers' threads inherit it, so they don't keep a test JVM alive
		boot.start();
		try { boot.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** The account base's TLS key: -Dtls.keystore (default target/stub-tls.p12, made by the build's keytool). */
	static SSLContext tls() throws IOException, GeneralSecurityException {
		char[] pw = "stand-in".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("tls.keystore", "target/stub-tls.p12"))) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pw);
		SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("CompanyServer on 127.0.0.1 ports 80, 4820, 48861, 443 (https)");
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = x.getRequestBody().read(b)) > 0; ) buf.write(b, 0, n);
			String body, path = x.getRequestURI().getPath().toLowerCase(Locale.ROOT).replaceAll("(.)/+$", "$1");
			try { body = UTF_8.newDecoder().decode(ByteBuffer.wrap(buf.toByteArray())).toString(); }
			catch (IOException e) { body = new String(buf.toByteArray(), ISO_8859_1); } // the app's StringEntity default
			if (!path.startsWith("/dispatch/") && (x.getRequestHeaders().containsKey("SOAPAction") || body.trim().startsWith("<"))) {
				soap(x, buf.toByteArray());
				return;
			}
			Map<String, String> q = new HashMap<>();
			if (x.getRequestURI().getRawQuery() != null) for (String kv : x.getRequestURI().getRawQuery().split("&")) {
				int e = kv.indexOf('=');
				q.put(dec(e < 0 ? kv : kv.substring(0, e)), dec(e < 0 ? "" : kv.substring(e + 1)));
			}
			Map<String, Object> r;
			String out;
			if (path.startsWith("/account/") && !(x instanceof HttpsExchange)) { // passwords and tokens go over https only
				send(x, 403, "application/json; charset=utf-8", json(res(false, "Account calls need https", null)));
				return;
			}
			synchronized (LOCK) { out = json((r = route(path, q, body)) == null ? res(false, "Not found: " + path, null) : r); }
			send(x, r == null ? 404 : 200, "application/json; charset=utf-8", out);
		} catch (Exception e) {
			send(x, 500, "application/json; charset=utf-8", json(res(false, "Server error: " + e, null)));
		} finally {
			x.close();
		}
	}

	static Map<String, Object> route(String path, Map<String, String> q, String body) throws IOException {
		Map<String, Object> in = new HashMap<>(), a, t = trips.get(q.get("guid"));
		if (!path.startsWith("/dispatch/") && !body.trim().isEmpty()) try {
			in = new Json(body).top();
		} catch (RuntimeException e) {
			return res(false, "Bad JSON body: " + e.getMessage(), null);
		}
		String token = blank(q.get("auth_token")) ? str(in.get("token")) : q.get("auth_token");
		a = token == null || path.equals("/account/register") ? null : accounts.get(token);
		if (path.matches("/dispatch/(assign|complete|void|trip)") && t == null) return res(false, "Trip not found", null);
		if (path.matches("/account/(edituser|setgcmregid)|/trips/book_now|/dispatch/account") && a == null) return res(false, "Invalid token", null);
		switch (path) {
		case "/account/register":
		case "/account/edituser":
			String pre = a == null ? "" : "user.", email = blank(in.get(pre + "email")) ? null : str(in.get(pre + "email")).trim();
			for (String k : new String[] {"email", "name", "password", "password_confirmation", "phone_number", "company_id"})
				if (a == null && blank(in.get(k))) return res(false, "Missing " + k, null);
			if (!Objects.equals(str(in.get(pre + "password")), str(in.get(pre + "password_confirmation"))))
				return res(false, "Password and confirmation do not match", null);
			if (a != null && !blank(in.get("oldEmail")) && !str(in.get("oldEmail")).trim().equalsIgnoreCase((String) a.get("email")))
				return res(false, "oldEmail does not match the account", null);
			for (Map<String, Object> o : accounts.values())
				if (o != a && ((String) o.get("email")).equalsIgnoreCase(email)) return res(false, "Email " + email + " is already registered", null);
			if (a == null) accounts.put(token = new BigInteger(130, RND).toString(32), a = new LinkedHashMap<>());
			for (String k : new String[] {"email", "name", "password", "phone_number", "company_id"})
				if (!blank(in.get(pre + k))) a.put(k, k.equals("company_id") ? in.get(pre + k) : k.equals("email") ? email : str(in.get(pre + k)));
			a.putIfAbsent("reg_id", null);
			return res(true, pre.isEmpty() ? "Account registered" : "Account updated", map("auth_token", token));
		case "/account/setgcmregid":
			if (blank(in.get("reg_id"))) return res(false, "Missing reg_id", null);
			a.put("reg_id", str(in.get("reg_id")));
			return res(true, "Registration id stored", map("reg_id", a.get("reg_id")));
		case "/trips/book_now":
			String guid = str(a.get("company_id")) + "-" + a.get("phone_number") + "-" + (++seq);
			trips.put(guid, t = new LinkedHashMap<>(in));
			t.putAll(map("guid", guid, "status", "NA", "car", null));
			return res(true, "Trip booked", map("guid", guid));
		case "/trips/estimate_trip":
			double[] v = new double[4];
			String[] keys = {"from_lat", "from_lng", "to_lat", "to_lng"};
			for (int i = 0; i < 4; i++) {
				if (blank(in.get(keys[i]))) return res(false, "Missing coordinate " + keys[i], null);
				v[i] = num(str(in.get(keys[i])), i % 2 == 0 ? 90 : 180);
				if (Double.isNaN(v[i])) return res(false, "Bad coordinate " + keys[i], null);
			}
			double larger = num(str(in.get("car.id")), 99) >= 4 ? 1.5 : 1; // vans and SUVs (car ids 4 to 7) cost half again
			return res(true, "Estimated price", BigDecimal.valueOf((3 + 2 * km(v[0], v[1], v[2], v[3])) * larger).setScale(2, RoundingMode.HALF_UP));
		case "/dispatch/assign":
			if (!t.get("status").equals("NA")) return res(false, "Trip is " + t.get("status"), reply(t));
			double lat = num(str(t.get("from_lat")), 90), lng = num(str(t.get("from_lng")), 180);
			if (Double.isNaN(lat + lng)) return res(false, "Trip has no pickup coordinates", reply(t));
			List<String[]> cars = freeCars(lat, lng, Double.MAX_VALUE);
			if (cars.isEmpty()) return res(false, "no car", reply(t));
			t.put("car", String.join("|", cars.get(0)));
			t.put("status", "ASSIGNED");
			return res(true, "Trip ASSIGNED", reply(t));
		case "/dispatch/complete":
		case "/dispatch/void": // both free the car: only ASSIGNED trips hold one
			boolean isVoid = path.endsWith("void");
			if (!t.get("status").equals("ASSIGNED") && !(isVoid && t.get("status").equals("NA"))) return res(false, "Trip is " + t.get("status"), reply(t));
			t.put("status", isVoid ? "VOID" : "COMP");
			return res(true, "Trip " + t.get("status"), reply(t));
		case "/dispatch/trip": return res(true, "Trip", t);
		case "/dispatch/account": return res(true, "Account", a);
		}
		return null;
	}

	static String reply(Map<String, Object> t) { // what findmytrip answers
		Object st = t.get("status");
		return st.equals("ASSIGNED") ? (String) t.get("car") : st.equals("CANCELLED") ? "VOID" : (String) st;
	}

	static List<String[]> freeCars(double lat, double lng, double maxKm) throws IOException { // nearest first
		Set<String> busy = new HashSet<>();
		for (Map<String, Object> t : trips.values()) if (t.get("status").equals("ASSIGNED")) busy.add(((String) t.get("car")).split("\\|")[0]);
		List<String[]> cars = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("fleet.file", "stubs/fleet.txt")), UTF_8)) {
			String[] f = line.trim().split("\\s*\\|\\s*");
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			if (f.length != 3 || Double.isNaN(num(f[1], 90) + num(f[2], 180))) throw new IOException("Bad fleet line: " + line);
			if (!busy.contains(f[0]) && km(num(f[1], 90), num(f[2], 180), lat, lng) <= maxKm) cars.add(f);
		}
		cars.sort(Comparator.comparingDouble(f -> km(num(f[1], 90), num(f[2], 180), lat, lng)));
		return cars;
	}

	static double km(double lat1, double lng1, double lat2, double lng2) { // haversine
		double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static double num(String s, double max) { // NaN when missing, not a number or out of range
		try { double v = Double.parseDouble(s.trim()); return Math.abs(v) <= max ? v : Double.NaN; }
		catch (RuntimeException e) { return Double.NaN; }
	}

	static void soap(HttpExchange x, byte[] body) throws IOException {
		String out;
		int code = 200;
		try {
			DocumentBuilderFactory f; // the JDK's own parser, not one a test class path may offer
			try { f = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null); }
			catch (Throwable e) { f = DocumentBuilderFactory.newInstance(); }
			f.setNamespaceAware(true);
			javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler()); // throws instead of printing
			Element env = db.parse(new ByteArrayInputStream(body)).getDocumentElement(), call = null;
			if (!"Envelope".equals(env.getLocalName())) throw new IllegalArgumentException("Not a SOAP envelope");
			for (Element e : kids(env)) if ("Body".equals(e.getLocalName()) && !kids(e).isEmpty()) call = kids(e).get(0);
			if (call == null) throw new IllegalArgumentException("No call in the SOAP body");
			Map<String, String> p = new HashMap<>();
			for (Element e : kids(call)) p.put(e.getLocalName(), e.getTextContent().trim());
			String m = call.getLocalName(), ns = call.getNamespaceURI(), result = "Error";
			synchronized (LOCK) {
				Map<String, Object> t = trips.get(p.get("guid"));
				if (m.equals("nearCars")) {
					double lat = num(String.valueOf(p.get("lat")), 90), lon = num(String.valueOf(p.get("lon")), 180);
					if (Double.isNaN(lat + lon)) throw new IllegalArgumentException("Bad or missing lat/lon");
					StringBuilder b = new StringBuilder();
					for (String[] car : freeCars(lat, lon, 5)) b.append(b.length() == 0 ? "" : ",").append(json(String.join("|", car)));
					result = "[" + b + "]";
				} else if (m.equals("findmytrip")) {
					if (t == null) throw new IllegalArgumentException("Trip not found");
					result = reply(t);
				} else if (m.equals("CancelApkTrip")) { // the phone must be the guid's second '-' part
					String[] g = t == null ? new String[0] : ((String) t.get("guid")).split("-");
					if (g.length > 1 && g[1].equals(String.valueOf(p.get("phone")).trim()) && t.get("status").toString().matches("NA|ASSIGNED")) {
						t.put("status", "CANCELLED"); // frees the car
						result = "OK";
					}
				} else throw new IllegalArgumentException("Unknown method " + m);
			}
			out = "<" + m + "Response" + (ns == null ? "" : " xmlns=\"" + esc(ns) + "\"") + "><" + m + "Result>" + esc(result) + "</" + m + "Result></" + m + "Response>";
		} catch (Exception e) {
			code = 500;
			out = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(e instanceof IOException || e.getMessage() == null ? e.toString() : e.getMessage()) + "</faultstring></soap:Fault>";
		}
		send(x, code, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + out + "</soap:Body></soap:Envelope>");
	}

	static List<Element> kids(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
		return l;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange x, int code, String type, String s) throws IOException {
		byte[] b = s.getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
	}

	static String dec(String s) throws IOException { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } // '+' stays, as in phone numbers

	static boolean blank(Object o) { return o == null || str(o).trim().isEmpty(); }

	static String str(Object o) { return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o == null ? null : o.toString(); }

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> res(boolean ok, String info, Object data) { return map("success", ok, "info", info, "data", data); }

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b + "}";
		}
		for (char c : o.toString().toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		return "\"" + b + "\"";
	}

	/** Reads one flat JSON object: values are strings, numbers (BigDecimal), true, false or null. */
	static final class Json {
		final String s;
		int i;
		Json(String s) { this.s = s; }

		Map<String, Object> top() {
			Map<String, Object> m = new LinkedHashMap<>();
			eat('{');
			if (!next('}')) {
				do { String k = string(); eat(':'); m.put(k, value()); } while (next(','));
				eat('}');
			}
			if (!s.substring(i).trim().isEmpty()) throw fail("trailing text");
			return m;
		}

		int ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
			return i;
		}

		boolean next(char c) {
			if (ws() >= s.length() || s.charAt(i) != c) return false;
			i++;
			return true;
		}

		void eat(char c) { if (!next(c)) throw fail("expected " + c); }

		Object value() {
			if (ws() < s.length() && s.charAt(i) == '"') return string();
			for (String w : new String[] {"true", "false", "null"}) if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
			int start = i;
			while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
			try { return new BigDecimal(s.substring(start, i)); } catch (NumberFormatException e) { throw fail("unsupported value"); }
		}

		String string() {
			eat('"');
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) // running off the end throws
				if (c == '\\') {
					int k = "bfnrt".indexOf(c = s.charAt(i++));
					if (k >= 0) c = "\b\f\n\r\t".charAt(k);
					else if (c == 'u') c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
				}
			return b.toString();
		}

		IllegalArgumentException fail(String why) { return new IllegalArgumentException(why + " at offset " + i); }
	}
}
