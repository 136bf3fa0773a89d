package net.renleza.runtime.relay;

import java.nio.file.Path;

import net.renleza.runtime.ModuleContext;
import net.renleza.runtime.RenlezaModule;

/**
 * Mòdul de la runtime que arrenca el client del relay amb la sessió que deixa el launcher a
 * {@code <renleza.data>/relay-session.json}, i el passa al joc per {@link #relay()}.
 */
public final class RelayModule implements RenlezaModule {

    private static volatile Relay relay = Relay.NONE;

    /** El relay d'aquesta partida; {@link Relay#NONE} fins que el mòdul s'instal·la, o si no n'hi ha. */
    public static Relay relay() {
        return relay;
    }

    @Override
    public String id() {
        return "relay";
    }

    @Override
    public void install(ModuleContext context) {
        Path data = context.dataDir();
        relay = RelayClient.start(data == null ? null : data.resolve("relay-session.json").toString(),
                context.clientVersion(), context.minecraftVersion(), context.log());
    }
}
