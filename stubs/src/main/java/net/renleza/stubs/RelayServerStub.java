package net.renleza.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * STAND-IN del servidor relay social (no es pot tindre ací): un servidor WebSocket pla a
 * localhost. Respon {@code hello} amb {@code ready}, imprimeix cada frame que rep i envia cada
 * línia de l'entrada estàndard a tots els clients connectats.
 *
 * <p>Ús: {@code java -cp stubs/target/renleza-stubs.jar net.renleza.stubs.RelayServerStub [port]}
 * (per defecte 8787).</p>
 */
public final class RelayServerStub extends WebSocketServer {

    private RelayServerStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) throws Exception {
        RelayServerStub server = new RelayServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        server.setReuseAddr(true);
        server.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
            if (!line.trim().isEmpty()) {
                server.broadcast(line.trim());
                System.out.println(">> " + line.trim());
            }
        }
        server.stop();
    }

    @Override
    public void onStart() {
        System.out.println("relay stand-in escoltant a ws://localhost:" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("client connectat: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("<< " + message);
        // El client escriu sempre el tipus primer, sense espais.
        if (message.startsWith("{\"t\":\"hello\"")) {
            conn.send("{\"t\":\"ready\"}");
            System.out.println(">> {\"t\":\"ready\"}");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("client desconnectat (" + code + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }
}
