/*
 * Launches launcher.Launcher with the argument "client" in a child JVM on this test's classpath
 * and logs its output to a temp file. The test then checks that the child ended and printed
 * "Started." last. It also checks that each printed registry count matches its renderer or screen
 * count, and that divinity payloads are listed both ways.
 */
package com.welnorex.divinity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The client side starts, in a JVM of its own as the game runs one side per JVM. */
class ClientStartTest {

    private static int count(String output, String what) {
        // (?m) makes ^ and $ match per line, so a line "minecraft:menu: 12" gives 12;
        // Pattern.quote keeps the colon in names literal.
        Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(what) + ": (\\d+)$").matcher(output);
        // A missing count fails the test with a message instead of throwing.
        assertTrue(matcher.find(), "no count of " + what);
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void theClientFindsARendererForEveryEntityAndBlockEntityAScreenForEveryMenuAndThePayloads() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Path log = Files.createTempFile("divinity-client", ".log");
        // redirectErrorStream folds stderr into the log, so errors appear in the failure messages.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "launcher.Launcher", "client")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Two minutes at most; a hung start is killed, and the assert below then fails.
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly();
        }
        String output = Files.readString(log, StandardCharsets.UTF_8);
        // The file goes before the asserts, so a failing run leaves none behind; the output stays
        // in memory for the messages.
        Files.delete(log);
        assertTrue(ended, "the client start did not end");
        List<String> lines = output.lines().toList();
        assertEquals("Started.", lines.get(lines.size() - 1), output);

        // Only counts are compared, not which types have renderers.
        assertEquals(count(output, "minecraft:entity_type"), count(output, "entity renderers"));
        assertEquals(count(output, "minecraft:block_entity_type"), count(output, "block entity renderers"));
        assertEquals(count(output, "minecraft:menu"), count(output, "menu screens"));
        // Passes if at least one divinity payload is listed in each direction.
        assertTrue(output.contains("\n  to client  divinity:") && output.contains("\n  to server  divinity:"), "payloads both ways");
    }
}
