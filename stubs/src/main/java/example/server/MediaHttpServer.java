// Stand-in for the music provider's media host: serves the server stand-in's audio and cover files
// over HTTP on 127.0.0.1 (a free port), with "Range: bytes=N-" answered by 206 and Content-Range,
// a test hook that cuts the next download short, and a log of what it served.
package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaHttpServer {
    /**
     * Only the open-ended form bytes=N- is honoured. Any other Range value, such as bytes=0-99,
     * fails to match and gets the whole file with 200, which HTTP lets a server send in place of
     * 206.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private final Map<String, Path> files = new ConcurrentHashMap<>();
    private final AtomicInteger published = new AtomicInteger();
    private HttpServer server;
    private volatile long cutNextAfter = -1;
    private final List<String> served = new CopyOnWriteArrayList<>();

    /** The URL the file is served at from now on. */
    public synchronized String publish(Path file) {
        if (server == null) start();
        String name = file.getFileName().toString();
        String path = "/media/" + published.incrementAndGet() + name.substring(Math.max(0, name.lastIndexOf('.')));
        files.put(path, file);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The next download longer than this sends only this many bytes of its body, then drops the
     * connection; shorter ones (a cover fetched meanwhile) pass whole.
     */
    public void cutNextDownloadAfter(long bytes) {
        cutNextAfter = bytes;
    }

    /** One line per answered request: path, asked range, status and body bytes sent. */
    public List<String> served() {
        return List.copyOf(served);
    }

    private void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Media HTTP");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = files.get(exchange.getRequestURI().getPath());
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long size = Files.size(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean ranged = matcher != null && matcher.matches();
        long start = ranged ? Long.parseLong(matcher.group(1)) : 0;
        if (start >= size && size > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ranged) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        long length = size - start;
        exchange.sendResponseHeaders(ranged ? 206 : 200, length == 0 ? -1 : length);
        long cut = cutNextAfter < length ? cutNextAfter : -1;
        if (cut >= 0) cutNextAfter = -1;
        byte[] body;
        try (InputStream in = Files.newInputStream(file)) {
            in.skipNBytes(start);
            body = in.readNBytes((int) (cut >= 0 ? Math.min(cut, length) : length));
        }
        served.add(exchange.getRequestURI().getPath() + " " + (ranged ? range : "whole") + " -> "
                + (ranged ? 206 : 200) + ", " + body.length + " of " + length + " bytes");
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
        if (body.length < length) {
            // Leaving the handler by an exception, with the body unfinished, makes the server drop
            // the connection: the client sees the download end early.
            throw new IOException("Download cut after " + body.length + " bytes");
        }
        exchange.close();
    }
}
