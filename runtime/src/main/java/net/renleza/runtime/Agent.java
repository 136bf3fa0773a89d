package net.renleza.runtime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Entrada global de la runtime d'RenleZa.
 *
 * <p>És el {@code premain} que s'injecta a la JVM del joc amb un
 * {@code -javaagent}.</p>
 *
 * <p>El flux és:</p>
 * <ol>
 *   <li>Llig de les propietats del sistema la versió del client, el format
 *       de la distribució i la versió de Minecraft.</li>
 *   <li>Comprova que el client siga prou nou (mínim {@link #MIN_CLIENT}) i
 *       que la distribució siga de format {@link #MIN_DISTRIBUTION_FORMAT} o
 *       superior. Si no, no carrega res.</li>
 *   <li>Recorre la carpeta de mòduls (propietat {@code renleza.modules}),
 *       valida cada JAR pel seu manifest (versió de Java, versió del client i
 *       versions de Minecraft suportades), l'afig al classloader de
 *       sistema, instancia la classe indicada a {@code RenleZa-Module} (que ha
 *       d'implementar {@link RenlezaModule}) i en crida {@code install}.</li>
 * </ol>
 *
 * <p>Si un mòdul falla, no tomba els altres: es desactiva i queda al log.</p>
 */
public final class Agent {

    /** Versió de la runtime visible al client i als mòduls. */
    public static final String VERSION = "0.1.0";

    /** Client RenleZa mínim que fa falta per a carregar la runtime. */
    static final String MIN_CLIENT = "2.0.0";

    /** Format de distribució mínim que pot carregar la runtime. */
    static final int MIN_DISTRIBUTION_FORMAT = 2;

    private Agent() {
    }

    /** POINT D'ENTRADA DE LA JVM (signatura exigida per
     * {@code Premain-Class}). Ha de ser indestructible. */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        // Starts as null so the catch can tell whether the log was opened at all. If openLog
        // itself throws, nothing is written anywhere.
        Consumer<String> log = null;
        try {
            log = openLog(System.getProperty("renleza.log"));
            start(instrumentation, log);
        } catch (Throwable t) {
            // Cap error de la runtime no ha de tombar l'arrencada del joc.
            if (log != null) {
                log.accept("RUNTIME: error inesperat, no es carrega res més: " + t);
            }
        }
    }

    private static void start(Instrumentation instrumentation, Consumer<String> log) {
        String clientVersion = System.getProperty("renleza.client.version");
        String distributionFormat = System.getProperty("renleza.distribution.format");
        String modulesDir = System.getProperty("renleza.modules");
        // The "?" default is used only for the startup line. The context below gets "" instead,
        // which matchesMinecraft treats as "unknown, accept every module".
        String mcVersion = System.getProperty("renleza.mc.version", "?");

        log.accept("runtime " + VERSION
                + " (java " + System.getProperty("java.version")
                + ", client " + clientVersion
                + ", distribució v" + distributionFormat
                + ", minecraft " + mcVersion + ")");

        // Porta d'entrada: client recent + distribució que en porte.
        if (clientVersion == null || !Version.atLeast(clientVersion, MIN_CLIENT)) {
            log.accept("RUNTIME NO ES CARREGA: cal RenleZa Client >= "
                    + MIN_CLIENT + " (propietat renleza.client.version = " + clientVersion + ")");
            return;
        }
        // Stays -1 when the property is missing or is not an integer, so the gate below rejects
        // it. A null value becomes "", which parseInt also rejects.
        int format = -1;
        try {
            format = Integer.parseInt(distributionFormat == null ? "" : distributionFormat.trim());
        } catch (NumberFormatException ignorat) {
        }
        if (format < MIN_DISTRIBUTION_FORMAT) {
            log.accept("RUNTIME NO ES CARREGA: cal una distribució de format >= "
                    + MIN_DISTRIBUTION_FORMAT + " (renleza.distribution.format = " + distributionFormat + ")");
            return;
        }
        if (modulesDir == null || modulesDir.trim().isEmpty()) {
            log.accept("RUNTIME: sense carpeta de mòduls (renleza.modules), res a carregar");
            return;
        }

        String dataProp = System.getProperty("renleza.data");
        Path dataDir = dataProp == null || dataProp.trim().isEmpty() ? null : Paths.get(dataProp);
        ModuleContext context = new ModuleContext(instrumentation, clientVersion,
                System.getProperty("renleza.mc.version", ""), VERSION, dataDir, log);
        loadModules(instrumentation, new File(modulesDir), context, log);
    }

    private static void loadModules(Instrumentation instrumentation, File modulesDir,
                                    ModuleContext context, Consumer<String> log) {
        // Returns null when the path is not a directory or cannot be read. The suffix check is
        // case-sensitive, so "X.JAR" is skipped.
        File[] jars = modulesDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            log.accept("RUNTIME: cap mòdul a " + modulesDir);
            return;
        }
        // Sorting by path fixes the order in which modules install, so that order does not depend
        // on the file system.
        Arrays.sort(jars);
        int javaFeature = javaFeature();
        // Cada mòdul es carrega aïllat: un que peta no tomba els altres.
        for (File jar : jars) {
            String name = jar.getName();
            // This handle is closed after reading the manifest. The classloader gets its own
            // JarFile below, which stays open for the rest of the JVM's life.
            try (JarFile jf = new JarFile(jar)) {
                Manifest manifest = jf.getManifest();
                Attributes attrs = manifest == null ? null : manifest.getMainAttributes();
                String moduleClass = attrs == null ? null : attrs.getValue("RenleZa-Module");
                if (moduleClass == null) {
                    log.accept("MÒDUL " + name + ": sense RenleZa-Module al manifest, s'ignora");
                    continue;
                }
                // A missing or unparseable value counts as Java 8.
                int minJava = parseInt(attrs.getValue("RenleZa-Min-Java"), 8);
                String minClient = attrs.getValue("RenleZa-Min-Client");
                String mcRange = attrs.getValue("RenleZa-Mc");
                if (javaFeature < minJava) {
                    log.accept("MÒDUL " + name + " omès: cal Java " + minJava
                            + " i aquesta JVM és " + javaFeature);
                    continue;
                }
                if (minClient != null && !Version.atLeast(context.clientVersion(), minClient)) {
                    log.accept("MÒDUL " + name + " omès: cal client >= " + minClient);
                    continue;
                }
                if (!matchesMinecraft(mcRange, context.minecraftVersion())) {
                    log.accept("MÒDUL " + name + " omès: no suporta Minecraft "
                            + context.minecraftVersion() + " (suporta " + mcRange + ")");
                    continue;
                }
                // Fa visibles les classes del mòdul al classloader de sistema.
                instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar));
                exposeToGame(jar);

                // initialize=true runs the class's static initializers here. Anything they throw
                // lands in the catch below.
                Class<?> clazz = Class.forName(moduleClass, true,
                        ClassLoader.getSystemClassLoader());
                // Needs a public-or-accessible no-arg constructor. A class that does not implement
                // RenlezaModule fails with ClassCastException.
                RenlezaModule module = (RenlezaModule) clazz.getDeclaredConstructor().newInstance();
                module.install(context);
                log.accept("MÒDUL " + module.id() + " carregat (" + name + ")");
            } catch (Throwable t) {
                // Catching Throwable also covers linkage errors such as NoClassDefFoundError, so
                // one broken JAR only disables itself.
                log.accept("MÒDUL " + name + " ha FALLAT en carregar-se i queda desactivat: " + t);
            }
        }
    }

    /** Afig el JAR del mòdul a la propietat {@code fabric.systemLibraries}
     * de la JVM del joc. */
    private static void exposeToGame(File jar) {
        String key = "fabric.systemLibraries";
        String current = System.getProperty(key);
        String path = jar.getAbsolutePath();
        // Entries are joined with the platform separator, e.g. "/m/a.jar:/m/b.jar" on Unix.
        System.setProperty(key, current == null || current.isEmpty()
                ? path : current + File.pathSeparator + path);
    }

    /** {@code RenleZa-Mc} és una llista de patrons separats per comes;
     * {@code *} val com a comodí final. Sense llista o sense versió actual,
     * tot hi encaixa. */
    static boolean matchesMinecraft(String range, String current) {
        if (range == null || range.trim().isEmpty() || current == null || current.isEmpty()) {
            return true;
        }
        for (String raw : range.split(",")) {
            String pattern = raw.trim();
            // "1.20.*" matches "1.20.1" but not "1.20", because the prefix keeps the dot. A bare
            // "*" matches any version.
            boolean match = pattern.endsWith("*")
                    ? current.startsWith(pattern.substring(0, pattern.length() - 1))
                    : current.equals(pattern);
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static int javaFeature() {
        // "1.8" -> 8, "21" -> 21
        String spec = System.getProperty("java.specification.version", "8");
        // An unreadable version also falls back to 8.
        return parseInt(spec.startsWith("1.") ? spec.substring(2) : spec, 8);
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Obri el log de la runtime (append). Preferim el que indique el
     * client ({@code renleza.log}); si no, {@code renleza-runtime.log}. */
    private static Consumer<String> openLog(String path) throws IOException {
        // A relative path resolves against the JVM's working directory.
        File file = new File(path == null || path.trim().isEmpty() ? "renleza-runtime.log" : path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Append mode keeps earlier runs. Autoflush writes each line at once, so the log survives
        // a crash. The writer is never closed.
        final PrintWriter out = new PrintWriter(new FileWriter(file, true), true);
        final SimpleDateFormat stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);
        return new Consumer<String>() {
            @Override
            public synchronized void accept(String line) {
                out.println(stamp.format(new Date()) + " " + line);
            }
        };
    }
}
