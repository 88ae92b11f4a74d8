/*
 * Callback through which adapters report a tapped row's type code and item.
 */
package net.torlevia.tcc.util;

public interface OnItemActionListener {

    void onItemAction( String action, int type, Object data);

}
