/*
 * Tests the text replacement tool through its main method, which takes file paths and
 * search/replacement pairs from system properties, and through its replace method directly. The
 * expected strings show how overlapping and partially matching search strings are resolved.
 */
package com.garnetor.build.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamReplaceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainReplacesEachPairFromSystemProperties() throws Exception {
        File input = tmp.newFile("in.txt");
        File output = new File(tmp.getRoot(), "out.txt");
        Files.write(input.toPath(), "foo aab bar ab aaab abab fofoo".getBytes("UTF-8"));
        String[] names = {"input", "output", "replace.ab", "replace.foo"};
        String[] values = {input.getPath(), output.getPath(), "X", "FOO"};
        for (int i = 0; i < names.length; i++) {
            System.setProperty(names[i], values[i]);
        }
        try {
            // The properties are cleared in finally so a failure here does not leak them into
            // later tests in the same JVM.
            StreamReplace.main(new String[0]);
        } finally {
            for (String name : names) {
                System.clearProperty(name);
            }
        }
        // "fofoo" becomes "foFOO": after "fo" the next 'f' breaks the match, so "fo" is written
        // out as is and matching starts again at "foo".
        assertEquals("FOO aX bar X aaX XX foFOO", new String(Files.readAllBytes(output.toPath()), "UTF-8"));
    }

    @Test
    public void shorterSearchStringWinsAndPartialMatchIsKept() throws Exception {
        StringWriter out = new StringWriter();
        new StreamReplace().replace(new StringReader("abc cdf cd"), out,
            new String[][] {{"abc", "Y"}, {"ab", "X"}, {"cde", "Z"}});
        // "ab" completes before "abc" can, so "abc" becomes "Xc"; "cdf" and the final "cd" only
        // match a prefix of "cde" and are copied unchanged.
        assertEquals("Xc cdf cd", out.toString());
    }
}
