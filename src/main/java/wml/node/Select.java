/*
 * Keeps a select element's options in an ItemList along with the index of the option marked
 * selected. The parser calls selectNextOption just before it adds a selected option. It re-applies
 * the stored index with setSelectedIndex at the closing select tag.
 */
package wml.node;

import app.ui3.ItemList;

/**
 * WML Select marks
 */
public final class Select extends Node {
    private ItemList options;

    /**
     * Stays 0, the first option, when no option is marked selected.
     */
    private int selectedIndex;

    public Select() {
        kind = 5; // select
        options = new ItemList(5);
    }

    public final void addOption(final Option option) {
        if (option == null) {
            return;
        }
        options.add(option);
    }

    public final void selectNextOption() {
        // Points at the slot the next added option will take. With three options already present,
        // the index becomes 3.
        selectedIndex = options.size();
    }

    public final ItemList getOptions() {
        return options;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(final int selectedIndex, final boolean selected) {
        this.selectedIndex = selectedIndex;
        if (options != null) {
            if (options.size() > this.selectedIndex) {
                options.get(this.selectedIndex);
            }
        }
    }
}
