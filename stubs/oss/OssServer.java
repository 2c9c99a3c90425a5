// Stand-in for the Aliyun OSS service, which can't be had here: a small HTTP server on 127.0.0.1 that keeps, in
// memory, the objects of the buckets it is started with. PUT /<bucket>/<key> stores the body and GET returns it;
// another bucket or a missing object gets OSS's XML error with status 404.
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects are keyed by the whole request path, and the system picks the port when the server is
 * built.
 */
public class OssServer implements AutoCloseable {
    private final Set<String> buckets;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public OssServer(String... buckets) throws IOException {
        this.buckets = Set.of(buckets);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endPoint that init takes. */
    public String endPoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String bucket = path.substring(1, slash < 0 ? path.length() : slash);
        String requestId = UUID.randomUUID().toString();
        exchange.getResponseHeaders().add("x-oss-request-id", requestId);
        byte[] object = objects.get(path);
        // Unlike OSS, this stub checks no request signature, and it treats any method other than
        // PUT, even DELETE, as a read of the object, as GET would.
        if (!buckets.contains(bucket)) {
            send(exchange, 404, error("NoSuchBucket", "The specified bucket does not exist.", requestId, exchange));
        } else if (exchange.getRequestMethod().equals("PUT")) {
            objects.put(path, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, new byte[0]);
        } else if (object == null) {
            send(exchange, 404, error("NoSuchKey", "The specified key does not exist.", requestId, exchange));
        } else {
            send(exchange, 200, object);
        }
    }

    private static byte[] error(String code, String message, String requestId, HttpExchange exchange) {
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>"
                + exchange.getRequestHeaders().getFirst("Host") + "</HostId></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
