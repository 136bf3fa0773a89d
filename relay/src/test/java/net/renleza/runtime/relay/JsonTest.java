package net.renleza.runtime.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class JsonTest {

    @Test
    public void parseGivesMapsListsStringsDoublesBooleansAndNull() {
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("s", "a\"b\\/\n\u00e9");
        expected.put("n", Arrays.asList(1.0, -2.5, 1e3, 0.0));
        expected.put("b", Arrays.asList(true, false, null));
        expected.put("o", new LinkedHashMap<>());
        assertEquals(expected, Json.parse(" {\"s\":\"a\\\"b\\\\\\/\\n\\u00e9\", \"n\":[1,-2.5,1e3,0],"
                + "\"b\":[true,false,null],\"o\":{}} "));
    }

    @Test
    public void malformedTextThrowsIllegalArgument() {
        for (String bad : Arrays.asList("", "{", "{\"a\"}", "{\"a\":1,}", "[1 2]", "\"obert", "tru", "nul",
                "1.2.3", "-", ".5", "NaN", "{a:1}", "\"\\x\"", "\"\\u12\"", "\"a\nb\"", "{} {}")) {
            try {
                Json.parse(bad);
                fail("acceptat: " + bad);
            } catch (IllegalArgumentException expected) {
                // bé
            }
        }
    }

    @Test
    public void quoteWritesAnEscapedStringLiteralThatParsesBack() {
        String s = "Steve \"S\" \\ \n\t\u0001 é";
        assertEquals("\"Steve \\\"S\\\" \\\\ \\n\\t\\u0001 é\"", Json.quote(s));
        assertEquals(s, Json.parse(Json.quote(s)));
    }
}
