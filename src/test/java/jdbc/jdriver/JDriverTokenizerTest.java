package jdbc.jdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The configuration-line tokenizer JDriver reads each line through. */
class JDriverTokenizerTest {

    /**
     * The list keeps the null the tokenizer hands back last, so every expected list ends in null,
     * and an empty line gives just that.
     */
    private static List<String> tokens(String line) {
        JDriverTokenizer t = new JDriverTokenizer(line);
        List<String> out = new ArrayList<>();
        while (t.hasMoreTokens()) {
            out.add(t.getToken());
        }
        return out;
    }

    @Test
    void everyParameterGetsAValue() {
        // a bare word gets an empty value, but not the first word (the thread) nor a value;
        // numbers stay text
        assertEquals(Arrays.asList("ddl", "a", "=", "", "file", "=", "x.sql", "nobatch", "=", "",
                                   "b", "=", "007", "last", null),
                     tokens("ddl a file=x.sql nobatch b = 007 last"));
    }

    @Test
    void quotesKeepSpacesAndCommentsEndTheLine() {
        assertEquals(Arrays.asList("sh", "cmd", "=", "echo a  b", "silent", "=", "", "x", null),
                     tokens("sh cmd=\"echo a  b\" silent x # cmd=ignored"));
        // A line holding only blanks and a comment has no tokens before the null end marker.
        assertEquals(Arrays.asList((String) null), tokens("   # only a comment"));
        assertEquals(Arrays.asList((String) null), tokens(""));
    }
}
