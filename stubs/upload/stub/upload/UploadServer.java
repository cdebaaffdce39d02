package stub.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's upload server: an HTTP server on 127.0.0.1 (ephemeral port) that takes
 * a multipart/form-data POST and keeps the file it carries under its name in a folder. Told to
 * refuse, it answers 503 and keeps nothing.
 */
public class UploadServer implements Closeable {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"/\\\\]+)\"");

	private final HttpServer mServer;
	private final File mDir;
	private volatile boolean mRefuse = false;

	public UploadServer(File dir) throws IOException {
		mDir = dir;
		mDir.mkdirs();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/upload_file.php";
	}

	public void setRefuse(boolean refuse) {
		mRefuse = refuse;
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		int code = mRefuse ? 503 : store(exchange.getRequestHeaders().getFirst("Content-Type"), body);
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}

	/** Keeps the first file part of the body; returns the HTTP status. */
	private int store(String contentType, byte[] body) throws IOException {
		Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (!boundary.find()) {
			return 400;
		}
		// ISO-8859-1 maps each byte to one char, so string indices are byte offsets.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int headersEnd = text.indexOf("\r\n\r\n");
		int end = text.indexOf("\r\n--" + boundary.group(1), headersEnd);
		Matcher name = FILENAME.matcher(headersEnd < 0 ? "" : text.substring(0, headersEnd));
		if (end < 0 || !name.find()) {
			return 400;
		}
		Files.write(new File(mDir, name.group(1)).toPath(), Arrays.copyOfRange(body, headersEnd + 4, end));
		return 200;
	}
}
