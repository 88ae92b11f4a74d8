package net.torlevia.tcc;

/**
 * Attribute sets that custom views read with obtainStyledAttributes.
 */
public final class Styleables {

    /**
     * MyTextView and MyEditText: index 0 is the appFont attribute, an AppFont ordinal.
     */
    public static final int[] MyTextView = R.styleable.MyTextView;

    private Styleables() {
    }
}
