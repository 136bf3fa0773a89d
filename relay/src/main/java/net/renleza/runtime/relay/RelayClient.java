/*
 * Keeps one background WebSocket session to a relay server alive, reconnecting with growing,
 * jittered delays until the session token expires or the server rejects it for auth or version. A
 * reader thread (run and session) sends a hello, waits for ready, then turns incoming frames into
 * volatile snapshots and bounded queues that game code polls through the Relay getters. Game-side
 * setters bump version counters or queue frames under one shared lock and notify it, and a writer
 * thread started on each ready wakes, diffs those versions against what it last sent, and writes
 * only the changes or a ping. Every disconnect clears the received state and the outbox, so
 * nothing from an earlier session leaks into the next.
 */
package net.renleza.runtime.relay;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * Implementació real del client (JDK pur). Manté una connexió WebSocket persistent al
 * relay amb reconnexió amb backoff i jitter, i un loop d'escriptura que envia l'estat
 * d'aquest servidor i els UUIDs d'aquesta instància (amb ping d'heartbeat i renovació
 * del token).
 */
public final class RelayClient implements Relay {

    /** Versió de protocol que parla aquest client. */
    static final int PROTOCOL_VERSION = 1;

    /**
     * Upper bound on how many player UUIDs are kept from setPlayers, and on how many peers and
     * friends are accepted from the server.
     */
    private static final int MAX_PLAYERS = 200;
    /**
     * Writer idle wait between pings; also added to 45,000 ms to form the 70,000 ms value passed
     * to WsClient.connect.
     */
    private static final long HEARTBEAT_MS = 25_000;
    /** Marge abans de caducar per demanar un token de sessió nou. */
    private static final long REFRESH_SESSION_MS = 8_640_000L;
    /**
     * Minimum gap between refresh requests: 10 × 60 × 1000 = 600,000 ms, so a pending renewal is
     * requested again at most every ten minutes.
     */
    private static final long REFRESH_RETRY_MS = 10L * 60 * 1000;

    /**
     * The token and its expiry are volatile because the reader thread rotates them while the
     * writer thread reads them.
     */
    private final URI uri;
    /** Token de sessió (rotat en rebre un frame "token"). */
    private volatile String token;
    /** Caducitat absoluta del token de sessió (ms). */
    private volatile long expiresAt;
    /** Anticipació amb què demanem la renovació (per defecte unes 2,4 h; tests, menys). */
    private final long refreshBeforeMs;
    /**
     * Read and written only by the writer thread inside the lock; starting at 0 lets the first
     * check succeed at once.
     */
    private long lastRefreshAttempt = 0;
    private final String clientVersion;
    private final String mcVersion;
    private final Consumer<String> log;
    /**
     * Delays in ms indexed by consecutive failures; the last entry is reused once failures exceed
     * the array length.
     */
    private final long[] backoffMs;
    private final Random random = new Random();

    /**
     * Guards address, gameUuid, gameName, players, equipped, their version counters and the
     * outbox; notifyAll on it wakes the writer.
     */
    private final Object lock = new Object();

    /** Estat d'aquest servidor a enviar (guardat per la lock). */
    private String address;
    /**
     * Cleared together with gameName whenever the address is set to null.
     */
    private UUID gameUuid;
    private String gameName;
    private long serverVersion;

    /** UUIDs d'aquesta instància (guardat per la lock). */
    private Set<UUID> players = Collections.emptySet();
    /**
     * Incremented on each real change; the writer compares it against its own last-sent copy
     * instead of comparing the sets.
     */
    private long playersVersion;

    /** Frames pendents d'enviar (guardat per la lock). */
    private final ArrayDeque<String> outbox = new ArrayDeque<>();
    /**
     * Outbox capacity; when full, enqueue drops the oldest frame so the newest user actions win.
     */
    private static final int MAX_OUTBOX = 8;

    /** Emotes entrants fora del tick (llegits pel tick). */
    private final ConcurrentLinkedQueue<Relay.EmoteEvent> incomingEmotes = new ConcurrentLinkedQueue<>();
    /**
     * Cap checked before adding, so the emote queue stops growing at 64 until the game polls it.
     */
    private static final int MAX_INCOMING_EMOTES = 64;
    /** Estat social rebut del relay. */
    private volatile Relay.Social social = Relay.Social.EMPTY;
    /** Notificacions entrants de la safata (poll-and-clear). */
    private final ConcurrentLinkedQueue<Relay.FriendEvent> friendEvents = new ConcurrentLinkedQueue<>();
    /**
     * Same bounding rule for friend notifications; friend results use a literal cap of 16 in
     * session.
     */
    private static final int MAX_FRIEND_EVENTS = 16;
    /** Resultats d'accions demanades (poll-and-clear). */
    private final ConcurrentLinkedQueue<Relay.FriendResult> friendResults = new ConcurrentLinkedQueue<>();

    /** Cosmètics equipats d'aquesta instància (guardat per la lock). */
    private Map<String, String> equipped = Collections.emptyMap();
    /**
     * Starts at 0; writeLoop uses it to decide whether equipped slots must be sent on connect.
     */
    private long equippedVersion;

    /** Amics en línia d'aquest servidor + els seus cosmètics equipats (actualitzats pel lector). */
    private volatile Set<UUID> peers = Collections.emptySet();
    /**
     * Replaced wholesale on each peers frame, so readers always see a complete, unmodifiable
     * snapshot.
     */
    private volatile Map<UUID, Map<String, String>> peerEquipped = Collections.emptyMap();

    /**
     * True only between a ready frame and the end of that session; enqueue and connected() both
     * depend on it.
     */
    private volatile boolean ready;
    private volatile boolean stopped;
    /**
     * The reader thread; stop() interrupts it to break out of the backoff sleep.
     */
    private Thread thread;

    /** Fàbrica de producció: llegeix la sessió del launcher i arrenca el client. */
    public static Relay start(String sessionPath, String clientVersion, String mcVersion, Consumer<String> log) {
        // A missing or blank path means no relay configured, returning the no-op Relay without
        // logging.
        if (sessionPath == null || sessionPath.trim().isEmpty()) return Relay.NONE;
        try {
            String json = new String(Files.readAllBytes(Paths.get(sessionPath)), StandardCharsets.UTF_8);
            Object parsed = Json.parse(json);
            if (!(parsed instanceof Map)) throw new IllegalArgumentException("no és un objecte");
            Map<?, ?> m = (Map<?, ?>) parsed;
            Object u = m.get("url");
            Object t = m.get("token");
            Object e = m.get("expiresAt");
            // The JSON parser yields numbers as Double, so a numeric expiresAt is required and a
            // string expiry counts as missing.
            if (!(u instanceof String) || !(t instanceof String) || !(e instanceof Double)) {
                throw new IllegalArgumentException("camps absents");
            }
            URI uri = URI.create((String) u);
            // Rejecting here throws into the catch below, so the reason is logged and the no-op
            // Relay returned.
            if (!allowed(uri)) throw new IllegalArgumentException("URL no permesa (cal wss, o ws només a localhost)");
            long expiresAt = ((Double) e).longValue();
            // An already expired session is not started at all, avoiding a thread that would exit
            // on its first loop check.
            if (expiresAt <= System.currentTimeMillis()) {
                log.accept("relay: la sessió del launcher ha caducat; sense relay");
                return Relay.NONE;
            }
            // The backoff ladder: 2 s, 5 s, 15 s, 30 s, then 60 s for every later failure.
            RelayClient client = new RelayClient(uri, (String) t, expiresAt, clientVersion, mcVersion, log,
                    new long[]{2000, 5000, 15000, 30000, 60000});
            client.begin();
            log.accept("relay: connectant a " + uri.getHost());
            return client;
        } catch (NoSuchFileException nf) {
            return Relay.NONE;
        } catch (Throwable t) {
            log.accept("relay: sessió invàlida, sense relay: " + t);
            return Relay.NONE;
        }
    }

    /** ws en clar només a localhost; qualsevol altra cosa ha de ser wss. */
    static boolean allowed(URI uri) {
        if ("wss".equals(uri.getScheme())) return uri.getHost() != null;
        String host = uri.getHost();
        return "ws".equals(uri.getScheme())
                && ("localhost".equals(host) || "127.0.0.1".equals(host));
    }

    /** Visible per a tests: parametritza uri/token i el backoff. */
    RelayClient(URI uri, String token, long expiresAt, String clientVersion, String mcVersion, Consumer<String> log, long[] backoffMs) {
        this(uri, token, expiresAt, clientVersion, mcVersion, log, backoffMs, REFRESH_SESSION_MS);
    }

    /**
     * Null version strings become empty so the hello frame always carries string values.
     */
    RelayClient(URI uri, String token, long expiresAt, String clientVersion, String mcVersion, Consumer<String> log, long[] backoffMs, long refreshBeforeMs) {
        this.refreshBeforeMs = refreshBeforeMs;
        this.uri = uri;
        this.token = token;
        this.expiresAt = expiresAt;
        this.clientVersion = clientVersion == null ? "" : clientVersion;
        this.mcVersion = mcVersion == null ? "" : mcVersion;
        this.log = log;
        this.backoffMs = backoffMs;
    }

    /**
     * Daemon so that the reader never keeps the JVM alive on shutdown.
     */
    void begin() {
        thread = new Thread(this::run, "renleza-relay");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The flag is set before waking, so a writer woken by notifyAll sees stopped and returns, and
     * the interrupt ends a reader asleep in backoff.
     */
    void stop() {
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public boolean connected() {
        return ready;
    }

    @Override
    public boolean isPeer(UUID gameUuid) {
        // Peers hold game UUIDs from the latest peers frame; null is simply not a peer.
        return gameUuid != null && peers.contains(gameUuid);
    }

    @Override
    public Map<String, String> equippedOf(UUID gameUuid) {
        // Returns an empty map instead of null so callers can iterate without checks.
        Map<String, String> m = gameUuid == null ? null : peerEquipped.get(gameUuid);
        return m == null ? Collections.emptyMap() : m;
    }

    @Override
    public void emote(String emoteId) {
        // A null id is allowed and sent as JSON null; a non-null id must be 12 lowercase hex chars
        // or nothing is sent.
        if (emoteId != null && !validId(emoteId)) return; // format inventat → ni l'envio
        enqueue("{\"t\":\"emote\",\"id\":" + (emoteId == null ? "null" : "\"" + emoteId + "\"") + "}");
    }

    private void enqueue(String frame) {
        // Actions taken while disconnected are dropped rather than replayed after the next
        // connect.
        if (!ready) return; // sense connexió no es cola res (l'acció morta no s'encua)
        synchronized (lock) {
            // Example: with 8 frames queued, a ninth removes the first, keeping the size at 8.
            if (outbox.size() >= MAX_OUTBOX) outbox.pollFirst();
            outbox.addLast(frame);
            lock.notifyAll();
        }
    }

    @Override
    public Relay.Social social() {
        return social;
    }

    @Override
    public Relay.FriendEvent pollFriendEvent() {
        return friendEvents.poll();
    }

    @Override
    public Relay.FriendResult pollFriendResult() {
        return friendResults.poll();
    }

    @Override
    public void addFriend(String query) {
        if (!validName(query)) return; // format invàlid
        enqueue("{\"t\":\"friend_add\",\"q\":\"" + query + "\"}");
    }

    @Override
    public void blockFriend(String uuid32) {
        if (validUuid32(uuid32)) enqueue("{\"t\":\"friend_block\",\"uuid\":\"" + uuid32 + "\"}");
    }

    @Override
    public void unblockFriend(String uuid32) {
        if (validUuid32(uuid32)) enqueue("{\"t\":\"friend_unblock\",\"uuid\":\"" + uuid32 + "\"}");
    }

    @Override
    public void setSocialEnabled(boolean enabled) {
        enqueue("{\"t\":\"social_enable\",\"value\":" + enabled + "}");
    }

    @Override
    public void setSocialSettings(String status, Boolean hideServer, String allowRequests) {
        StringBuilder sb = new StringBuilder("{\"t\":\"social_settings\"");
        if (status != null) {
            // Any invalid value aborts the whole call, so no partial settings frame is sent; e.g.
            // ("busy", null, "x") sends nothing.
            if (!status.equals("online") && !status.equals("busy") && !status.equals("invisible")) return;
            sb.append(",\"status\":\"").append(status).append('"');
        }
        if (hideServer != null) sb.append(",\"hideServer\":").append(hideServer.booleanValue());
        if (allowRequests != null) {
            if (!allowRequests.equals("all") && !allowRequests.equals("none")) return;
            sb.append(",\"allowRequests\":\"").append(allowRequests).append('"');
        }
        // The base string has no comma, so a comma means at least one field was appended; with all
        // three arguments null nothing is sent.
        if (sb.indexOf(",") < 0) return; // res a canviar
        enqueue(sb.append('}').toString());
    }

    @Override
    public void deleteSocialData() {
        enqueue("{\"t\":\"social_delete\"}");
    }

    @Override
    public void respondFriend(String requesterUuid32, boolean accept) {
        if (!validUuid32(requesterUuid32)) return;
        enqueue("{\"t\":\"friend_respond\",\"uuid\":\"" + requesterUuid32 + "\",\"accept\":" + accept + "}");
    }

    @Override
    public void removeFriend(String friendUuid32) {
        if (!validUuid32(friendUuid32)) return;
        enqueue("{\"t\":\"friend_remove\",\"uuid\":\"" + friendUuid32 + "\"}");
    }

    @Override
    public Relay.EmoteEvent pollEmote() {
        return incomingEmotes.poll();
    }

    @Override
    public void setEquipped(Map<String, String> slots) {
        // TreeMap keeps slots sorted, so equal contents compare equal and produce the same key
        // order in the equipped frame.
        Map<String, String> clean = new TreeMap<>();
        if (slots != null) for (Map.Entry<String, String> e : slots.entrySet()) {
            if (validSlot(e.getKey()) && validId(e.getValue())) clean.put(e.getKey(), e.getValue());
        }
        synchronized (lock) {
            // Map equality is by contents, so re-sending the same slots neither bumps the version
            // nor wakes the writer.
            if (clean.equals(equipped)) return;
            equipped = Collections.unmodifiableMap(clean);
            equippedVersion++;
            lock.notifyAll();
        }
    }

    /** Slots coneguts. */
    static final List<String> SLOTS = Arrays.asList("head", "face", "back", "body", "feet");

    static boolean validSlot(String s) {
        return s != null && SLOTS.contains(s);
    }

    static boolean validId(String id) {
        // Ids must be exactly 12 chars of 0-9 or a-f; uppercase hex is rejected.
        if (id == null || id.length() != 12) return false;
        for (int i = 0; i < 12; i++) {
            char c = id.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    @Override
    public void setServer(String address, UUID gameUuid, String gameName) {
        synchronized (lock) {
            // Without an address the game identity is meaningless, so it is dropped before
            // comparing against the stored state.
            if (address == null) {
                gameUuid = null;
                gameName = null;
            }
            // Unchanged state returns early so the writer is not woken to resend an identical
            // server frame.
            if (equal(this.address, address) && equal(this.gameUuid, gameUuid) && equal(this.gameName, gameName)) {
                return;
            }
            this.address = address;
            this.gameUuid = gameUuid;
            this.gameName = gameName;
            serverVersion++;
            lock.notifyAll();
        }
    }

    @Override
    public void setPlayers(Collection<UUID> uuids) {
        Set<UUID> set = new HashSet<>();
        if (uuids != null) {
            for (UUID u : uuids) {
                // Nulls are skipped and at most 200 distinct UUIDs are kept, in the input
                // collection's iteration order.
                if (u != null && set.size() < MAX_PLAYERS) set.add(u);
            }
        }
        synchronized (lock) {
            if (set.equals(players)) return;
            players = Collections.unmodifiableSet(set);
            playersVersion++;
            lock.notifyAll();
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reader loop: each pass runs one session, resets shared state, then sleeps a backoff delay
     * before reconnecting.
     */
    private void run() {
        int failures = 0;
        while (!stopped) {
            // The token is never renewed without a live session, so once it expires there is
            // nothing valid to reconnect with.
            if (System.currentTimeMillis() >= expiresAt) {
                log.accept("relay: el token de sessió ha caducat; sense relay fins a la propera partida");
                return;
            }
            boolean sessionReady = false;
            long retryHintMs = 0;
            try {
                Outcome out = session();
                sessionReady = out.reachedReady;
                retryHintMs = out.extraWaitMs;
                // A bye with reason auth or version is fatal: the state is cleared and the thread
                // ends without retrying.
                if (out.fatal) {
                    ready = false;
                    peers = Collections.emptySet();
                    peerEquipped = Collections.emptyMap();
                    social = Relay.Social.EMPTY;
                    log.accept("relay: connexió descartada (" + out.reason + "); no es reintenta");
                    return;
                }
                if (out.reason != null) log.accept("relay: tancat pel servidor (" + out.reason + ")");
            } catch (Throwable t) {
                if (stopped) return;
                log.accept("relay: connexió perduda: " + t);
            }
            // Runs after both a normal close and a thrown exception, so stale peers, social state
            // and queued events never survive a disconnect.
            ready = false;
            peers = Collections.emptySet();
            peerEquipped = Collections.emptyMap();
            social = Relay.Social.EMPTY;
            friendEvents.clear();
            friendResults.clear();
            incomingEmotes.clear();
            synchronized (lock) {
                outbox.clear();
            }
            if (stopped) return;

            // A session that reached ready resets the count to 0, so the delay calculation below
            // still uses the first step.
            failures = sessionReady ? 0 : failures + 1;
            // Clamps to 1..length then converts to an index: failures 0 or 1 → 2000 ms, 3 → 15000
            // ms, 9 → 60000 ms.
            int step = Math.min(Math.max(failures, 1), backoffMs.length) - 1;
            long delay = Math.max(retryHintMs, backoffMs[step]);
            // Adds up to a quarter of random jitter: a 2000 ms delay becomes 2000–2499 ms;
            // Math.max avoids nextInt(0).
            delay = delay + random.nextInt((int) Math.max(1, delay / 4));
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Result of one session: whether ready was reached, whether to give up, an extra wait and the
     * server's bye reason.
     */
    private static final class Outcome {
        boolean reachedReady;
        boolean fatal;
        long extraWaitMs;
        String reason;
    }

    /** Una connexió: hello/ready, després escriu (UUIDs + ping) i llegeix peers fins que cau. */
    private Outcome session() throws Exception {
        Outcome out = new Outcome();
        // Connection failures throw out of session and are logged by run as a lost connection.
        WsClient ws = WsClient.connect(uri, 8000, (int) (HEARTBEAT_MS + 45000));
        Thread writer = null;
        try {
            // The hello carries protocol version, current token and versions; nothing else is sent
            // until the server answers ready.
            ws.sendText("{\"t\":\"hello\",\"v\":" + PROTOCOL_VERSION + ",\"token\":" + Json.quote(token)
                    + ",\"clientVersion\":" + Json.quote(clientVersion)
                    + ",\"mc\":" + Json.quote(mcVersion) + "}");

            while (!stopped) {
                String frame = ws.readText();
                // A null frame means the connection ended, returning an Outcome without a reason.
                if (frame == null) break;
                Object parsed;
                try {
                    parsed = Json.parse(frame);
                } catch (IllegalArgumentException bad) {
                    // Malformed JSON aborts the session as an I/O error, causing a reconnect,
                    // whereas valid non-object JSON is skipped.
                    throw new IOException("JSON invàlid del servidor");
                }
                if (!(parsed instanceof Map)) continue;
                Map<?, ?> msg = (Map<?, ?>) parsed;
                Object type = msg.get("t");

                // The writer starts only after ready, so state frames never precede
                // authentication.
                if ("ready".equals(type)) {
                    ready = true;
                    out.reachedReady = true;
                    log.accept("relay: connectat");
                    // The writer shares ws with this reader; it is interrupted in the finally
                    // block and also stops on its own when the socket fails.
                    writer = new Thread(() -> writeLoop(ws), "renleza-relay-writer");
                    writer.setDaemon(true);
                    writer.start();
                } else if ("peers".equals(type)) {
                    // Both snapshots come from the same list; a peer appears in peerEquipped only
                    // if it has at least one valid slot.
                    peers = parsePeers(msg.get("peers"));
                    peerEquipped = parsePeerEquipped(msg.get("peers"));
                } else if ("emote".equals(type)) {
                    Object gu = msg.get("gameUuid");
                    Object emoteId = msg.get("id");
                    UUID gameUuid = gu instanceof String ? parseUuid((String) gu) : null;
                    // Emotes are accepted only from current peers, checked against the latest
                    // peers snapshot.
                    boolean idOk = emoteId == null
                            || (emoteId instanceof String && validId((String) emoteId));
                    // només d'amics d'aquest servidor, en una cua acotada
                    if (gameUuid != null && idOk && peers.contains(gameUuid)
                            && incomingEmotes.size() < MAX_INCOMING_EMOTES) {
                        incomingEmotes.add(new Relay.EmoteEvent(gameUuid, (String) emoteId));
                    }
                } else if ("friends".equals(type)) {
                    social = parseSocial(msg);
                } else if ("friend_result".equals(type)) {
                    Object op = msg.get("op");
                    Object result = msg.get("result");
                    // Both op and result must be lowercase words of 1–16 chars; extra results
                    // beyond 16 queued are dropped.
                    if (op instanceof String && result instanceof String
                            && validWord((String) op) && validWord((String) result)
                            && friendResults.size() < 16) {
                        friendResults.add(new Relay.FriendResult((String) op, (String) result));
                    }
                } else if ("friend_event".equals(type)) {
                    Object kind = msg.get("kind");
                    Object name = msg.get("name");
                    // Only kinds request, accepted and online are accepted, with a valid
                    // Minecraft-style name.
                    if (kind instanceof String && name instanceof String && validName((String) name)
                            && friendEvents.size() < MAX_FRIEND_EVENTS
                            && ("request".equals(kind) || "accepted".equals(kind) || "online".equals(kind))) {
                        friendEvents.add(new Relay.FriendEvent((String) kind, (String) name));
                    }
                } else if ("token".equals(type)) {
                    // Reply to the refresh frame sent by the writer; the new token is used for the
                    // next hello after a reconnect.
                    applyNewToken(msg.get("token"), msg.get("expiresAt"));
                } else if ("bye".equals(type)) {
                    Object reason = msg.get("reason");
                    out.reason = String.valueOf(reason);
                    // Any other reason is non-fatal; rate forces at least 60,000 ms before the
                    // next attempt.
                    out.fatal = "auth".equals(reason) || "version".equals(reason);
                    if ("rate".equals(reason)) out.extraWaitMs = 60_000;
                    break;
                } else if ("error".equals(type)) {
                    log.accept("relay: el servidor ha rebutjat un missatge (" + msg.get("code") + ")");
                }
            }
        } finally {
            // Closing the socket before interrupting the writer makes any blocked write fail, so
            // the writer cannot outlive the session.
            ws.close();
            if (writer != null) writer.interrupt();
        }
        return out;
    }

    /** Adopta un token nou del servidor (només si caduca més tard que l'actual). */
    private void applyNewToken(Object newToken, Object newExpiresAt) {
        if (!(newToken instanceof String) || !(newExpiresAt instanceof Double)) return;
        long exp = ((Double) newExpiresAt).longValue();
        // A token that does not extend the expiry is ignored, so a stale or replayed frame cannot
        // shorten the session.
        if (((String) newToken).isEmpty() || exp <= expiresAt) return;
        token = (String) newToken;
        expiresAt = exp;
        log.accept("relay: token de sessió renovat");
    }

    /** Extreu els UUIDs (hex de 32) del missatge {@code peers}, acotats i tolerants a dades brutes. */
    static Set<UUID> parsePeers(Object peersField) {
        if (!(peersField instanceof List)) return Collections.emptySet();
        Set<UUID> out = new HashSet<>();
        for (Object o : (List<?>) peersField) {
            if (!(o instanceof Map)) continue;
            Object hex = ((Map<?, ?>) o).get("gameUuid");
            UUID u = hex instanceof String ? parseUuid((String) hex) : null;
            // Entries without a parseable 32-hex gameUuid are skipped; duplicates collapse in the
            // set.
            if (u != null && out.size() < MAX_PLAYERS) out.add(u);
        }
        return Collections.unmodifiableSet(out);
    }

    /** Minúscules i guió baix, d'1 a 16 caràcters. */
    static boolean validWord(String s) {
        if (s == null || s.isEmpty() || s.length() > 16) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only a-z and underscore; digits and uppercase fail.
            if (!((c >= 'a' && c <= 'z') || c == '_')) return false;
        }
        return true;
    }

    /** Codi d'amic: 8 caràcters A-Z o 2-9 (validem el format, no els retoquem). */
    static boolean validCode(String s) {
        if (s == null || s.length() != 8) return false;
        for (int i = 0; i < 8; i++) {
            char c = s.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= '2' && c <= '9'))) return false;
        }
        return true;
    }

    /** UUID sense guions en minúscules (com el parsegem del relay). */
    static boolean validUuid32(String s) {
        if (s == null || s.length() != 32) return false;
        for (int i = 0; i < 32; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /** Nom Minecraft: 1-16, lletres, xifres i guió baix. */
    static boolean validName(String s) {
        if (s == null || s.isEmpty() || s.length() > 16) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_')) return false;
        }
        return true;
    }

    /** Adreça de servidor d'un amic: host o host:port de fins a 100 caràcters. */
    static boolean validServer(String s) {
        if (s == null || s.isEmpty() || s.length() > 100) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || c == '.' || c == '-' || c == ':')) return false;
        }
        return true;
    }

    /**
     * Builds a bounded list of uuid/name pairs, dropping any entry with an invalid uuid or name.
     */
    private static List<Relay.Request> people(Object field, int max) {
        List<Relay.Request> out = new ArrayList<>();
        if (field instanceof List) for (Object o : (List<?>) field) {
            // Once max entries are kept, the remaining items are skipped rather than breaking out
            // of the loop.
            if (!(o instanceof Map) || out.size() >= max) continue;
            Object u = ((Map<?, ?>) o).get("uuid");
            Object n = ((Map<?, ?>) o).get("name");
            if (u instanceof String && validUuid32((String) u) && n instanceof String && validName((String) n)) {
                out.add(new Relay.Request((String) u, (String) n));
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** Extreu l'estat social rebut; valors desconeguts → camp descartat (defensiu). */
    static Relay.Social parseSocial(Map<?, ?> msg) {
        Object meField = msg.get("me");
        // If social is not explicitly enabled, the whole snapshot is EMPTY and the friend lists
        // are ignored.
        if (!(meField instanceof Map) || !Boolean.TRUE.equals(((Map<?, ?>) meField).get("enabled"))) {
            return Relay.Social.EMPTY;
        }
        Map<?, ?> me = (Map<?, ?>) meField;
        Object code = me.get("code");
        Object st = me.get("status");
        Object ar = me.get("allowRequests");
        Relay.Me myMe = new Relay.Me(
                code instanceof String && validCode((String) code) ? (String) code : "",
                "busy".equals(st) ? "busy" : "invisible".equals(st) ? "invisible" : "online",
                Boolean.TRUE.equals(me.get("hideServer")),
                "none".equals(ar) ? "none" : "all");

        List<Relay.Friend> friends = new ArrayList<>();
        Object fs = msg.get("friends");
        if (fs instanceof List) for (Object o : (List<?>) fs) {
            if (!(o instanceof Map) || friends.size() >= MAX_PLAYERS) continue;
            Map<?, ?> f = (Map<?, ?>) o;
            Object u = f.get("uuid");
            Object n = f.get("name");
            Object s = f.get("status");
            Object sv = f.get("server");
            if (!(u instanceof String) || !validUuid32((String) u)
                    || !(n instanceof String) || !validName((String) n)) continue;
            boolean on = Boolean.TRUE.equals(f.get("online"));
            // Offline friends are always offline; an online friend is busy only when so reported,
            // otherwise online.
            String status = on && "busy".equals(s) ? "busy" : on ? "online" : "offline";
            // Server and serverPrivate are kept only for online friends, and an invalid server
            // string becomes null.
            String server = on && sv instanceof String && validServer((String) sv) ? (String) sv : null;
            friends.add(new Relay.Friend((String) u, (String) n, status, on, server,
                    on && Boolean.TRUE.equals(f.get("serverPrivate"))));
        }
        return new Relay.Social(true, myMe, Collections.unmodifiableList(friends),
                people(msg.get("incoming"), 50), people(msg.get("outgoing"), 50),
                people(msg.get("blocked"), 200));
    }

    /** Extreu els equipats dels amics del frame peers; inversemblant o invàlid → descartat. */
    static Map<UUID, Map<String, String>> parsePeerEquipped(Object peersField) {
        if (!(peersField instanceof List)) return Collections.emptyMap();
        Map<UUID, Map<String, String>> out = new HashMap<>();
        for (Object o : (List<?>) peersField) {
            // The 200 cap counts only peers that had valid slots, since empty ones are never
            // added.
            if (!(o instanceof Map) || out.size() >= MAX_PLAYERS) continue;
            Map<?, ?> peer = (Map<?, ?>) o;
            Object hex = peer.get("gameUuid");
            Object eq = peer.get("equipped");
            UUID u = hex instanceof String ? parseUuid((String) hex) : null;
            if (u == null || !(eq instanceof Map)) continue;
            Map<String, String> slots = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) eq).entrySet()) {
                if (e.getKey() instanceof String && e.getValue() instanceof String
                        && validSlot((String) e.getKey()) && validId((String) e.getValue())) {
                    slots.put((String) e.getKey(), (String) e.getValue());
                }
            }
            // Peers whose slots were all invalid are left out, so equippedOf returns an empty map
            // for them.
            if (!slots.isEmpty()) out.put(u, Collections.unmodifiableMap(slots));
        }
        return Collections.unmodifiableMap(out);
    }

    static UUID parseUuid(String hex32) {
        // Only exactly 32 chars are accepted; dashed UUIDs are 36 and return null.
        if (hex32 == null || hex32.length() != 32) return null;
        try {
            // The first 16 hex digits form the high 64 bits and the last 16 the low bits; unsigned
            // parsing lets values above the signed range, such as ffff…, fit.
            long hi = Long.parseUnsignedLong(hex32.substring(0, 16), 16);
            long lo = Long.parseUnsignedLong(hex32.substring(16), 16);
            return new UUID(hi, lo);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String hex(UUID u) {
        // Inverse of parseUuid: 32 zero-padded lowercase hex chars, e.g. high 1 and low 2 give
        // fifteen zeros, 1, fifteen zeros, 2.
        return String.format("%016x%016x", u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    /** Envia estat al relay (quan canvia) i el heartbeat de ping periòdic. */
    private void writeLoop(WsClient ws) {
        // Versions start at 0, so −1 forces the server and players frames to be sent once right
        // after each connect.
        long sentServer = -1;
        long sentPlayers = -1;
        long sentEquipped;
        // An empty equipment set is marked as already sent, while a non-empty one gets −1 and is
        // uploaded at once.
        synchronized (lock) {
            // si ja tenim equipat en arrencar, el pugem al connectar (no esperem un canvi)
            sentEquipped = equipped.isEmpty() ? equippedVersion : -1;
        }
        try {
            while (!stopped) {
                String serverFrame = null;
                String playersFrame = null;
                String equippedFrame = null;
                List<String> pending = new ArrayList<>();
                boolean renewSession = false;
                // All state is copied into local frames under the lock, and socket writes happen
                // after releasing it so setters never block on I/O.
                synchronized (lock) {
                    if (sentServer == serverVersion && sentPlayers == playersVersion
                            && sentEquipped == equippedVersion && outbox.isEmpty()) {
                        lock.wait(HEARTBEAT_MS);
                    }
                    if (stopped) return;
                    // Renovació del token quan queda poc marge; com a molt un intent
                    // cada REFRESH_RETRY_MS.
                    long now = System.currentTimeMillis();
                    // With the default margin of 8,640,000 ms (2.4 h), renewal starts once less
                    // than that remains before expiry.
                    long left = expiresAt - now;
                    if (left <= refreshBeforeMs
                            && now - lastRefreshAttempt >= REFRESH_RETRY_MS) {
                        lastRefreshAttempt = now;
                        renewSession = true;
                    }
                    // Only the latest state per kind is sent: several changes while disconnected
                    // or waiting collapse into one frame.
                    if (sentServer != serverVersion) {
                        sentServer = serverVersion;
                        serverFrame = address == null
                                ? "{\"t\":\"server\",\"address\":null}"
                                : "{\"t\":\"server\",\"address\":" + Json.quote(address)
                                + ",\"gameUuid\":\"" + hex(gameUuid)
                                + "\",\"gameName\":" + Json.quote(gameName) + "}";
                    }
                    if (sentPlayers != playersVersion) {
                        sentPlayers = playersVersion;
                        List<String> ids = new ArrayList<>();
                        for (UUID u : players) ids.add("\"" + hex(u) + "\"");
                        playersFrame = "{\"t\":\"players\",\"players\":[" + String.join(",", ids) + "]}";
                    }
                    // Queued actions are drained in order and sent after the state frames.
                    pending.addAll(outbox);
                    outbox.clear();
                    if (sentEquipped != equippedVersion) {
                        sentEquipped = equippedVersion;
                        List<String> kv = new ArrayList<>();
                        for (Map.Entry<String, String> e : equipped.entrySet()) {
                            kv.add("\"" + e.getKey() + "\":" + Json.quote(e.getValue()));
                        }
                        equippedFrame = "{\"t\":\"equipped\",\"slots\":{" + String.join(",", kv) + "}}";
                    }
                }
                // A refresh request counts as traffic, so it replaces the ping for that round.
                if (renewSession) ws.sendText("{\"t\":\"refresh\"}");
                // A ping is sent only when the wait timed out and nothing else is due, keeping at
                // least one frame every 25 s.
                if (serverFrame == null && playersFrame == null && equippedFrame == null
                        && pending.isEmpty() && !renewSession) {
                    ws.sendPing(); // heartbeat
                }
                if (serverFrame != null) ws.sendText(serverFrame);
                if (playersFrame != null) ws.sendText(playersFrame);
                if (equippedFrame != null) ws.sendText(equippedFrame);
                for (String frame : pending) ws.sendText(frame);
            }
        } catch (InterruptedException ignored) {
            // apagat net
        } catch (Throwable t) {
            // A write error closes the socket so the reader's readText ends and run schedules a
            // reconnect.
            ws.close(); // força que el lector també caigui i surti
        }
    }
}
