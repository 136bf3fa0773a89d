package net.renleza.runtime.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.Opcode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** {@link RelayClient} contra un relay WebSocket real a localhost. */
public class RelayClientTest {

    private static final long HOUR = 3_600_000L;
    private static final String A = "000000000000000a000000000000000a";
    private static final String B = "000000000000000b000000000000000b";
    private static final UUID UUID_A = RelayClient.parseUuid(A);
    private static final UUID UUID_B = RelayClient.parseUuid(B);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestRelayServer server;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<RelayClient> clients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new TestRelayServer();
    }

    @After
    public void tearDown() throws Exception {
        for (RelayClient c : clients) c.stop();
        server.stop(1000);
    }

    @Test
    public void startConnectsWithTheLauncherSessionAndSaysHello() throws Exception {
        File session = session("{\"url\":\"" + server.url() + "\",\"token\":\"tok\",\"expiresAt\":"
                + (System.currentTimeMillis() + HOUR) + "}");
        RelayClient c = (RelayClient) RelayClient.start(session.getPath(), "2.1.0", "1.20.1", log::add);
        clients.add(c);
        assertEquals("{\"t\":\"hello\",\"v\":1,\"token\":\"tok\",\"clientVersion\":\"2.1.0\",\"mc\":\"1.20.1\"}",
                server.next());
        await(c::connected);
        assertTrue(log.toString(), log.contains("relay: connectat"));
    }

    @Test
    public void startGivesNoRelayWithoutAUsableSession() throws Exception {
        assertSame(Relay.NONE, RelayClient.start(null, "2.1.0", "1.20.1", log::add));
        assertSame(Relay.NONE, RelayClient.start(new File(tmp.getRoot(), "cap.json").getPath(), "2.1.0", "1.20.1", log::add));
        assertTrue(log.toString(), log.isEmpty());
        long later = System.currentTimeMillis() + HOUR;
        String[][] refused = {
            {"{\"url\":\"" + server.url() + "\",\"token\":\"t\",\"expiresAt\":1000}", "ha caducat"},
            {"{\"url\":", "sessió invàlida"},
            {"[]", "no és un objecte"},
            {"{\"url\":\"" + server.url() + "\",\"expiresAt\":" + later + "}", "camps absents"},
            {"{\"url\":\"" + server.url() + "\",\"token\":\"t\",\"expiresAt\":\"" + later + "\"}", "camps absents"},
            {"{\"url\":\"ws://relay.example.net\",\"token\":\"t\",\"expiresAt\":" + later + "}", "URL no permesa"},
            {"{\"url\":\"http://localhost\",\"token\":\"t\",\"expiresAt\":" + later + "}", "URL no permesa"},
        };
        for (String[] c : refused) {
            assertSame(c[0], Relay.NONE, RelayClient.start(session(c[0]).getPath(), "2.1.0", "1.20.1", log::add));
            assertTrue(log.toString(), log.get(log.size() - 1).contains(c[1]));
        }
        assertTrue(RelayClient.allowed(URI.create("wss://relay.example.net/v1")));
        assertTrue(RelayClient.allowed(URI.create("ws://127.0.0.1:9000")));
        assertFalse(RelayClient.allowed(URI.create("wss:///sense-host")));
    }

    @Test
    public void aDropOrAMalformedFrameReconnectsWithANewHello() throws Exception {
        RelayClient c = connect(System.currentTimeMillis() + HOUR);
        for (WebSocket conn : server.getConnections()) conn.close();
        server.next("hello");
        await(c::connected);
        server.broadcast("{\"t\":");
        server.next("hello");
        await(c::connected);
        assertTrue(log.toString(), log.toString().contains("JSON invàlid del servidor"));
    }

    @Test
    public void byeAuthOrVersionStopsForGoodRateWaitsAndOthersReconnect() throws Exception {
        for (String reason : Arrays.asList("auth", "version", "rate")) {
            RelayClient c = connect(System.currentTimeMillis() + HOUR);
            server.broadcast("{\"t\":\"bye\",\"reason\":\"" + reason + "\"}");
            await(() -> !c.connected());
            // El backoff de prova és de 20 ms: sense la regla, ja hauria tornat a dir hello.
            assertNull(reason, server.frames.poll(1, TimeUnit.SECONDS));
            c.stop();
        }
        assertTrue(log.toString(), log.contains("relay: connexió descartada (auth); no es reintenta"));
        assertTrue(log.toString(), log.contains("relay: connexió descartada (version); no es reintenta"));
        assertTrue(log.toString(), log.contains("relay: tancat pel servidor (rate)"));

        RelayClient c = connect(System.currentTimeMillis() + HOUR);
        server.broadcast("{\"t\":\"bye\",\"reason\":\"maintenance\"}");
        server.next("hello");
        await(c::connected);
    }

    @Test
    public void anExpiredTokenStopsTheClient() throws Exception {
        RelayClient c = connect(System.currentTimeMillis() + 500);
        Thread.sleep(600);
        for (WebSocket conn : server.getConnections()) conn.close();
        await(() -> log.contains("relay: el token de sessió ha caducat; sense relay fins a la propera partida"));
        assertFalse(c.connected());
        assertNull(server.frames.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void serverPlayersAndEquippedAreSentWhenTheyChange() throws Exception {
        RelayClient c = connect(System.currentTimeMillis() + HOUR);
        c.setServer("mc.example.net:25565", UUID_A, "Steve \"S\"");
        assertEquals("{\"t\":\"server\",\"address\":\"mc.example.net:25565\",\"gameUuid\":\"" + A
                + "\",\"gameName\":\"Steve \\\"S\\\"\"}", server.next());
        c.setServer("mc.example.net:25565", UUID_A, "Steve \"S\"");
        c.setPlayers(Arrays.asList(UUID_B, null, UUID_B));
        assertEquals("{\"t\":\"players\",\"players\":[\"" + B + "\"]}", server.next());
        c.setPlayers(Collections.singleton(UUID_B));
        Map<String, String> slots = new HashMap<>();
        slots.put("head", "0123456789ab");
        slots.put("hat", "0123456789ab");
        slots.put("back", "NO-ES-UN-ID");
        c.setEquipped(slots);
        assertEquals("{\"t\":\"equipped\",\"slots\":{\"head\":\"0123456789ab\"}}", server.next());
        c.setServer(null, UUID_A, "Steve");
        assertEquals("{\"t\":\"server\",\"address\":null}", server.next());
    }

    @Test
    public void peersFillIsPeerAndEquippedOf() throws Exception {
        RelayClient c = connect(System.currentTimeMillis() + HOUR);
        server.broadcast("{\"t\":\"peers\",\"peers\":[{\"gameUuid\":\"" + A + "\",\"equipped\":"
                + "{\"head\":\"0123456789ab\",\"hat\":\"0123456789ab\",\"back\":\"x\"}},"
                + "{\"gameUuid\":\"no\"},{\"gameUuid\":\"" + B + "\"}]}");
        await(() -> c.isPeer(UUID_A));
        assertTrue(c.isPeer(UUID_B));
        assertFalse(c.isPeer(new UUID(0, 0)));
        assertEquals(Collections.singletonMap("head", "0123456789ab"), c.equippedOf(UUID_A));
        assertEquals(Collections.emptyMap(), c.equippedOf(UUID_B));
        assertEquals(Collections.emptyMap(), c.equippedOf(null));
    }

    @Test
    public void emotesGoOutAndComeInOnlyFromPeers() throws Exception {
        RelayClient c = connect(System.currentTimeMillis() + HOUR);
        c.emote("NO-ES-UN-ID");
        c.emote("0123456789ab");
        assertEquals("{\"t\":\"emote\",\"id\":\"0123456789ab\"}", server.next());
        c.emote(null);
        assertEquals("{\"t\":\"emote\",\"id\":null}", server.next());

        server.broadcast("{\"t\":\"peers\",\"peers\":[{\"gameUuid\":\"" + A + "\"}]}");
        server.broadcast("{\"t\":\"emote\",\"gameUuid\":\"" + B + "\",\"id\":\"abcdefabcdef\"}");
        server.broadcast("{\"t\":\"emote\",\"gameUuid\":\"" + A + "\",\"id\":\"x\"}");
        server.broadcast("{\"t\":\"emote\",\"gameUuid\":\"" + A + "\",\"id\":\"abcdefabcdef\"}");
        Relay.EmoteEvent first = polled(c::pollEmote);
        // El de B (no és amic) i l'id invàlid no arriben al joc.
        assertEquals(UUID_A + " abcdefabcdef", first.gameUuid + " " + first.emoteId);
        server.broadcast("{\"t\":\"emote\",\"gameUuid\":\"" + A + "\",\"id\":null}");
        Relay.EmoteEvent stop = polled(c::pollEmote);
        assertEquals(UUID_A, stop.gameUuid);
        assertNull(stop.emoteId);
        assertNull(c.pollEmote());
    }

    @Test
    public void aFriendsFrameFillsTheSocialState() throws Exception {
        RelayClient c = connect(System.currentTimeMillis() + HOUR);
        server.broadcast("{\"t\":\"friends\",\"me\":{\"enabled\":true,\"code\":\"ABCD2345\",\"status\":\"busy\","
                + "\"hideServer\":true,\"allowRequests\":\"none\"},\"friends\":["
                + "{\"uuid\":\"" + A + "\",\"name\":\"Alex\",\"online\":true,\"status\":\"busy\",\"server\":\"mc.example.net\",\"serverPrivate\":true},"
                + "{\"uuid\":\"" + B + "\",\"name\":\"Bob\",\"online\":false,\"status\":\"busy\",\"server\":\"mc.example.net\"},"
                + "{\"uuid\":\"NO\",\"name\":\"Carl\",\"online\":true}],"
                + "\"incoming\":[{\"uuid\":\"" + A + "\",\"name\":\"Alex\"}],\"outgoing\":[{\"uuid\":\"" + B + "\",\"name\":\"no vàlid\"}],"
                + "\"blocked\":[{\"uuid\":\"" + B + "\",\"name\":\"Bob\"}]}");
        await(() -> c.social().enabled);
        Relay.Social s = c.social();
        assertEquals("ABCD2345 busy true none", s.me.code + " " + s.me.status + " " + s.me.hideServer + " " + s.me.allowRequests);
        assertEquals(2, s.friends.size());
        Relay.Friend alex = s.friends.get(0);
        assertEquals(A + " Alex busy true mc.example.net true",
                alex.uuid + " " + alex.name + " " + alex.status + " " + alex.online + " " + alex.server + " " + alex.serverPrivate);
        Relay.Friend bob = s.friends.get(1);
        assertEquals("Bob offline false null false", bob.name + " " + bob.status + " " + bob.online + " " + bob.server + " " + bob.serverPrivate);
        assertEquals("Alex", s.incoming.get(0).name);
        assertTrue(s.outgoing.isEmpty());
        assertEquals(B, s.blocked.get(0).uuid);

        server.broadcast("{\"t\":\"friends\",\"me\":{\"enabled\":false}}");
        await(() -> c.social() == Relay.Social.EMPTY);
    }

    @Test
    public void friendActionsSendFramesAndResultsAndEventsArePolled() throws Exception {
        RelayClient c = connect(System.currentTimeMillis() + HOUR);
        c.addFriend("no vàlid");
        c.addFriend("Alex_1");
        assertEquals("{\"t\":\"friend_add\",\"q\":\"Alex_1\"}", server.next());
        c.blockFriend("NO");
        c.blockFriend(A);
        assertEquals("{\"t\":\"friend_block\",\"uuid\":\"" + A + "\"}", server.next());
        c.unblockFriend(A);
        assertEquals("{\"t\":\"friend_unblock\",\"uuid\":\"" + A + "\"}", server.next());
        c.respondFriend(A, true);
        assertEquals("{\"t\":\"friend_respond\",\"uuid\":\"" + A + "\",\"accept\":true}", server.next());
        c.removeFriend(B);
        assertEquals("{\"t\":\"friend_remove\",\"uuid\":\"" + B + "\"}", server.next());
        c.setSocialEnabled(false);
        assertEquals("{\"t\":\"social_enable\",\"value\":false}", server.next());
        c.setSocialSettings("away", true, null);
        c.setSocialSettings(null, null, "some");
        c.setSocialSettings(null, null, null);
        c.setSocialSettings("invisible", null, "all");
        assertEquals("{\"t\":\"social_settings\",\"status\":\"invisible\",\"allowRequests\":\"all\"}", server.next());
        c.deleteSocialData();
        assertEquals("{\"t\":\"social_delete\"}", server.next());

        server.broadcast("{\"t\":\"friend_result\",\"op\":\"Add\",\"result\":\"sent\"}");
        server.broadcast("{\"t\":\"friend_result\",\"op\":\"add\",\"result\":\"sent\"}");
        server.broadcast("{\"t\":\"friend_event\",\"kind\":\"hacked\",\"name\":\"Bob\"}");
        server.broadcast("{\"t\":\"friend_event\",\"kind\":\"request\",\"name\":\"Bob\"}");
        Relay.FriendEvent event = polled(c::pollFriendEvent);
        assertEquals("request Bob", event.kind + " " + event.name);
        Relay.FriendResult result = c.pollFriendResult();
        assertEquals("add sent", result.op + " " + result.result);
        assertNull(c.pollFriendResult());
    }

    @Test
    public void nearExpiryItAsksForATokenAndAdoptsOnlyALaterOne() throws Exception {
        long expiresAt = System.currentTimeMillis() + HOUR;
        RelayClient c = new RelayClient(URI.create(server.url()), "vell", expiresAt, "2.1.0", "1.20.1", log::add,
                new long[]{20}, 2 * HOUR);
        clients.add(c);
        c.begin();
        server.next("hello");
        assertEquals("{\"t\":\"refresh\"}", server.next());
        server.broadcast("{\"t\":\"token\",\"token\":\"nou\",\"expiresAt\":" + (expiresAt + HOUR) + "}");
        server.broadcast("{\"t\":\"token\",\"token\":\"antic\",\"expiresAt\":" + (expiresAt + 1000) + "}");
        server.broadcast("{\"t\":\"bye\",\"reason\":\"maintenance\"}");
        assertTrue(server.next("hello").contains("\"token\":\"nou\""));
        assertEquals(1, Collections.frequency(log, "relay: token de sessió renovat"));
    }

    @Test
    public void wsClientAnswersPingsAndJoinsFragments() throws Exception {
        RelayClient c = connect(System.currentTimeMillis() + HOUR);
        // El servidor fa ping cada segon i tanca la connexió que no respon.
        server.setConnectionLostTimeout(1);
        Thread.sleep(3500);
        assertTrue(c.connected());
        assertNull(server.frames.poll());
        WebSocket conn = server.getConnections().iterator().next();
        conn.sendFragmentedFrame(Opcode.TEXT, utf8("{\"t\":\"friend_event\","), false);
        conn.sendFragmentedFrame(Opcode.TEXT, utf8("\"kind\":\"online\","), false);
        conn.sendFragmentedFrame(Opcode.TEXT, utf8("\"name\":\"Alex\"}"), true);
        Relay.FriendEvent event = polled(c::pollFriendEvent);
        assertEquals("online Alex", event.kind + " " + event.name);
    }

    /** Client amb backoff curt, connectat i amb l'estat inicial ja enviat. */
    private RelayClient connect(long expiresAt) throws Exception {
        RelayClient c = new RelayClient(URI.create(server.url()), "tok", expiresAt, "2.1.0", "1.20.1", log::add,
                new long[]{20, 20});
        clients.add(c);
        c.begin();
        server.next("hello");
        await(c::connected);
        server.next("server");
        server.next("players");
        return c;
    }

    private File session(String json) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static ByteBuffer utf8(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Espera el primer valor no null d'un poll del joc. */
    private static <T> T polled(Supplier<T> poll) throws InterruptedException {
        List<T> got = new ArrayList<>();
        await(() -> {
            T value = poll.get();
            return value != null && got.add(value);
        });
        return got.get(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no ha passat en 5 s");
            Thread.sleep(10);
        }
    }
}
