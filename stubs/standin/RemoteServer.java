package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.MissingNode;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Stand-in for the outside servers the library calls, which cannot be had here; used only by the
 * tests and the example. One JDK HTTP server on loopback serves:
 * <ul>
 * <li>/sum: a JSON service replying with the sum of the numbers in the request body;</li>
 * <li>/items: a JSON store; a non-empty body is appended, the reply is all stored values;</li>
 * <li>/, for every other path: replies with the query, the headers and the body it received, as
 * JSON;</li>
 * <li>/find: the service bus's lookup service over the registry that {@link #register} fills;</li>
 * <li>whatever {@link #export} adds: Spring HTTP invoker endpoints.</li>
 * </ul>
 * A JSON service call carrying bssSign is a call through the bus: it is accepted only when the bus
 * handed out that password for that path.
 */
public class RemoteServer {

    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final String systemId;
    private final String systemPassword;
    private final Map<String, Map<String, String>> registry = new ConcurrentHashMap<String, Map<String, String>>();
    private final List<JsonNode> items = new ArrayList<JsonNode>();
    private final AtomicInteger lookups = new AtomicInteger();

    private interface Service {
        Object reply(JsonNode request);
    }

    /**
     * @param port 0 for any free port
     * @param systemId the system id the bus accepts in bssSysId
     * @param systemPassword the password the bus accepts in bssSign
     */
    public RemoteServer(int port, String systemId, String systemPassword) throws IOException {
        this.systemId = systemId;
        this.systemPassword = systemPassword;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        json("/sum", request -> {
            long sum = request.getLongValue();
            for (JsonNode number : request) {
                sum += number.getLongValue();
            }
            return sum;
        });
        json("/items", request -> {
            synchronized (items) {
                if (!request.isMissingNode()) {
                    items.add(request);
                }
                return new ArrayList<JsonNode>(items);
            }
        });
        server.createContext("/", exchange -> {
            Map<String, Object> echo = new HashMap<String, Object>();
            Map<String, String> headers = new HashMap<String, String>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("headers", headers);
            echo.put("body", read(exchange));
            send(exchange, 200, mapper.writeValueAsString(echo));
        });
        server.createContext("/find", this::find);
        server.start();
    }

    /** Registers or moves a service on the bus. */
    public void register(String name, String serviceURI, String serviceAccessPwd) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("serviceURI", serviceURI);
        info.put("serviceAccessPwd", serviceAccessPwd);
        registry.put(name, info);
    }

    /** Exports a service over Spring's HTTP invoker at the path. */
    public <T> void export(String path, Class<T> serviceInterface, T service) {
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setServiceInterface(serviceInterface);
        exporter.setService(service);
        exporter.afterPropertiesSet();
        server.createContext(path, exporter);
    }

    /** How many lookups the bus has answered. */
    public int lookups() {
        return lookups.get();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void json(String path, Service service) {
        server.createContext(path, exchange -> {
            String sign = exchange.getRequestHeaders().getFirst("bssSign");
            if (sign != null && !handedOut(exchange.getRequestURI().getPath(), sign)) {
                send(exchange, 403, "");
                return;
            }
            try {
                String body = read(exchange);
                JsonNode request = body.isEmpty() ? MissingNode.getInstance() : mapper.readTree(body);
                send(exchange, 200, mapper.writeValueAsString(service.reply(request)));
            } catch (IOException | RuntimeException e) {
                send(exchange, 400, String.valueOf(e.getMessage()));
            }
        });
    }

    private boolean handedOut(String path, String sign) {
        for (Map<String, String> info : registry.values()) {
            if (URI.create(info.get("serviceURI")).getPath().equals(path) && sign.equals(info.get("serviceAccessPwd"))) {
                return true;
            }
        }
        return false;
    }

    private void find(HttpExchange exchange) throws IOException {
        lookups.incrementAndGet();
        String name = read(exchange);
        if (!systemId.equals(exchange.getRequestHeaders().getFirst("bssSysId"))
                || !systemPassword.equals(exchange.getRequestHeaders().getFirst("bssSign"))) {
            exchange.getResponseHeaders().add("bssretcode", "1");
            exchange.getResponseHeaders().add("bssretmsg", "wrong system id or password");
            send(exchange, 200, "");
            return;
        }
        Map<String, String> info = registry.get(name);
        exchange.getResponseHeaders().add("bssretcode", "0");
        send(exchange, 200, info == null ? "" : mapper.writeValueAsString(info));
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
