package k780;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the K780-style weather service that the app reads; it is not that service. It
 * answers GET ?app=weather|aqi&weaid=&appkey=&sign=&format=xml on 127.0.0.1 from a data file:
 * one line a city, tab-separated: weaid, citynm, aqi, aqi_levnm, aqi_remark, then seven days,
 * each "weather,high,low,wind,winp". An unknown weaid gets a 不存在的 message; with a quota,
 * each appkey's requests past it get a 配额 message.
 *
 * Run: java stubs/k780/K780Stub.java [port, 8780] [data file, stubs/k780/cities.tsv] [quota, 0 = none]
 */
public class K780Stub {
    private final Map<String, String[]> cities = new HashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private final int quota;
    private final HttpServer server;

    public K780Stub(int port, Path data, int quota) throws IOException {
        this.quota = quota;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split("\t");
                cities.put(fields[0], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its mikuweather.api property. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mwa/weather.php";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String reply(Map<String, String> query) {
        String appkey = query.getOrDefault("appkey", "");
        int count = requests.merge(appkey, 1, Integer::sum);
        if (quota > 0 && count > quota)
            return "<root><success>0</success><msgid>1000555</msgid><msg>appkey今日请求配额已用完</msg></root>";
        String[] city = cities.get(query.getOrDefault("weaid", ""));
        if (city == null)
            return "<root><success>0</success><msgid>1000701</msgid><msg>weaid不存在的城市</msg></root>";
        if ("aqi".equals(query.get("app")))
            return "<root><success>1</success><result><weaid>" + city[0] + "</weaid><citynm>" + city[1]
                    + "</citynm><aqi>" + city[2] + "</aqi><aqi_levnm>" + city[3] + "</aqi_levnm><aqi_remark>"
                    + city[4] + "</aqi_remark></result></root>";
        StringBuilder xml = new StringBuilder("<root><success>1</success><result>");
        for (int i = 0; i < 7; i++) {
            String[] day = city[5 + i].split(",");
            xml.append("<item_").append(i).append("><weaid>").append(city[0]).append("</weaid><days>")
                    .append(LocalDate.now().plusDays(i)).append("</days><citynm>").append(city[1])
                    .append("</citynm><temperature>").append(day[1]).append("℃/").append(day[2])
                    .append("℃</temperature><weather>").append(day[0]).append("</weather><wind>").append(day[3])
                    .append("</wind><winp>").append(day[4]).append("</winp><temp_high>").append(day[1])
                    .append("</temp_high><temp_low>").append(day[2]).append("</temp_low></item_").append(i).append(">");
        }
        return xml.append("</result></root>").toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] body = reply(query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        K780Stub stub = new K780Stub(args.length > 0 ? Integer.parseInt(args[0]) : 8780,
                Paths.get(args.length > 1 ? args[1] : "stubs/k780/cities.tsv"),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("K780 stand-in at " + stub.address());
    }
}
