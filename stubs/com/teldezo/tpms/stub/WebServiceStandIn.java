/*
 * Stand-in for the TPMS web service, which can't be had here. It answers the form posts that
 * WebServiceFunc sends with the JSON that WebserviceParser reads, keeping members, their car lists
 * and their car pictures in memory. Run it alone with a port (main), or start it in-process.
 */
package com.teldezo.tpms.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WebServiceStandIn {

	private static final String PATH = "/TPMS/Service/";
	private static final int LOGIN_UNKNOWN = 0, LOGIN_WRONG_PASSWORD = 1, LOGIN_NOT_VALIDATED = 2, LOGIN_OK = 3;

	static class Member {
		String email, password, memberId, token, validationCode;
		boolean validated;
		JsonArray carList = new JsonArray();
		long dataVersion;
	}

	private final Map<String, Member> mMembers = new ConcurrentHashMap<>();
	private final Map<String, byte[]> mImages = new ConcurrentHashMap<>();
	private final HttpServer mServer;
	private final String mBaseUrl;

	public WebServiceStandIn(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext(PATH, this::handle);
		mServer.start();
		mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The address to give the app as tpms.service.host. */
	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		WebServiceStandIn service = new WebServiceStandIn(Integer.parseInt(args[0]));
		System.out.println("TPMS web service stand-in at " + service.getBaseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PATH.length());
		Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
		form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		if (name.startsWith("Image/")) {
			byte[] image = mImages.get(name.substring("Image/".length()));
			reply(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
			return;
		}
		JsonObject answer;
		switch (name) {
		case "MemberRegister": answer = register(form); break;
		case "MemberLogin": answer = login(form); break;
		case "ValidateEmail": answer = validate(form); break;
		case "MemberResetPassword": answer = resetPassword(form); break;
		case "CarList": answer = carList(form); break;
		case "AllCarSetting": answer = allCarSetting(form); break;
		case "UploadImage": answer = uploadImage(form); break;
		default: answer = base(404, "Unknown function " + name);
		}
		reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JsonObject register(Map<String, String> form) {
		String email = form.get("Email"), password = form.get("Password");
		int status;
		if (isBlank(email) || isBlank(password)) {
			status = 0;
		} else if (mMembers.containsKey(email)) {
			status = 2;
		} else {
			Member m = new Member();
			m.email = email;
			m.password = password;
			m.memberId = UUID.randomUUID().toString();
			m.validationCode = UUID.randomUUID().toString();
			mMembers.put(email, m);
			status = 1;
		}
		JsonObject data = new JsonObject();
		data.addProperty("RegisterStatus", status);
		return withData(base(200, "OK"), data);
	}

	private JsonObject login(Map<String, String> form) {
		Member m;
		int status;
		if (form.containsKey("MemberId")) {
			m = findByMemberId(form.get("MemberId"));
			status = m != null && m.token != null && m.token.equals(form.get("Token")) ? loginStatus(m) : LOGIN_WRONG_PASSWORD;
		} else {
			m = isBlank(form.get("Email")) ? null : mMembers.get(form.get("Email"));
			status = m == null ? LOGIN_UNKNOWN : m.password.equals(form.get("Password")) ? loginStatus(m) : LOGIN_WRONG_PASSWORD;
		}
		JsonObject data = new JsonObject();
		data.addProperty("LoginStatus", status);
		JsonObject answer = base(200, "OK");
		if (status == LOGIN_NOT_VALIDATED) {
			answer.addProperty("Message", mBaseUrl + PATH + "ValidateEmail?Email=" + encode(m.email) + "&Code=" + m.validationCode);
		} else if (status == LOGIN_OK) {
			m.token = UUID.randomUUID().toString();
			data.addProperty("MemberId", m.memberId);
			data.addProperty("Token", m.token);
			data.addProperty("Email", m.email);
		}
		return withData(answer, data);
	}

	private static int loginStatus(Member m) {
		return m.validated ? LOGIN_OK : LOGIN_NOT_VALIDATED;
	}

	private JsonObject validate(Map<String, String> form) {
		Member m = isBlank(form.get("Email")) ? null : mMembers.get(form.get("Email"));
		if (m == null || !m.validationCode.equals(form.get("Code"))) return base(404, "Unknown validation link");
		m.validated = true;
		return base(200, "Validated");
	}

	private JsonObject resetPassword(Map<String, String> form) {
		Member m = isBlank(form.get("Email")) ? null : mMembers.get(form.get("Email"));
		if (m == null) return base(404, "This e-mail is not registered");
		m.password = UUID.randomUUID().toString().substring(0, 8);
		// stands for the e-mail the real service sends
		System.out.println("New password for " + m.email + ": " + m.password);
		return base(200, "OK");
	}

	private JsonObject carList(Map<String, String> form) {
		Member m = isBlank(form.get("Email")) ? null : mMembers.get(form.get("Email"));
		JsonObject data = new JsonObject();
		data.add("CarList", m == null ? new JsonArray() : m.carList.deepCopy());
		data.addProperty("DataVersion", m == null ? 0 : m.dataVersion);
		return withData(base(200, "OK"), data);
	}

	private JsonObject allCarSetting(Map<String, String> form) {
		Member m = isBlank(form.get("Email")) ? null : mMembers.get(form.get("Email"));
		if (m == null) return base(404, "This e-mail is not registered");
		try {
			JsonElement cars = JsonParser.parseString(form.get("AllCarJson")).getAsJsonObject().get("CarList");
			m.carList = cars == null || cars.isJsonNull() ? new JsonArray() : cars.getAsJsonArray();
			m.dataVersion = Long.parseLong(form.get("DataVersion"));
		} catch (RuntimeException e) {
			return base(400, "AllCarJson or DataVersion is not valid");
		}
		return base(200, "OK");
	}

	private JsonObject uploadImage(Map<String, String> form) {
		Member m = isBlank(form.get("Email")) ? null : mMembers.get(form.get("Email"));
		String carId = form.get("CarId");
		JsonObject car = null;
		if (m != null && carId != null) {
			for (JsonElement e : m.carList) {
				if (carId.equals(e.getAsJsonObject().get("CarId").getAsString())) car = e.getAsJsonObject();
			}
		}
		if (car == null) return base(404, "Unknown car");
		byte[] image;
		try {
			image = Base64.getMimeDecoder().decode(form.get("ImageBase64"));
		} catch (RuntimeException e) {
			return base(400, "ImageBase64 is not valid");
		}
		String key = carId + "-" + System.nanoTime();
		mImages.put(key, image);
		car.addProperty("Picture", mBaseUrl + PATH + "Image/" + key);
		return base(200, "OK");
	}

	private Member findByMemberId(String memberId) {
		for (Member m : mMembers.values()) {
			if (m.memberId.equals(memberId)) return m;
		}
		return null;
	}

	private static JsonObject base(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("ResponseCode", code);
		o.addProperty("Message", message);
		return o;
	}

	private static JsonObject withData(JsonObject answer, JsonObject data) {
		answer.add("ResponseData", data);
		return answer;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String encoded) throws IOException {
		Map<String, String> form = new HashMap<>();
		if (encoded == null || encoded.isEmpty()) return form;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
