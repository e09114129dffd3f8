package de.evrizo.im.util;

public class AdwhirlListener {

	/**
	 * Does nothing by default; subclasses override it to follow layout size.
	 */
	public void sizeChanged(final int width,final  int height) {
		// stub implemenation for subclasses.
	}

}
