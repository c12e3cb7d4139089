/*
 * Runs the stub backend's server script as a child process once per test JVM and gives tests its
 * base URL, fresh phone numbers and the SMS codes it prints. The constructor reads the port from
 * the server's first output line. A daemon thread then reads the rest and stores each printed code
 * by phone, and code() waits for one and removes it. register chains a code request, that wait and
 * a registration call.
 */
package com.dalsaza.caipiao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in from stubs/, started once for all tests on a free port of this machine;
 * it keeps the SMS codes the stand-in prints.
 */
final class Backend {

	/**
	 * Group 1 is the phone and group 2 the code; find() lets the match sit anywhere inside a
	 * longer log line.
	 */
	private static final Pattern SMS = Pattern.compile("SMS to (\\d+): code (\\d+)");
	private static Backend instance;
	/**
	 * Incremented before use, so the first number handed out is 13900000001.
	 */
	private static long lastPhone = 13900000000L;

	final String hostPath;
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();

	static synchronized Backend get() throws IOException {
		if (instance == null) {
			instance = new Backend();
		}
		return instance;
	}

	private Backend() throws IOException {
		// Port argument 0 and merged error output, so one reader sees every line; the shutdown
		// hook kills the server when the JVM exits.
		final Process process = new ProcessBuilder("python3", "stubs/backend/server.py", "0")
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		hostPath = "http://localhost:" + first.substring(first.lastIndexOf(' ') + 1) + "/";
		Thread reader = new Thread(() -> {
			try {
				// Reading to the end keeps the server's output from filling the pipe; a second
				// code for the same phone replaces the first.
				for (String line; (line = out.readLine()) != null;) {
					Matcher sms = SMS.matcher(line);
					if (sms.find()) {
						codes.put(sms.group(1), sms.group(2));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	static synchronized String newPhone() {
		return String.valueOf(++lastPhone);
	}

	/** The code the stand-in printed for this phone, taken once. */
	String code(String phone) throws InterruptedException {
		// At most 250 waits of 20 ms, about five seconds; gives null if no code came, and remove
		// makes each code usable once.
		for (int i = 0; i < 250 && !codes.containsKey(phone); i++) {
			Thread.sleep(20);
		}
		return codes.remove(phone);
	}

	/** A new member (10 points' welcome gift), registered straight through the stand-in. */
	String register(String password) throws Exception {
		String phone = newPhone();
		call("member.ajx?member_code&phone=" + phone);
		call("member.ajx?member_register&phone=" + phone + "&code=" + code(phone) + "&password=" + password);
		return phone;
	}

	private void call(String path) throws IOException {
		// Reading the whole body lets the request complete before the next call; an HTTP error
		// status surfaces as IOException.
		try (InputStream in = new URL(hostPath + path).openStream()) {
			in.readAllBytes();
		}
	}
}
