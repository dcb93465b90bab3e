/*
 * Checks two resource rules under Robolectric: the raw tones keep the numeric ids pinned here, and
 * every layout named as R.layout.name anywhere in the main Java sources inflates under the app
 * theme.
 */
package bg.dtp.ott;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** OutgoingCallActivity plays its tones by these numeric ids. */
    @Test
    public void rawTonesKeepTheIdsTheCodeNames() {
        assertEquals(2131755008, R.raw.busy);
        assertEquals(2131755009, R.raw.ringing);
    }

    @Test
    public void everyLayoutTheCodeNamesInflates() throws Exception {
        Set<String> names = new TreeSet<>();
        Pattern layout = Pattern.compile("R\\.layout\\.(\\w+)");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The cast turns the stream's iterator into an Iterable, so a plain loop can let
            // readString's IOException propagate; the try closes the directory walk.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = layout.matcher(Files.readString(file));
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        // A floor on the count stops the test from passing vacuously when the scan finds nothing,
        // for example when it runs from a directory without src/main/java.
        assertTrue(names.size() >= 31);
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String name : names) {
            // Reflection maps each name to its generated id; a name with no R.layout field throws
            // NoSuchFieldException and fails the test.
            int id = R.layout.class.getField(name).getInt(null);
            assertTrue(name, inflater.inflate(id, new FrameLayout(context), false) != null);
        }
    }
}
