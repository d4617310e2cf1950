// Stand-in for the fuel price site and the exchange-rate service, which cannot be reached here.
// It serves, on 127.0.0.1, both answers computed from a data file (stubs/prices.csv):
//   GET /                 an HTML table, one row per country with its gasoline, diesel and LPG
//                         prices: "&euro; 1,549" for EUR, "NOK 17,85" for other currencies,
//                         "n/a" in the place of a price the data lacks ("-");
//   GET /latest?base=XXX  {"base":"XXX","rates":{...}}, each rate the units of a currency that
//                         one XXX buys, from the units-per-euro column; an unknown base is a 422.
// Run: java stubs/java/standin/PriceServer.java [port] [data file]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PriceServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : "stubs/prices.csv");
        System.out.println("Serving on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the given port (0 for any free one) and returns it. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
        List<String> rows = lines.subList(1, lines.size());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/latest", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String rates = ratesJson(rows, query == null ? "" : query.replaceFirst("^base=", ""));
            reply(exchange, rates == null ? 422 : 200, rates == null ? "{\"error\":\"invalid base\"}" : rates);
        });
        server.createContext("/", exchange -> reply(exchange, 200, pricePage(rows)));
        server.start();
        return server;
    }

    static String pricePage(List<String> rows) {
        StringBuilder page = new StringBuilder("<html><body><table>\n<tr><th>Country</th><th>Gasoline</th><th>Diesel</th><th>LPG</th></tr>\n");
        for (String row : rows) {
            String[] cell = row.split(",");
            page.append("<tr><td>").append(cell[0]).append("</td>");
            for (int fuel = 3; fuel < 6; fuel++) {
                String price = cell[fuel].equals("-") ? "n/a" : cell[fuel].replace('.', ',');
                page.append("<td>").append(cell[1].equals("EUR") ? "&euro; " : cell[1] + " ").append(price).append("</td>");
            }
            page.append("</tr>\n");
        }
        return page.append("</table></body></html>\n").toString();
    }

    static String ratesJson(List<String> rows, String base) {
        Map<String, Double> unitsPerEuro = new TreeMap<>();
        for (String row : rows) {
            String[] cell = row.split(",");
            unitsPerEuro.put(cell[1], Double.parseDouble(cell[2]));
        }
        if (!unitsPerEuro.containsKey(base))
            return null;
        StringBuilder json = new StringBuilder("{\"base\":\"" + base + "\",\"rates\":{");
        for (Map.Entry<String, Double> rate : unitsPerEuro.entrySet()) {
            if (!rate.getKey().equals(base))
                json.append(String.format(Locale.ROOT, "\"%s\":%.6f,", rate.getKey(), rate.getValue() / unitsPerEuro.get(base)));
        }
        return json.substring(0, json.length() - 1) + "}}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("<") ? "text/html; charset=UTF-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
