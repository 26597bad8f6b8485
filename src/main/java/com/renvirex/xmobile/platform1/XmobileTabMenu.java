/*
 * Keeps the ordered menu items and a visibility flag, and addresses items by a one-based index.
 */
package com.renvirex.xmobile.platform1;

import java.util.ArrayList;

public class XmobileTabMenu {

	protected ArrayList<XmobileMenuItem> items = new ArrayList<XmobileMenuItem>();
	protected boolean isVisible;

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean visible) {
		this.isVisible = visible;
	}

	public void addMenuItem(XmobileMenuItem item) {
		// The index is size + 1 before the add, so the first item gets 1 and the second gets 2.
		// getItemAtIndex subtracts 1 to match.
		item.setIndex(items.size() + 1);
		items.add(item);
	}

	public XmobileMenuItem getItemAtIndex(int index) {
		return items.get(index - 1);
	}

	public int getSize() {
		return items.size();
	}

}
