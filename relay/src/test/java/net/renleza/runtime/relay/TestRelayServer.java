package net.renleza.runtime.relay;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Relay de prova a localhost: respon {@code hello} amb {@code ready} i guarda cada frame rebut. */
final class TestRelayServer extends WebSocketServer {

    final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);

    TestRelayServer() throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        started.await(5, TimeUnit.SECONDS);
    }

    String url() {
        return "ws://localhost:" + getPort();
    }

    /** Següent frame rebut; falla si no n'arriba cap en 5 s. */
    String next() throws InterruptedException {
        String frame = frames.poll(5, TimeUnit.SECONDS);
        if (frame == null) throw new AssertionError("cap frame del client");
        return frame;
    }

    /** Següent frame que comença pel tipus {@code t}, saltant-ne d'altres (estat inicial, refresh). */
    String next(String type) throws InterruptedException {
        String prefix = "{\"t\":\"" + type + "\"";
        for (String frame = next(); ; frame = next()) {
            if (frame.startsWith(prefix)) return frame;
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // ready surt abans que el test veja el hello, i així va davant de tot el que el test envie.
        if (message.startsWith("{\"t\":\"hello\"")) conn.send("{\"t\":\"ready\"}");
        frames.add(message);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
