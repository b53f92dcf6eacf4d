package fr.ac6.mcu.utils.tests;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import fr.ac6.mcu.utils.files.FileUtils;

/**
 * Test helper: nginx (from the PATH) on free loopback ports, with its config, logs and served
 * files in a temporary folder. Folders: ranges/ (byte ranges), noranges/ (max_ranges 0), slow/
 * (limit_rate), firstfast/ (limit_rate but for the range from byte 0), dropranges/ (limit_rate, and
 * a Range request gets its connection closed), once/ (one request a minute, then 503), private/
 * (auth_basic, user:secret), ranges/moved.bin redirects to ranges/redirected.bin; a second server
 * block is an HTTP proxy to the first.
 */
public class NginxServer {

	public final int port;
	public final int proxyPort;
	/** A loopback port that nothing listens on. */
	public final int closedPort;
	private final Path directory;
	private final Process process;

	public NginxServer() throws IOException, InterruptedException {
		directory = Files.createTempDirectory("nginx");
		for (String folder : new String[] { "www/ranges", "www/noranges", "www/slow", "www/firstfast", "www/dropranges", "www/once",
				"www/private", "tmp" }) {
			Files.createDirectories(directory.resolve(folder));
		}
		// Each socket is closed once its port is read. Nothing is ever started on closedPort.
		port = freePort();
		proxyPort = freePort();
		closedPort = freePort();
		Files.write(directory.resolve("htpasswd"), "user:{PLAIN}secret\n".getBytes(StandardCharsets.UTF_8));
		String dir = directory.toString();
		// "daemon off" keeps nginx attached to this Process, so destroy() stops it. The map sends
		// ranges starting at byte 0 unthrottled and throttles all others to 16k. A limit_req_zone
		// keyed on the port allows one request a minute. Return code 444 closes the connection
		// without a response. The htpasswd line above is a plain-text entry for user:secret.
		String config = "daemon off;\nuser root;\nworker_processes 1;\npid " + dir + "/nginx.pid;\nerror_log " + dir + "/error.log;\n"
				+ "events { worker_connections 64; }\nhttp {\n\taccess_log " + dir + "/access.log;\n"
				+ "\tclient_body_temp_path " + dir + "/tmp;\n\tproxy_temp_path " + dir + "/tmp;\n"
				+ "\tmap $http_range $firstfast_rate { \"~^bytes=0-\" 0; default 16k; }\n"
				+ "\tlimit_req_zone $server_port zone=once:1m rate=1r/m;\n"
				+ "\tserver {\n\t\tlisten 127.0.0.1:" + port + ";\n\t\troot " + dir + "/www;\n"
				+ "\t\tlocation /noranges/ { max_ranges 0; }\n\t\tlocation /slow/ { limit_rate 64k; }\n"
				+ "\t\tlocation /firstfast/ { limit_rate $firstfast_rate; }\n\t\tlocation /once/ { limit_req zone=once; }\n"
				+ "\t\tlocation /dropranges/ { limit_rate 64k; if ($http_range) { return 444; } }\n"
				+ "\t\tlocation /private/ { auth_basic private; auth_basic_user_file " + dir + "/htpasswd; }\n"
				+ "\t\tlocation = /ranges/moved.bin { return 302 /ranges/redirected.bin; }\n\t}\n"
				+ "\tserver {\n\t\tlisten 127.0.0.1:" + proxyPort + ";\n\t\taccess_log " + dir + "/proxy.log;\n"
				+ "\t\tlocation / { proxy_pass http://127.0.0.1:" + port + "; }\n\t}\n}\n";
		Files.write(directory.resolve("nginx.conf"), config.getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder("nginx", "-p", dir, "-c", dir + "/nginx.conf").redirectErrorStream(true)
				.redirectOutput(directory.resolve("nginx.out").toFile()).start();
		// This waits up to 10 s for the proxy port, which sits in the last server block. It goes
		// on silently if nginx never answers.
		for (int i = 0; i < 100 && !isListening(proxyPort); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * @return the URL of the given folder on the first server, ending with "/"
	 */
	public String url(String folder) {
		return "http://127.0.0.1:" + port + "/" + folder + "/";
	}

	/**
	 * Writes size random bytes as the served file folder/name.
	 *
	 * @return the bytes written
	 */
	public byte[] serve(String folder, String name, int size) throws IOException {
		byte[] content = new byte[size];
		// Fresh random bytes keep a leftover partial download from matching by chance.
		new Random().nextBytes(content);
		return serve(folder, name, content);
	}

	public byte[] serve(String folder, String name, byte[] content) throws IOException {
		// An existing file of the same name is overwritten.
		Files.write(directory.resolve("www").resolve(folder).resolve(name), content);
		return content;
	}

	public String proxyLog() throws IOException {
		return new String(Files.readAllBytes(directory.resolve("proxy.log")), StandardCharsets.UTF_8);
	}

	public void stop() throws IOException, InterruptedException {
		process.destroy();
		// Waiting for the exit keeps nginx from writing logs while the folder is being deleted.
		process.waitFor();
		FileUtils.delete(directory);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static boolean isListening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
