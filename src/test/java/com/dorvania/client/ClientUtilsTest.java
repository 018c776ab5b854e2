/*
 * Robolectric unit tests for three ClientUtils helpers: rewriting and reading the RAN_ env file,
 * parsing the sectioned remote config with version matching, and quoting JSON strings. Each
 * file-based test writes its input into a fresh temporary folder under the app's files folder
 * through dirWith, so tests never see each other's files.
 */
package com.dorvania.client;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientUtilsTest {
    /**
     * Each call creates a new uniquely named folder, so files with the same name from different
     * calls don't collide.
     */
    private static File dirWith(String name, String text) throws Exception {
        File dir = Files.createTempDirectory(RuntimeEnvironment.getApplication().getFilesDir().toPath(), "d").toFile();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** writeEnvFile replaces the given keys, drops those given empty, keeps the rest; readEnvFile reads it back. */
    @Test public void envFileRewriteKeepsOtherKeys() throws Exception {
        // The expected output starts with the kept first line followed directly by note, so the
        // blank line and the old RAN_A line must no longer sit between them.
        File dir = dirWith("ranenv.txt", "RAN_CDN_BASE=https://x\n\nRAN_A=1\nnote\nRAN_B=2\n");
        HashMap<String, String> m = new HashMap<>();
        m.put("RAN_A", "9");
        m.put("RAN_B", "");
        // The value itself holds '=', and reading it back must yield the whole a=b, so the value
        // is not cut at its own '='.
        m.put("RAN_C", "a=b");
        ClientUtils.writeEnvFile(dir, m);
        String text = new String(Files.readAllBytes(new File(dir, "ranenv.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("RAN_CDN_BASE=https://x\nnote\n"));
        LinkedHashMap<?, ?> read = ClientUtils.readEnvFile(dir);
        Map<String, String> want = new HashMap<>();
        want.put("RAN_CDN_BASE", "https://x");
        want.put("RAN_A", "9");
        want.put("RAN_C", "a=b");
        assertEquals(want, read);
        // A folder without the file gives an empty map rather than an exception.
        assertTrue(ClientUtils.readEnvFile(new File(dir, "none")).isEmpty());
    }

    /** readRemoteConfig applies a key only under headers that match (matchesSpec); oversize files are ignored. */
    @Test public void remoteConfigSections() throws Exception {
        // Trace for version 1.3: A=1 at top level, A=ios skipped, B from [android] with spaces
        // around '=' trimmed, C=new from ver>=1.2, D skipped under the malformed header, then [*]
        // sets A to last while A keeps its first position.
        String text = "# knobs\nA=1\n[ios]\nA=ios\n[android]\nB = 2\n[ver>=1.2]\nC=new\n[ver<1.2]\nC=old\n"
                + "[broken\nD=x\n[*]\nA=last\n";
        File dir = dirWith("ranremote.txt", text);
        LinkedHashMap<?, ?> r = ClientUtils.readRemoteConfig(dir, "1.3");
        assertEquals(Arrays.asList("A", "B", "C"), Arrays.asList(r.keySet().toArray()));
        assertEquals(Arrays.asList("last", "2", "new"), Arrays.asList(r.values().toArray()));
        assertEquals("old", ClientUtils.readRemoteConfig(dir, "1.0").get("C"));
        // An empty version matches neither ver section, so C is absent.
        assertNull(ClientUtils.readRemoteConfig(dir, "").get("C"));

        assertTrue(ClientUtils.matchesSpec("ver<=1.2", "1.2"));
        // 1.10.0 counts as above 1.9, so versions are not compared as plain strings.
        assertTrue(ClientUtils.matchesSpec("ver>1.9", "1.10.0"));
        assertTrue(ClientUtils.matchesSpec("ver=1.2", "1.2"));
        assertFalse(ClientUtils.matchesSpec("ver>1.2", "1.2"));
        // A null version fails a ver test, and a section name like linux matches nothing here.
        assertFalse(ClientUtils.matchesSpec("ver>=1", null));
        assertFalse(ClientUtils.matchesSpec("linux", "1.2"));

        char[] big = new char[65537];
        Arrays.fill(big, '#');
        // The padding only makes the file oversize, yet the valid A=1 line before it is also
        // dropped, so the whole file is ignored rather than cut short.
        assertTrue(ClientUtils.readRemoteConfig(dirWith("ranremote.txt", "A=1\n" + new String(big)), "1").isEmpty());
    }

    /** quoteString makes a JSON string: quotes and backslashes escaped, control characters blanked, 512 chars at most. */
    @Test public void quoteStringIsJson() throws Exception {
        assertEquals("null", ClientUtils.quoteString(null));
        // Newline and tab each come back as a space, while the quote and backslash survive
        // escaped.
        String q = ClientUtils.quoteString("a\"b\\c\n\td");
        assertEquals("a\"b\\c  d", new JSONObject("{\"k\":" + q + "}").getString("k"));
        char[] big = new char[600];
        Arrays.fill(big, 'x');
        // 600 characters are cut to 512, and the two surrounding quotes bring the length to 514.
        assertEquals(514, ClientUtils.quoteString(new String(big)).length());
    }
}
