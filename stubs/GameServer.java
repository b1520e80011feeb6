// Stand-in for the game's server, not the real one: on localhost at the port of
// text entry 158 it answers each GET under that entry's path with status byte 1
// and the request text, in the keyed form that RemoteFetcher reads.
// Run it from the project's root: java stubs/GameServer.java
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GameServer {
    // Session.xorSeed, repeated
    static final int XOR_SEED = 0x5A3C96E1;

    public static void main(String[] args) throws IOException {
        start();
    }

    static HttpServer start() throws IOException {
        String base = Files.readAllLines(Paths.get("src/main/resources/text.dat")).get(158);
        URI uri = URI.create(base);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            String text = exchange.getRequestURI().toString().substring(uri.getPath().length());
            System.out.println("GameServer: request " + text);
            int n = text.length() + 2;
            byte[] plain = new byte[n];
            plain[0] = 1;
            int sum = 1;
            for (int i = 0; i < text.length(); i++) {
                plain[i + 1] = (byte) text.charAt(i);
                sum ^= plain[i + 1];
            }
            // the XOR of all bytes is -(length of entry 158), RemoteFetcher's checksum
            plain[n - 1] = (byte) (sum ^ -base.length());
            byte[] body = new byte[n + 4];
            for (int i = 0; i < 4; i++) {
                body[i] = (byte) (n >> 24 - 8 * i);
            }
            for (int i = 0; i < n; i++) {
                int j = i % 15;
                body[i + 4] = (byte) (plain[i] ^ base.charAt(j) ^ XOR_SEED >> 8 * (j % 4));
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("GameServer: listening on " + base);
        return server;
    }
}
