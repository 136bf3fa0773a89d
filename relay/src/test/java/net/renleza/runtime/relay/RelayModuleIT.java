/*
 * Tests the relay module end to end in a second JVM. That JVM starts with the runtime jar as
 * -javaagent, with a temporary modules folder holding a copy of the relay jar, and with Game as
 * its main class; its merged output goes to game.out. The first test points the data folder at a
 * relay-session.json that names a local TestRelayServer. It checks the versions in the client's
 * first frame, broadcasts a peers frame, and then reads Game's result and the runtime log. The
 * second test gives no data folder.
 */
package net.renleza.runtime.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** El JAR del relay a la carpeta de mòduls d'una JVM amb la runtime com a agent, com al joc. */
public class RelayModuleIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** El "joc": pren el relay del mòdul i espera la connexió i un amic. */
    public static final class Game {
        public static void main(String[] args) throws InterruptedException {
            Relay relay = RelayModule.relay();
            // Both halves are 10, which in 32-hex form is 000000000000000a000000000000000a, the
            // gameUuid the first test broadcasts, so isPeer can only turn true after that frame.
            UUID peer = new UUID(10, 10);
            // The loop waits at most 500 times 10 ms, about 5 s, and a NONE relay ends it at once,
            // so the second test does not wait.
            for (int i = 0; i < 500 && relay != Relay.NONE && !(relay.connected() && relay.isPeer(peer)); i++) {
                Thread.sleep(10);
            }
            System.out.println(relay == Relay.NONE ? "NONE" : "connected " + relay.connected() + ", peer " + relay.isPeer(peer));
        }
    }

    @Test
    public void theRuntimeLoadsTheRelayModuleWhichConnectsAndHandsTheRelayToTheGame() throws Exception {
        TestRelayServer server = new TestRelayServer();
        try {
            File data = tmp.newFolder("data");
            // expiresAt is in epoch milliseconds, one hour (3,600,000 ms) after now.
            Files.write(new File(data, "relay-session.json").toPath(), ("{\"url\":\"" + server.url()
                    + "\",\"token\":\"tok\",\"expiresAt\":" + (System.currentTimeMillis() + 3_600_000L) + "}")
                    .getBytes(StandardCharsets.UTF_8));
            Process game = launch("-Drenleza.data=" + data);
            // The client's first frame must carry the client and Minecraft versions that launch
            // passes as -D properties.
            assertTrue(server.next().contains("\"clientVersion\":\"2.1.0\",\"mc\":\"1.20.1\""));
            // This is sent only after that first frame has arrived, and the server sent ready
            // before queuing the frame, so ready goes out ahead of this peers list.
            server.broadcast("{\"t\":\"peers\",\"peers\":[{\"gameUuid\":\"000000000000000a000000000000000a\"}]}");
            assertEquals(0, game.waitFor());
            List<String> out = output();
            // Output and error share game.out, so only the last line, Game's own result, is
            // compared.
            assertEquals("connected true, peer true", out.get(out.size() - 1));
            String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "runtime.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("MÒDUL relay carregat (renleza-relay.jar)"));
            assertTrue(log, log.contains("relay: connectat"));
        } finally {
            server.stop(1000);
        }
    }

    @Test
    public void withoutADataFolderTheGameGetsNoRelay() throws Exception {
        assertEquals(0, launch().waitFor());
        // Without renleza.data the relay is NONE, and game.out must hold exactly that one line.
        assertEquals(Arrays.asList("NONE"), output());
    }

    private Process launch(String... extra) throws Exception {
        // TemporaryFolder.newFolder fails if the folder already exists, so launch can run only
        // once per test.
        File modules = tmp.newFolder("modules");
        // These paths are relative to the test's working folder, which the child JVM inherits
        // because no directory is set.
        Files.copy(Paths.get("target/renleza-relay.jar"), modules.toPath().resolve("renleza-relay.jar"));
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:../runtime/target/renleza-runtime.jar",
                "-Drenleza.client.version=2.1.0", "-Drenleza.distribution.format=2", "-Drenleza.mc.version=1.20.1",
                "-Drenleza.modules=" + modules, "-Drenleza.log=" + new File(tmp.getRoot(), "runtime.log")));
        // The extra options go before -cp so the JVM reads them as system properties, not as
        // arguments to Game.
        cmd.addAll(Arrays.asList(extra));
        cmd.addAll(Arrays.asList("-cp", "target/test-classes", Game.class.getName()));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "game.out")).start();
    }

    private List<String> output() throws Exception {
        return Files.readAllLines(new File(tmp.getRoot(), "game.out").toPath(), StandardCharsets.UTF_8);
    }
}
