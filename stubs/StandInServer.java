// Servidor substituto do backend PHP do launcher, que não faz parte do projeto: serve nesta máquina
// as chamadas que a app faz, com dados em arquivos de texto de stubs/ que uma pessoa edita.
// A ativação é uma licença e continua valendo: check_activation.php sempre recusa ("pending").
// Uso, da raiz do projeto: java stubs/StandInServer.java [porta]   (padrão 8080, o de ServerResolver)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StandInServer {

    static final Path DIR = Path.of("stubs").toAbsolutePath();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("Servidor substituto em http://localhost:" + port + "/");
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // Linhas de dados de um arquivo: sem as vazias e os comentários (#), campos separados por |
    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve(file))) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\s*\\|\\s*"));
        }
        return rows;
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        String code = query == null ? "" : query.replaceFirst("^code=", "");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String json;
        switch (path) {
            case "app_info.php" -> {
                Properties info = new Properties();
                try (Reader reader = Files.newBufferedReader(DIR.resolve("app_info.properties"))) {
                    info.load(reader);
                }
                json = "{\"latest_version\": " + Integer.parseInt(info.getProperty("latest_version"))
                    + ", \"force_update\": " + Boolean.parseBoolean(info.getProperty("force_update"))
                    + ", \"apk_url\": " + q(base + info.getProperty("apk")) + "}";
            }
            case "check_activation.php" -> json = "{\"status\": \"pending\", \"expiration_date\": \"\"}";
            case "apps.php" -> {
                List<String> apps = new ArrayList<>();
                for (String[] app : rows("apps.txt")) {
                    apps.add("{\"name\": " + q(app[0]) + ", \"package\": " + q(app[1])
                        + ", \"apk_url\": " + q(base + app[2]) + ", \"icon_url\": " + q(base + app[3]) + "}");
                }
                json = "[" + String.join(", ", apps) + "]";
            }
            case "commands.php" -> {
                // Cada comando do código é entregue uma vez e sai do arquivo
                List<String> commands = new ArrayList<>(), kept = new ArrayList<>();
                for (String line : Files.readAllLines(DIR.resolve("commands.txt"))) {
                    String[] command = line.split("\\s*\\|\\s*");
                    if (!line.startsWith("#") && command.length == 3 && command[0].equals(code)) {
                        commands.add("{\"command\": " + q(command[1]) + ", \"packageName\": " + q(command[2]) + "}");
                    } else {
                        kept.add(line);
                    }
                }
                Files.write(DIR.resolve("commands.txt"), kept);
                json = "[" + String.join(", ", commands) + "]";
            }
            default -> json = null;
        }
        Path file = DIR.resolve(path).normalize();
        byte[] body = json != null ? json.getBytes(StandardCharsets.UTF_8)
            : file.startsWith(DIR.resolve("files")) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body == null ? " 404" : ""));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", json != null ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
