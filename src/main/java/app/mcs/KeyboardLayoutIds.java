package app.mcs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.Log;

/**
 * The list of known keyboard layouts, read once from the resource /keymaps/layouts.txt: one layout
 * a line as "&lt;name&gt; &lt;hex id&gt;" (for example "de 00000407"), blank lines and lines starting
 * with '#' skipped. ids maps each hex id (upper case) to its numeric value, names maps each layout
 * name to its hex id.
 */
public final class KeyboardLayoutIds
{
    public static final String RESOURCE = "/keymaps/layouts.txt";

    public static Map<String, Long> ids = new ConcurrentHashMap<String, Long>();
    static Map<String, String> names = new ConcurrentHashMap<String, String>();
    private static volatile boolean loaded = false;
    private static final Object loadLock = new Object();

    /**
     * Reads the list on the first call; later calls return at once.
     */
    public static void load()
    {
        synchronized (loadLock) {
            if (loaded) {
                return;
            }
            loaded = true;
            InputStream in = KeyboardLayoutIds.class.getResourceAsStream(RESOURCE);
            if (in == null) {
                Log.log("Keyboard layout list not found: " + RESOURCE);
                return;
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split("\\s+");
                    if (parts.length < 2) {
                        continue;
                    }
                    try {
                        String hex = parts[1].toUpperCase();
                        ids.put(hex, Long.parseLong(hex, 16));
                        names.put(parts[0], hex);
                    } catch (NumberFormatException ex) {
                        Log.log("Keyboard layout id wrong: " + line);
                    }
                }
                reader.close();
            } catch (Exception ex) {
                Log.log("Keyboard layout list not readable: " + ex.getMessage());
            }
        }
    }
}
