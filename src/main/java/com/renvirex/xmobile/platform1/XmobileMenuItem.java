/*
 * Holds one navigation menu entry: the URL it opens, and resource ids for its text, layout, image
 * view and badge text view. It also holds the drawables for the normal, active and disabled
 * states, and mutable state for its position, disabled flag and badge count. XmobileTabMenu
 * assigns the position when the item is added. XmobileWebViewClient matches each loaded URL
 * against getUrl to mark the selected item.
 */
package com.renvirex.xmobile.platform1;

public class XmobileMenuItem {

	protected String url;
	protected int textId;

	protected int layoutId;
	protected int imageLayoutId;
	protected int imageDrawable;
	/**
	 * Zero means there is no disabled-state drawable, and hasDisabledDrawable depends on that.
	 */
	protected int imageDisabledDrawable = 0;
	protected int imageActiveDrawable;
	/**
	 * One-based position, set by XmobileTabMenu.addMenuItem rather than by the constructor.
	 */
	protected int index;
	private boolean disabled;
	protected int badgeNumber = 0;
	protected int badgeNumberTextview;

	/**
	 * The disabled drawable, index, disabled flag and badge count are not set here, so they keep
	 * their defaults until their setters are called.
	 */
	public XmobileMenuItem(String url, int textId, int layoutId, int imageLayoutId, int imageDrawable,
			int imageActiveDrawable, int badgeNumberTextview) {
		this.url = url;
		this.textId = textId;
		this.layoutId = layoutId;
		this.imageLayoutId = imageLayoutId;
		this.imageDrawable = imageDrawable;
		this.imageActiveDrawable = imageActiveDrawable;
		this.badgeNumberTextview = badgeNumberTextview;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public int getImageLayoutId() {
		return imageLayoutId;
	}

	public void setImageLayoutId(int imageLayoutId) {
		this.imageLayoutId = imageLayoutId;
	}

	public int getImageDrawable() {
		return imageDrawable;
	}

	public void setImageDrawable(int image) {
		this.imageDrawable = image;
	}

	public int getImageActiveDrawable() {
		return imageActiveDrawable;
	}

	public void setImageActiveDrawable(int image) {
		this.imageActiveDrawable = image;
	}

	public boolean hasDisabledDrawable() {
		return getImageDisabledDrawable() != 0;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public int getImageDisabledDrawable() {
		return imageDisabledDrawable;
	}

	public void setImageDisabledDrawable(int imageDisabledDrawable) {
		this.imageDisabledDrawable = imageDisabledDrawable;
	}

	public int getBadgeNumber() {
		return badgeNumber;
	}

	public void setBadgeNumber(int badgeNumber) {
		this.badgeNumber = badgeNumber;
	}

	public int getBadgeNumberTextview() {
		return badgeNumberTextview;
	}

	public void setBadgeNumberTextview(int badgeNumberTextview) {
		this.badgeNumberTextview = badgeNumberTextview;
	}

}
