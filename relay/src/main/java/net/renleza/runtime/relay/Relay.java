package net.renleza.runtime.relay;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * El que el joc veu del relay social, tick a tick: estat que s'envia, amics en línia
 * d'aquest servidor, emotes i accions d'amistat. {@link #NONE} quan no hi ha relay.
 */
public interface Relay {

    /** Cert des del {@code ready} del relay fins que la connexió cau. */
    boolean connected();

    /** Cert si el jugador d'aquest servidor és un amic connectat al relay. */
    boolean isPeer(UUID gameUuid);

    /** Cosmètics equipats d'un amic (slot → id); buit, mai null. */
    Map<String, String> equippedOf(UUID gameUuid);

    /** Servidor on juga aquesta instància ({@code null} = cap). */
    void setServer(String address, UUID gameUuid, String gameName);

    /** UUIDs de joc d'aquesta instància. */
    void setPlayers(Collection<UUID> uuids);

    /** Cosmètics equipats d'aquesta instància (slot → id). */
    void setEquipped(Map<String, String> slots);

    /** Envia un emote ({@code null} = atura l'actual). */
    void emote(String emoteId);

    /** Següent emote d'un amic, o {@code null}. */
    EmoteEvent pollEmote();

    /** Últim estat social rebut. */
    Social social();

    /** Següent notificació d'amistat, o {@code null}. */
    FriendEvent pollFriendEvent();

    /** Següent resultat d'una acció d'amistat, o {@code null}. */
    FriendResult pollFriendResult();

    void addFriend(String query);

    void blockFriend(String uuid32);

    void unblockFriend(String uuid32);

    void respondFriend(String requesterUuid32, boolean accept);

    void removeFriend(String friendUuid32);

    void setSocialEnabled(boolean enabled);

    /** Cada valor {@code null} es deixa com estava. */
    void setSocialSettings(String status, Boolean hideServer, String allowRequests);

    void deleteSocialData();

    /** Sense relay: mai connectat, ignora cada acció, estat buit i polls {@code null}. */
    Relay NONE = new Relay() {
        @Override public boolean connected() { return false; }
        @Override public boolean isPeer(UUID gameUuid) { return false; }
        @Override public Map<String, String> equippedOf(UUID gameUuid) { return Collections.emptyMap(); }
        @Override public void setServer(String address, UUID gameUuid, String gameName) { }
        @Override public void setPlayers(Collection<UUID> uuids) { }
        @Override public void setEquipped(Map<String, String> slots) { }
        @Override public void emote(String emoteId) { }
        @Override public EmoteEvent pollEmote() { return null; }
        @Override public Social social() { return Social.EMPTY; }
        @Override public FriendEvent pollFriendEvent() { return null; }
        @Override public FriendResult pollFriendResult() { return null; }
        @Override public void addFriend(String query) { }
        @Override public void blockFriend(String uuid32) { }
        @Override public void unblockFriend(String uuid32) { }
        @Override public void respondFriend(String requesterUuid32, boolean accept) { }
        @Override public void removeFriend(String friendUuid32) { }
        @Override public void setSocialEnabled(boolean enabled) { }
        @Override public void setSocialSettings(String status, Boolean hideServer, String allowRequests) { }
        @Override public void deleteSocialData() { }
    };

    /** Emote d'un amic d'aquest servidor ({@code emoteId} null = atura). */
    final class EmoteEvent {
        public final UUID gameUuid;
        public final String emoteId;

        public EmoteEvent(UUID gameUuid, String emoteId) {
            this.gameUuid = gameUuid;
            this.emoteId = emoteId;
        }
    }

    /** Notificació de la safata: {@code kind} és request, accepted o online. */
    final class FriendEvent {
        public final String kind;
        public final String name;

        public FriendEvent(String kind, String name) {
            this.kind = kind;
            this.name = name;
        }
    }

    /** Resultat d'una acció d'amistat ({@code op}, {@code result}). */
    final class FriendResult {
        public final String op;
        public final String result;

        public FriendResult(String op, String result) {
            this.op = op;
            this.result = result;
        }
    }

    /** Una persona de les llistes de sol·licituds o bloquejats. */
    final class Request {
        public final String uuid;
        public final String name;

        public Request(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    /** La meua configuració social. */
    final class Me {
        public final String code;
        public final String status;
        public final boolean hideServer;
        public final String allowRequests;

        public Me(String code, String status, boolean hideServer, String allowRequests) {
            this.code = code;
            this.status = status;
            this.hideServer = hideServer;
            this.allowRequests = allowRequests;
        }
    }

    /** Un amic; {@code server} és null si no el mostra o no està en línia. */
    final class Friend {
        public final String uuid;
        public final String name;
        public final String status;
        public final boolean online;
        public final String server;
        public final boolean serverPrivate;

        public Friend(String uuid, String name, String status, boolean online, String server, boolean serverPrivate) {
            this.uuid = uuid;
            this.name = name;
            this.status = status;
            this.online = online;
            this.server = server;
            this.serverPrivate = serverPrivate;
        }
    }

    /** Estat social; {@link #EMPTY} (desactivat, {@code me} null) fins que arriba un frame {@code friends}. */
    final class Social {
        public static final Social EMPTY = new Social(false, null, Collections.<Friend>emptyList(),
                Collections.<Request>emptyList(), Collections.<Request>emptyList(), Collections.<Request>emptyList());

        public final boolean enabled;
        public final Me me;
        public final List<Friend> friends;
        public final List<Request> incoming;
        public final List<Request> outgoing;
        public final List<Request> blocked;

        public Social(boolean enabled, Me me, List<Friend> friends, List<Request> incoming,
                      List<Request> outgoing, List<Request> blocked) {
            this.enabled = enabled;
            this.me = me;
            this.friends = friends;
            this.incoming = incoming;
            this.outgoing = outgoing;
            this.blocked = blocked;
        }
    }
}
