package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The packaged gateway (target/socketjw.jar) started for an integration test in a fresh working
 * folder, on free loopback ports, with primary port 0 so its internal file server serves the folder.
 */
final class GatewayProcess {

	final Path work;
	int http, https;
	private Process server;

	/** Writes the files given as name, text, name, text … into the working folder and starts the jar. */
	GatewayProcess(String... files) throws Exception {
		this();
		write(files);
		start();
	}

	/** A working folder with the jar, its lib/ and a cert.jks whose passwords are secret A and B. */
	GatewayProcess() throws Exception {
		work = Files.createTempDirectory("gateway");
		Files.copy(new File("target/socketjw.jar").toPath(), work.resolve("socketjw.jar"));
		Files.createDirectories(work.resolve("lib"));
		for (File f : new File("target/lib").listFiles())
			Files.copy(f.toPath(), work.resolve("lib").resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gateway",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30", "-storetype", "JKS", "-keystore", "cert.jks",
				"-storepass", "secretB", "-keypass", "secretA").directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(work.resolve("keytool.log").toFile()).start().waitFor());
	}

	void write(String... files) throws Exception {
		for (int i = 0; i < files.length; i += 2) {
			Path p = work.resolve(files[i]);
			Files.createDirectories(p.getParent());
			Files.write(p, files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Starts the jar with the JVM options given, primary port 0, and waits for both ports. */
	void start(String... jvmOptions) throws Exception {
		http = freePort();
		https = freePort();
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-Davoid_jwts_child=true"));
		command.addAll(List.of(jvmOptions));
		command.addAll(List.of("-jar", "socketjw.jar", "127.0.0.1:" + http, "" + https, "secretA", "secretB", "127.0.0.1", "0"));
		command.addAll(List.of(programArgs));
		server = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(work.resolve("server.log").toFile()).start();
		for (int i = 0; i < 300 && !(listening(http) && listening(https)); i++)
			Thread.sleep(100);
		assertTrue("server started: " + log(), listening(http) && listening(https));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	String log() throws Exception {
		return new String(Files.readAllBytes(work.resolve("server.log")), StandardCharsets.UTF_8);
	}

	void stop() throws Exception {
		server.destroy();
		server.waitFor();
	}

	HttpURLConnection get(String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http + path).openConnection();
		c.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	static String body(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** Program arguments after primary host and port (start reads them), e.g. the http and RDP targets. */
	String[] programArgs = {};

	/** Starts Xvnc on 127.0.0.1:port (desktop "it desk", 640x480, VNC authentication with password). */
	static Process startXvnc(Path dir, int port, String password) throws Exception {
		Path passwd = dir.resolve("vncpasswd");
		Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(passwd.toFile()).start();
		p.getOutputStream().write((password + "\n").getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		assertEquals(0, p.waitFor());
		int display = 60;
		while (new File("/tmp/.X" + display + "-lock").exists() || new File("/tmp/.X11-unix/X" + display).exists())
			display++;
		Process xvnc = new ProcessBuilder("Xvnc", ":" + display, "-rfbport", "" + port, "-interface", "127.0.0.1", "-nolisten", "tcp",
				"-SecurityTypes", "VncAuth", "-rfbauth", passwd.toString(), "-desktop", "it desk", "-geometry", "640x480")
				.redirectErrorStream(true).redirectOutput(dir.resolve("xvnc.log").toFile()).start();
		for (int i = 0; i < 100 && !listening(port); i++)
			Thread.sleep(100);
		return xvnc;
	}
}
