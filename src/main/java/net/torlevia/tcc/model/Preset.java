package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * A preset of a TV or speaker; the selected one is the device's current preset.
 */
public class Preset implements Serializable {

    private String label;

    private boolean selected;

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The label, which the preset spinner shows.
     */
    @Override
    public String toString() {
        return label;
    }
}
