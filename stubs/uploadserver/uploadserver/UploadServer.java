// Stand-in for the session upload server, which can't be had here: an HTTP server on 127.0.0.1
// that takes the multipart POST of com.quarazo.common.Http and stores its file part in a folder.
// Run: java stubs/uploadserver/uploadserver/UploadServer.java <port> <folder>
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers 200 and "ok", as plain UTF-8 text, once the file is stored under its name; 400 for any
 * other request and 500 when the file can't be stored.
 */
public class UploadServer {
    private static final Pattern BOUNDARY = Pattern.compile("multipart/form-data;\\s*boundary=(\\S+)");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]+)\"");

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                store(exchange, folder);
            } catch (IOException e) {
                answer(exchange, 500, "cannot store: " + e.getMessage());
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Upload server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void store(HttpExchange exchange, File folder) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = type == null ? null : BOUNDARY.matcher(type);
        if (!exchange.getRequestMethod().equals("POST") || boundary == null || !boundary.find()) {
            answer(exchange, 400, "expected a multipart POST");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Each part starts with a delimiter line; the file's bytes end before CRLF and the next one
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        Matcher name = headerEnd < 0 ? null
                : FILE_NAME.matcher(new String(body, 0, headerEnd, StandardCharsets.ISO_8859_1));
        int dataEnd = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
        if (indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) != 0 || name == null || !name.find() || dataEnd < headerEnd + 4) {
            answer(exchange, 400, "expected a file part");
            return;
        }
        File file = new File(folder, new File(name.group(1)).getName());
        Files.write(file.toPath(), Arrays.copyOfRange(body, headerEnd + 4, dataEnd));
        answer(exchange, 200, "ok");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
                j++;
            if (j == pattern.length)
                return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
