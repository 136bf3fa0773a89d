package net.renleza.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renleza.runtime.relay.Relay;
import net.renleza.runtime.relay.RelayModule;

/**
 * STAND-IN del joc (Minecraft no es pot tindre ací): la classe main que la JVM del joc corre sota
 * {@code -javaagent}. Pren el {@link Relay} que el mòdul relay ha passat, llig una ordre per
 * línia de l'entrada estàndard, la crida i n'imprimeix la resposta; com un tick, buida cada
 * 200 ms els emotes, notificacions i resultats d'amistat que arriben.
 */
public final class GameStub {

    private static final String USAGE = "ordres: connected | isPeer <uuid> | equippedOf <uuid> | social"
            + " | setServer <adreça> <uuid> <nom> | setServer - | setPlayers <uuid>... | setEquipped <slot>=<id>..."
            + " | emote <id>|- | addFriend <nom> | blockFriend <uuid32> | unblockFriend <uuid32>"
            + " | respondFriend <uuid32> true|false | removeFriend <uuid32> | setSocialEnabled true|false"
            + " | setSocialSettings <status>|- <hideServer>|- <allowRequests>|- | deleteSocialData";

    private GameStub() {
    }

    public static void main(String[] args) throws Exception {
        Relay relay;
        try {
            relay = RelayModule.relay();
        } catch (NoClassDefFoundError noModule) {
            System.out.println("joc stand-in: el mòdul relay no s'ha carregat (vegeu el log de la runtime)");
            return;
        }
        System.out.println("joc stand-in: relay " + (relay == Relay.NONE ? "NONE" : "actiu") + "; " + USAGE);
        Thread tick = new Thread(() -> {
            while (true) {
                for (Relay.EmoteEvent e = relay.pollEmote(); e != null; e = relay.pollEmote()) {
                    System.out.println("emote de " + e.gameUuid + ": " + e.emoteId);
                }
                for (Relay.FriendEvent e = relay.pollFriendEvent(); e != null; e = relay.pollFriendEvent()) {
                    System.out.println("friend_event " + e.kind + " " + e.name);
                }
                for (Relay.FriendResult r = relay.pollFriendResult(); r != null; r = relay.pollFriendResult()) {
                    System.out.println("friend_result " + r.op + " " + r.result);
                }
                // This stub drains the relay queues every 200 ms, whereas Minecraft's game loop
                // ticks 20 times a second, every 50 ms.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "tick");
        tick.setDaemon(true);
        tick.start();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
            String[] w = line.trim().split("\\s+");
            try {
                System.out.println(run(relay, w));
            } catch (RuntimeException bad) {
                System.out.println("ordre no vàlida (" + bad.getMessage() + "); " + USAGE);
            }
        }
    }

    private static String run(Relay relay, String[] w) {
        switch (w[0]) {
            case "connected": return "connected " + relay.connected();
            case "isPeer": return "isPeer " + relay.isPeer(uuid(w[1]));
            case "equippedOf": return "equippedOf " + relay.equippedOf(uuid(w[1]));
            case "social": return social(relay.social());
            case "setServer":
                if (w[1].equals("-")) relay.setServer(null, null, null);
                else relay.setServer(w[1], uuid(w[2]), w[3]);
                break;
            case "setPlayers": {
                List<UUID> players = new ArrayList<>();
                for (String s : Arrays.asList(w).subList(1, w.length)) players.add(uuid(s));
                relay.setPlayers(players);
                break;
            }
            case "setEquipped": {
                Map<String, String> slots = new LinkedHashMap<>();
                for (String s : Arrays.asList(w).subList(1, w.length)) {
                    String[] kv = s.split("=", 2);
                    slots.put(kv[0], kv[1]);
                }
                relay.setEquipped(slots);
                break;
            }
            case "emote": relay.emote(orNull(w[1])); break;
            case "addFriend": relay.addFriend(w[1]); break;
            case "blockFriend": relay.blockFriend(w[1]); break;
            case "unblockFriend": relay.unblockFriend(w[1]); break;
            case "respondFriend": relay.respondFriend(w[1], bool(w[2])); break;
            case "removeFriend": relay.removeFriend(w[1]); break;
            case "setSocialEnabled": relay.setSocialEnabled(bool(w[1])); break;
            case "setSocialSettings":
                relay.setSocialSettings(orNull(w[1]), w[2].equals("-") ? null : bool(w[2]), orNull(w[3]));
                break;
            case "deleteSocialData": relay.deleteSocialData(); break;
            default: throw new IllegalArgumentException(w[0]);
        }
        return "ok " + w[0];
    }

    private static String social(Relay.Social s) {
        StringBuilder sb = new StringBuilder("social enabled=" + s.enabled);
        if (s.me != null) {
            sb.append(" me: code=").append(s.me.code).append(" status=").append(s.me.status)
                    .append(" hideServer=").append(s.me.hideServer).append(" allowRequests=").append(s.me.allowRequests);
        }
        for (Relay.Friend f : s.friends) {
            sb.append("\n  friend ").append(f.uuid).append(' ').append(f.name).append(' ').append(f.status)
                    .append(" online=").append(f.online).append(" server=").append(f.server)
                    .append(" private=").append(f.serverPrivate);
        }
        people(sb, "incoming", s.incoming);
        people(sb, "outgoing", s.outgoing);
        people(sb, "blocked", s.blocked);
        return sb.toString();
    }

    private static void people(StringBuilder sb, String list, List<Relay.Request> people) {
        for (Relay.Request r : people) sb.append("\n  ").append(list).append(' ').append(r.uuid).append(' ').append(r.name);
    }

    /** Accepta l'UUID amb guions o en hex de 32 (com als frames del relay). */
    private static UUID uuid(String s) {
        return UUID.fromString(s.length() == 32 ? s.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5") : s);
    }

    private static String orNull(String s) {
        return s.equals("-") ? null : s;
    }

    private static boolean bool(String s) {
        if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException(s);
        return s.equals("true");
    }
}
