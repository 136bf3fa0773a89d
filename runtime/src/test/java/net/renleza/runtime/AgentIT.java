/*
 * Starts the runtime jar as a -javaagent in a fresh JVM whose main class, from a small game jar,
 * only prints JOC ARRENCAT, and then reads back the runtime log. Module jars are built on the fly
 * from the test classes Ok, which logs what its ModuleContext holds, and Broken, whose install
 * throws. Each jar gets a manifest with RenleZa-Module and optional RenleZa-Min-Client,
 * RenleZa-Min-Java and RenleZa-Mc headers. The tests cover the startup gate's refusals, the order
 * in which jars are loaded or skipped, a failing module that does not stop later ones, and the
 * default log location. Every launch requires exit code 0 and the game's line, whatever the
 * runtime decided.
 */
package net.renleza.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** La runtime com la carrega el launcher: una JVM amb {@code -javaagent:target/renleza-runtime.jar}. */
public class AgentIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setUp rebuilds both fields before every test: a fresh modules folder and a game jar that
     * holds only Game.
     */
    private File modules;
    private File game;

    /** El "joc": només diu que ha arrencat. */
    public static final class Game {
        public static void main(String[] args) {
            System.out.println("JOC ARRENCAT");
        }
    }

    /** Mòdul de prova: escriu al log el que rep de la runtime. */
    public static final class Ok implements RenlezaModule {
        @Override
        public String id() {
            return "prova";
        }

        @Override
        public void install(ModuleContext c) {
            c.log().accept("context client=" + c.clientVersion() + " mc=" + c.minecraftVersion()
                    + " runtime=" + c.runtimeVersion() + " data=" + c.dataDir()
                    + " instrumentation=" + (c.instrumentation() != null)
                    + " libs=" + System.getProperty("fabric.systemLibraries"));
        }
    }

    public static final class Broken implements RenlezaModule {
        @Override
        public String id() {
            return "trencat";
        }

        @Override
        public void install(ModuleContext c) {
            throw new IllegalStateException("no puc");
        }
    }

    @Before
    public void setUp() throws IOException {
        modules = tmp.newFolder("modules");
        game = jar(new File(tmp.getRoot(), "game.jar"), "", Game.class);
    }

    @Test
    public void gateLoadsNothingForAnOldClientABadDistributionOrNoModulesFolder() throws Exception {
        // A valid module is present, so each refusal below comes from the gate and not from an
        // empty folder.
        module("a.jar", "RenleZa-Module: " + Ok.class.getName(), Ok.class);
        File log = new File(tmp.getRoot(), "logs/runtime.log");
        // Each row holds pipe-separated properties and the text the last log line must show; rows
        // with client 2.0 get past the client check and fail later, on the format or on the
        // missing modules folder.
        String[][] refused = {
            {"renleza.distribution.format=2", "cal RenleZa Client >= 2.0.0"},
            {"renleza.client.version=1.9.0|renleza.distribution.format=2", "cal RenleZa Client >= 2.0.0"},
            {"renleza.client.version=2.0|renleza.distribution.format=dos", "distribució de format >= 2"},
            {"renleza.client.version=2.0|renleza.distribution.format=1", "distribució de format >= 2"},
            {"renleza.client.version=2.0|renleza.distribution.format=2", "sense carpeta de mòduls"},
        };
        for (String[] run : refused) {
            List<String> props = new ArrayList<>();
            for (String p : run[0].split("\\|")) props.add(p);
            // Only the row that expects the modules-folder message runs without renleza.modules.
            if (!run[1].contains("mòduls")) props.add("renleza.modules=" + modules);
            // Every run appends to this same log file, which the line count below relies on.
            props.add("renleza.log=" + log);
            assertEquals("JOC ARRENCAT", launch(tmp.getRoot(), props));
            List<String> lines = lines(log);
            String last = lines.get(lines.size() - 1);
            assertTrue(last, last.contains(run[1]));
        }
        // Una línia d'arrencada per JVM, totes afegides al mateix fitxer, amb hora.
        List<String> lines = lines(log);
        // Five refused runs at two lines each, a startup line and the refusal, make ten lines.
        assertEquals(2 * refused.length, lines.size());
        // The startup line begins with a time such as 12:34:56.789 and the runtime version 0.1.0.
        assertTrue(lines.get(0), Pattern.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} runtime 0\\.1\\.0 \\(java .*", lines.get(0)));
        assertFalse(String.join("\n", lines).contains("carregat"));
    }

    @Test
    public void loadsEachModuleJarInPathOrderAndSkipsByManifest() throws Exception {
        String ok = "RenleZa-Module: " + Ok.class.getName();
        // The file names set the expected order, a to g. With client 2.9.1 and Minecraft 1.20.1: a
        // loads because 1.20.* matches; b lacks RenleZa-Module; c needs Java 99; d needs 2.10,
        // which is above 2.9.1 since 10 > 9 part by part; e lists only 1.20, which does not match
        // 1.20.1; f throws; g has no limits.
        module("a_ok.jar", ok + "\nRenleZa-Min-Client: 2.0.0\nRenleZa-Mc: 1.19, 1.20.*", Ok.class);
        module("b_plain.jar", "Implementation-Title: res", Ok.class);
        module("c_java.jar", ok + "\nRenleZa-Min-Java: 99", Ok.class);
        module("d_client.jar", ok + "\nRenleZa-Min-Client: 2.10", Ok.class);
        module("e_mc.jar", ok + "\nRenleZa-Mc: 1.20", Ok.class);
        module("f_broken.jar", "RenleZa-Module: " + Broken.class.getName(), Broken.class);
        module("g_ok.jar", ok, Ok.class);
        File data = tmp.newFolder("data");
        File log = new File(tmp.getRoot(), "runtime.log");
        List<String> props = new ArrayList<>();
        props.add("renleza.client.version=2.9.1");
        props.add("renleza.distribution.format=2");
        props.add("renleza.mc.version=1.20.1");
        props.add("renleza.modules=" + modules);
        props.add("renleza.data=" + data);
        props.add("renleza.log=" + log);

        assertEquals("JOC ARRENCAT", launch(tmp.getRoot(), props));
        String all = String.join("\n", lines(log));
        String a = new File(modules, "a_ok.jar").getAbsolutePath();
        String g = new File(modules, "g_ok.jar").getAbsolutePath();
        // When a installs, fabric.systemLibraries holds only a's path, and the closing newline
        // keeps the match from passing on a longer list.
        assertTrue(all, all.contains("context client=2.9.1 mc=1.20.1 runtime=0.1.0 data=" + data
                + " instrumentation=true libs=" + a + "\n"));
        assertTrue(all, all.contains("MÒDUL prova carregat (a_ok.jar)"));
        assertTrue(all, all.contains("MÒDUL b_plain.jar: sense RenleZa-Module al manifest, s'ignora"));
        assertTrue(all, all.contains("MÒDUL c_java.jar omès: cal Java 99"));
        assertTrue(all, all.contains("MÒDUL d_client.jar omès: cal client >= 2.10"));
        assertTrue(all, all.contains("MÒDUL e_mc.jar omès: no suporta Minecraft 1.20.1 (suporta 1.20)"));
        assertTrue(all, all.contains("MÒDUL f_broken.jar ha FALLAT en carregar-se i queda desactivat: "
                + "java.lang.IllegalStateException: no puc"));
        // By the time g installs, the list has grown to a, f and g in that order, joined by the
        // path separator: the failing f is added, but the skipped b to e are not.
        assertTrue(all, all.contains("libs=" + a + File.pathSeparator + new File(modules, "f_broken.jar").getAbsolutePath()
                + File.pathSeparator + g + "\n"));
        // The broken f is logged between the two good loads, so its failure does not stop the jars
        // after it.
        assertTrue(all, all.indexOf("(a_ok.jar)") < all.indexOf("f_broken.jar ha FALLAT"));
        assertTrue(all, all.indexOf("f_broken.jar ha FALLAT") < all.indexOf("MÒDUL prova carregat (g_ok.jar)"));
    }

    @Test
    public void unknownMinecraftAcceptsEveryModuleAndTheLogDefaultsToTheWorkingFolder() throws Exception {
        // This jar limits Minecraft to 1.19.*, yet it loads because renleza.mc.version is not set.
        module("a.jar", "RenleZa-Module: " + Ok.class.getName() + "\nRenleZa-Mc: 1.19.*", Ok.class);
        File work = tmp.newFolder("work");
        List<String> props = new ArrayList<>();
        props.add("renleza.client.version=2.0.0");
        props.add("renleza.distribution.format=3");
        props.add("renleza.modules=" + modules);

        // There is no renleza.log and the working folder is fresh, so the log is expected as
        // renleza-runtime.log inside that folder.
        assertEquals("JOC ARRENCAT", launch(work, props));
        String all = String.join("\n", lines(new File(work, "renleza-runtime.log")));
        assertTrue(all, all.contains("minecraft ?)"));
        // Without those properties the module sees an empty Minecraft version and a null data
        // folder.
        assertTrue(all, all.contains("context client=2.0.0 mc= runtime=0.1.0 data=null"));
        assertTrue(all, all.contains("MÒDUL prova carregat (a.jar)"));
    }

    /** Arrenca el joc amb la runtime com a agent; torna el que el joc ha escrit. */
    private String launch(File workDir, List<String> props) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // The path is absolute because the child JVM can run in another working folder, as in the
        // test above.
        cmd.add("-javaagent:" + new File("target/renleza-runtime.jar").getAbsolutePath());
        for (String p : props) cmd.add("-D" + p);
        cmd.add("-cp");
        cmd.add(game.getAbsolutePath());
        cmd.add(Game.class.getName());
        // Redirecting to a file discards its old contents, so each launch reads only its own
        // output.
        File out = new File(tmp.getRoot(), "game.out");
        Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).redirectOutput(out).start();
        // Exit code 0 is required even when the gate refuses or a module fails, since the game
        // must still start.
        assertEquals(0, p.waitFor());
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
    }

    private void module(String name, String manifest, Class<?> clazz) throws IOException {
        jar(new File(modules, name), manifest, clazz);
    }

    private static File jar(File file, String manifest, Class<?> clazz) throws IOException {
        Manifest m = new Manifest(new ByteArrayInputStream(
                ("Manifest-Version: 1.0\n" + manifest + "\n").getBytes(StandardCharsets.UTF_8)));
        // getName gives the binary name, with '$' for nested classes such as AgentIT$Ok, and only
        // this one class file goes into the jar.
        String entry = clazz.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), m)) {
            out.putNextEntry(new JarEntry(entry));
            // Paths.get accepts a file: URI directly, whereas a jar: URI needs an open zip file
            // system, so this needs the class to be loaded from a folder.
            Files.copy(Paths.get(clazz.getClassLoader().getResource(entry).toURI()), out);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return file;
    }

    private static List<String> lines(File log) throws IOException {
        return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
    }
}
