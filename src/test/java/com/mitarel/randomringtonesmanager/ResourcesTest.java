/*
 * Scans the main source tree for R.<type>.<name> references and checks by reflection that each one
 * names a field of the matching nested class of the app's generated R. All source files are
 * collected first, then each is read as UTF-8 and matched. The references go into a sorted set, so
 * duplicates collapse and the failure message lists the missing ones in order.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Test;

/** Every R.<type>.<name> the sources use (not android.R) exists in the generated R. */
public class ResourcesTest {
    /**
     * The lookbehind rejects a word character or dot just before R, so android.R.id.x and MyR.id.x
     * never match; the type is lowercase letters only, e.g. R.string.finish gives groups string
     * and finish.
     */
    private static final Pattern REF = Pattern.compile("(?<![\\w.])R\\.([a-z]+)\\.(\\w+)");

    @Test
    public void everyResourceTheSourcesUseIsInR() throws IOException {
        // When the build sets the basedir property, the tree is resolved from it; otherwise the
        // working directory is used.
        Path sources = Paths.get(System.getProperty("basedir", "."), "src", "main", "java");
        Set<String> refs = new TreeSet<>();
        List<Path> files;
        // Files.walk keeps directory handles open, so the stream is closed by try-with-resources
        // before any file is read.
        try (Stream<Path> walk = Files.walk(sources)) {
            files = walk.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".kt"))
                    .collect(Collectors.toList());
        }
        for (Path file : files) {
            Matcher m = REF.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            while (m.find()) refs.add(m.group(1) + "." + m.group(2));
        }
        // Guards against a wrong root: with no references found, the missing check below would
        // pass without testing anything.
        assertFalse("no R references found under " + sources, refs.isEmpty());

        Set<String> missing = new TreeSet<>();
        for (String ref : refs) {
            // Group 2 is \w+, which cannot contain a dot, so every entry splits into exactly a
            // type and a name.
            String[] typeAndName = ref.split("\\.");
            try {
                // Nested classes have binary names R$<type>, e.g. R$string; an absent type throws
                // ClassNotFoundException and an absent name NoSuchFieldException.
                Class.forName("com.mitarel.randomringtonesmanager.R$" + typeAndName[0])
                        .getField(typeAndName[1]);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                missing.add("R." + ref);
            }
        }
        assertTrue("missing resources: " + missing, missing.isEmpty());
    }
}
