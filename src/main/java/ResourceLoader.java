import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Very small resource loader that parses simple key=value pairs stored
 * in text based property files shipped with the MIDlet.
 * <p>
 *   Lookups are case-insensitive; each call to {@link #load(String)}
 *   replaces the previously loaded pairs.
 */
public final class ResourceLoader {
	private static ResourceLoader	instance;

	private Hashtable	keyList;

	/**
	 * Created lazily and shared, so every load replaces the pairs that all callers read.
	 */
	public static synchronized ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	private ResourceLoader() {
	}

	public final void load(String file) {
		// The table is replaced before reading, so a failed load leaves it empty.
		keyList = new Hashtable();

		InputStream is = null;
		InputStreamReader istream = null;

		try {
			// Open the file given by file.
			is = getClass().getResourceAsStream(file);
			if (is == null) {
				return;
			}

			// Create a UTF-8 reader for the source file.
			istream = new InputStreamReader(is, "UTF-8");

			// Read data character by character, until the end.
			int ch;
			String line;
			StringBuffer buffer = new StringBuffer();
			while ((ch = istream.read()) != -1 || buffer.length() > 0) {
				// If the carriage return or linefeeds are found, or the end
				// of the file, then store the data stored in the buffer as a
				// new property.
				if (ch == -1 || ch == '\n' || ch == '\r') {
					// Make sure the buffer contains valid data: not a
					// '#' comment, longer than two characters and
					// containing an '=' separator.
					line = buffer.toString().trim();
					// The shortest accepted line is three characters, such as "a=b".
					if ((!line.startsWith("#")) && (line.length() > 2) && (line.indexOf('=') != -1)) {
						String key = line.substring(0, line.indexOf('=')).trim().toLowerCase();
						// Only the first '=' separates, so values may contain '='.
						String value = line.substring(line.indexOf('=') + 1).trim();
						keyList.put(key, value);
					}

					// Reset the buffer for the next read.
					buffer.setLength(0);
				} else {
					// Else continue building up the buffer.
					buffer.append((char) ch);
				}
			}
		} catch (IOException e) {
			System.out.println("Error loading resources: " + e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public final String getString(String name) {
		String value;
		// Retrieve the resource by key.
		if ((value = (String) keyList.get(name.toLowerCase())) != null) {
			return value;
		} else {
			System.out.println("Attempt to get an unknown resource string: " + name);
			// An unknown key returns the key itself instead of null.
			return name;
		}
	}
}
