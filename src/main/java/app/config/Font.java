/*
 * Reads the device language once, at construction, so a later locale change is not seen; translate
 * hands every text back unchanged.
 */
package app.config;

import java.util.Locale;

/**
 * The player's language and the lookup that turns the game's English text into it. The game
 * ships no translations, so every text stands as it is.
 */
public class Font {
    private final String language;

    public Font() {
        this.language = Locale.getDefault().getLanguage();
    }

    public String getLanguage() {
        return this.language;
    }

    public String translate(String text) {
        return text;
    }
}
