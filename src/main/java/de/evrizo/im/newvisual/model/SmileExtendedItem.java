package de.evrizo.im.newvisual.model;

import de.evrizo.im.model.SmileyItem;

/**
 * A smiley of the picker together with the text code shown for it.
 */
public class SmileExtendedItem {

	private final SmileyItem smileItem;
	private final String codeString;

	public SmileExtendedItem(SmileyItem smileItem, String codeString) {
		this.smileItem = smileItem;
		this.codeString = codeString;
	}

	public SmileyItem getSmileItem() {
		return smileItem;
	}

	public String getCodeString() {
		return codeString;
	}
}
