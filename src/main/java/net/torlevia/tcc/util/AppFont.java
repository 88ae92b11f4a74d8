/*
 * Maps each font constant to the relative path of its TrueType file under fonts/, returned by
 * getPath.
 */
package net.torlevia.tcc.util;

public enum AppFont {

    FONT_NEUTRA_BOOK("fonts/NeutraText-Book.ttf"),
    FONT_NEUTRA_LIGHT("fonts/NeutraText-LightAlt.ttf"),

    FONT_PLAY_FAIR_REGULAR("fonts/PlayfairDisplaySC-Regular.ttf"),

    FONT_NEUTRA_BOLD("fonts/NeutraText-Bold.ttf");

    private final String path;

    AppFont(String name) {
        path = name;
    }

    public String getPath() {
        return path;
    }
}
