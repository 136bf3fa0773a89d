package net.renleza.runtime;

import java.lang.instrument.Instrumentation;
import java.util.function.Consumer;

/**
 * Què ofereix la runtime als mòduls: la instrumentació de la JVM (per a
 * registrar-hi {@code ClassFileTransformer}s), les versions en joc, la
 * carpeta de dades i el log.
 */
public final class ModuleContext {

    private final Instrumentation instrumentation;
    private final String clientVersion;
    private final String minecraftVersion;
    private final String runtimeVersion;
    private final java.nio.file.Path dataDir;
    private final Consumer<String> log;

    /**
     * Package-private, so modules receive a context but cannot build one. Values are stored as
     * given, with no checks. The caller in Agent.start has already rejected a null clientVersion.
     */
    ModuleContext(Instrumentation instrumentation, String clientVersion,
                  String minecraftVersion, String runtimeVersion,
                  java.nio.file.Path dataDir, Consumer<String> log) {
        this.instrumentation = instrumentation;
        this.clientVersion = clientVersion;
        // Agent passes "" rather than null when renleza.mc.version is unset.
        this.minecraftVersion = minecraftVersion;
        this.runtimeVersion = runtimeVersion;
        this.dataDir = dataDir;
        this.log = log;
    }

    /** API d'instrumentació de la JVM del joc (ClassFileTransformers). */
    public Instrumentation instrumentation() {
        return instrumentation;
    }

    /** Versió del client RenleZa que ha llançat la runtime. */
    public String clientVersion() {
        return clientVersion;
    }

    /** Versió de Minecraft que corre aquesta JVM (p.&nbsp;ex. {@code 1.20.1}),
     * o buida si no se sap. */
    public String minecraftVersion() {
        return minecraftVersion;
    }

    /** Versió de la runtime. */
    public String runtimeVersion() {
        return runtimeVersion;
    }

    /** Carpeta de dades de la runtime ({@code renleza.data}),
     * o {@code null} si no n'hi ha cap. */
    public java.nio.file.Path dataDir() {
        return dataDir;
    }

    /** Escriu una línia al log de la runtime. */
    public Consumer<String> log() {
        // This is the same consumer the runtime uses. Module lines are timestamped and interleaved
        // with its own in one file.
        return log;
    }
}
