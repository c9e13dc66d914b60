// Stand-in for the preparator server, which cannot be had: serves the files of a data folder ("{{BASE}}"
// in its text files becomes this server's address) and does the work of the dynamic calls: items by guid
// as rss, editor delete/save checked against the item's creator, ratings kept in memory.
// Run: java stubs/server/PreparatorServer.java PORT DATA_FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PreparatorServer {
    private final Path data;
    private final Map<String, Element> edited = new HashMap<>();
    private final Map<String, List<String>> ratings = new HashMap<>();
    private String base;

    private PreparatorServer(Path data) {
        this.data = data;
    }

    public static HttpServer start(int port, Path data) throws Exception {
        PreparatorServer stub = new PreparatorServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                stub.send(exchange, 500, String.valueOf(e).getBytes());
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Preparator stub on http://127.0.0.1:" + server.getAddress().getPort() + "/database.xml");
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Path file = data.resolve(path.substring(1)).normalize();
        String body = switch (path) {
            case "/api/items" -> items(Arrays.asList(params.getOrDefault("guids", "").split(",")), params.get("sectionId"));
            case "/api/editor/delete", "/api/editor/save" -> editor(params, path.endsWith("delete"));
            case "/api/rating" -> rating(params, "POST".equals(exchange.getRequestMethod()));
            default -> file.startsWith(data) && Files.isRegularFile(file) && file.toString().matches(".*\\.(xml|json|gpx)")
                ? Files.readString(file) : null;
        };
        if (body != null) send(exchange, 200, body.replace("{{BASE}}", base).getBytes(StandardCharsets.UTF_8));
        else if (file.startsWith(data) && Files.isRegularFile(file)) send(exchange, 200, Files.readAllBytes(file));
        else send(exchange, 404, "not found".getBytes());
    }

    private void send(HttpExchange exchange, int code, byte[] bytes) throws java.io.IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** The item elements of the data folder's xml files, with the editor's changes: a deleted item is null. */
    private List<Element> allItems() throws Exception {
        List<Element> items = new ArrayList<>();
        for (Path file : Files.list(data).filter(f -> f.toString().endsWith(".xml")).toList()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                String id = editorAttribute((Element) nodes.item(i), "id");
                items.add(edited.containsKey(id) ? edited.get(id) : (Element) nodes.item(i));
            }
        }
        return items;
    }

    private static String editorAttribute(Element item, String name) {
        NodeList editors = item == null ? null : item.getElementsByTagName("editor");
        return editors == null || editors.getLength() == 0 ? "" : ((Element) editors.item(0)).getAttribute(name);
    }

    private String items(List<String> guids, String section) throws Exception {
        StringWriter out = new StringWriter().append("<rss>");
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Element item : allItems()) {
            if (item != null && guids.contains(item.getAttribute("guid"))
                && (section == null || section.equals(((Element) item.getParentNode()).getAttribute("guid")))) {
                transformer.transform(new DOMSource(item), new StreamResult(out));
            }
        }
        return out.append("</rss>").toString();
    }

    /** Deletes or renames an editor item: only its creator may. */
    private String editor(Map<String, String> params, boolean delete) throws Exception {
        String id = params.get("id");
        for (Element item : allItems()) {
            if (item == null || !editorAttribute(item, "id").equals(id)) continue;
            if (!editorAttribute(item, "creator").equals(params.get("creator"))) return "{\"errorCode\":403,\"message\":\"not the creator\"}";
            if (!delete) {
                item.setAttribute("title", params.getOrDefault("title", ""));
                item.setAttribute("category", params.getOrDefault("category", ""));
            }
            edited.put(id, delete ? null : item);
            return "{\"errorCode\":200}";
        }
        return "{\"errorCode\":404,\"message\":\"no such item\"}";
    }

    private String rating(Map<String, String> params, boolean add) {
        List<String> list = ratings.computeIfAbsent(params.getOrDefault("id", ""), k -> new ArrayList<>());
        int stars = Integer.parseInt(params.getOrDefault("stars", "0"));
        if (add && (stars < 1 || stars > 5)) return "{\"errorCode\":400,\"message\":\"stars 1 to 5\"}";
        if (add) list.add("{\"stars\":" + stars + ",\"comment\":\"" + params.getOrDefault("comment", "").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        if (add) return "{\"errorCode\":200}";
        double sum = list.stream().mapToInt(r -> Integer.parseInt(r.replaceAll("\\{\"stars\":(\\d).*", "$1"))).sum();
        return "{\"average\":" + (list.isEmpty() ? 0 : sum / list.size()) + ",\"count\":" + list.size() + ",\"comments\":[" + String.join(",", list) + "]}";
    }
}
