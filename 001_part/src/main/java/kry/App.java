package kry;

/**
 * Screen size as Strings draws with it, and the phone's language.
 */
public final class App {
    /** The same as BaseScreen.displayWidth and displayHeight; BaseScreen sets both. */
    public static int screenWidth;
    public static int screenHeight;

    private App() {
    }

    /**
     * Matches the phone's locale (microedition.locale, such as "fr-FR" or "de") against
     * Strings.languageCodes and picks that language; false when the locale is unknown or none of
     * the game's languages.
     */
    public static boolean detectLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return false;
        }
        // Only the first two letters count, lowercased, so "DE-at" matches "de"; the first
        // matching entry wins and its index becomes the language.
        String code = locale.substring(0, 2).toLowerCase();
        for (int i = 0; i < Strings.languageCodes.length; i++) {
            if (Strings.languageCodes[i].equals(code)) {
                Strings.language = (byte) i;
                return true;
            }
        }
        return false;
    }
}
