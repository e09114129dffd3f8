package de.evrizo.im.model;

/**
 * A smiley of the picker: its image resource and its name, which is also its value.
 */
public class SmileyItem {

	private final int resid;
	private final String name;

	public SmileyItem(int resid, String name) {
		this.resid = resid;
		this.name = name;
	}

	public int getResid() {
		return resid;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return name;
	}
}
