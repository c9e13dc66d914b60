// Stand-in for the preparator server, which cannot be had: serves the files of a data folder
// ("{{BASE}}" in text files becomes this server's own address) and does the work of the dynamic
// calls: items by guid as rss, editor delete/save checked against the item's creator, ratings in memory.
// Run: java stubs/server/PreparatorServer.java PORT DATA_FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PreparatorServer {
    private final Path data;
    private final Set<String> deleted = new HashSet<>();
    private final Map<String, String[]> edits = new HashMap<>();
    private final Map<String, List<String[]>> ratings = new HashMap<>();
    private String base;

    private PreparatorServer(Path data) {
        this.data = data;
    }

    public static HttpServer start(int port, Path data) throws IOException {
        PreparatorServer stub = new PreparatorServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                stub.send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Preparator stub on http://127.0.0.1:" + server.getAddress().getPort() + "/database.xml");
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        switch (path) {
            case "/api/items" -> send(exchange, 200, "application/xml", items(params));
            case "/api/editor/delete" -> send(exchange, 200, "application/json", editor(params, true));
            case "/api/editor/save" -> send(exchange, 200, "application/json", editor(params, false));
            case "/api/rating" -> send(exchange, 200, "application/json", rating(params, "POST".equals(exchange.getRequestMethod())));
            default -> {
                Path file = data.resolve(path.substring(1)).normalize();
                if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "not found");
                } else if (file.toString().matches(".*\\.(xml|json|gpx)")) {
                    send(exchange, 200, "application/octet-stream", Files.readString(file).replace("{{BASE}}", base));
                } else {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    exchange.getResponseBody().write(Files.readAllBytes(file));
                    exchange.close();
                }
            }
        }
    }

    private void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** Every item element of the data folder's xml files, as they are now. */
    private List<Element> allItems() throws Exception {
        List<Element> items = new ArrayList<>();
        try (Stream<Path> files = Files.list(data)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("item");
                for (int i = 0; i < nodes.getLength(); i++) items.add((Element) nodes.item(i));
            }
        }
        return items;
    }

    private synchronized String items(Map<String, String> params) throws Exception {
        List<String> guids = Arrays.asList(params.getOrDefault("guids", "").split(","));
        String section = params.get("sectionId");
        StringWriter out = new StringWriter().append("<rss>");
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Element item : allItems()) {
            Element parent = (Element) item.getParentNode();
            NodeList editors = item.getElementsByTagName("editor");
            String editorId = editors.getLength() > 0 ? ((Element) editors.item(0)).getAttribute("id") : "";
            if (deleted.contains(editorId)) continue;
            if (edits.containsKey(editorId)) {
                item.setAttribute("title", edits.get(editorId)[0]);
                item.setAttribute("category", edits.get(editorId)[1]);
            }
            if (guids.contains(item.getAttribute("guid")) && (section == null || section.equals(parent.getAttribute("guid")))) {
                transformer.transform(new DOMSource(item), new StreamResult(out));
            }
        }
        return out.append("</rss>").toString().replace("{{BASE}}", base);
    }

    /** Delete or save an editor item: only its creator may. */
    private synchronized String editor(Map<String, String> params, boolean delete) throws Exception {
        String id = params.get("id");
        for (Element item : allItems()) {
            NodeList editors = item.getElementsByTagName("editor");
            if (editors.getLength() == 0 || !((Element) editors.item(0)).getAttribute("id").equals(id) || deleted.contains(id)) continue;
            if (!((Element) editors.item(0)).getAttribute("creator").equals(params.get("creator"))) {
                return "{\"errorCode\":403,\"message\":\"not the creator\"}";
            }
            if (delete) deleted.add(id);
            else edits.put(id, new String[] {params.getOrDefault("title", ""), params.getOrDefault("category", "")});
            return "{\"errorCode\":200}";
        }
        return "{\"errorCode\":404,\"message\":\"no such item\"}";
    }

    private synchronized String rating(Map<String, String> params, boolean add) {
        List<String[]> list = ratings.computeIfAbsent(params.getOrDefault("id", ""), k -> new ArrayList<>());
        if (add) {
            int stars = Integer.parseInt(params.getOrDefault("stars", "0"));
            if (stars < 1 || stars > 5) return "{\"errorCode\":400,\"message\":\"stars 1 to 5\"}";
            list.add(new String[] {String.valueOf(stars), params.getOrDefault("comment", "")});
            return "{\"errorCode\":200}";
        }
        StringBuilder comments = new StringBuilder();
        double sum = 0;
        for (String[] r : list) {
            sum += Integer.parseInt(r[0]);
            if (comments.length() > 0) comments.append(',');
            comments.append("{\"stars\":").append(r[0]).append(",\"comment\":\"")
                .append(r[1].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"}");
        }
        return "{\"average\":" + (list.isEmpty() ? 0 : sum / list.size()) + ",\"count\":" + list.size() + ",\"comments\":[" + comments + "]}";
    }
}
