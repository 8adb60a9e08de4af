/**
 * Centralized place to read localized strings from the resource pack.
 */
public final class TextResources {

	/** Strings loaded from /m_text2.txt when an instance is created. */
	public static String[]	primaryTexts;
	/** Strings loaded from /m_text1.txt by {@link #loadSecondaryTexts()}. */
	public static String[]	secondaryTexts;
	public static String[]	tertiaryTexts;

	public TextResources() {
		ResourceLoader.getInstance().load("/m_text2.txt");
		// If "element" is missing, getString returns "element" itself, and parseInt throws.
		int count = Integer.parseInt(ResourceLoader.getInstance().getString("element"));
		primaryTexts = new String[count];
		for (int i = 0; i < count; ++i) {
			// A missing key comes back as its own name, such as "a3".
			primaryTexts[i] = ResourceLoader.getInstance().getString("a" + i);
		}
	}

	/**
	 * Loads the secondary set of text strings from the appropriate resource pack
	 */
	public static void loadSecondaryTexts() {
		// This replaces the loader's pairs, so the strings are read right after the load.
		ResourceLoader.getInstance().load("/m_text1.txt");
		int count = Integer.parseInt(ResourceLoader.getInstance().getString("element"));
		secondaryTexts = new String[count];
		for (int i = 0; i < count; ++i) {
			secondaryTexts[i] = ResourceLoader.getInstance().getString("a" + i);
		}
	}
}
