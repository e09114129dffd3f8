/*
 * Request and result codes used when screens start one another for a result. Each code is a
 * distinct value from 1 to 11, so the returned code tells which request finished.
 */
package de.evrizo.im.util.managers;

public class ResultsManager {

	public static final int RESULT_CREATE_ACCOUNT = 1;
	public static final int RESULT_GALLERY = 2;
	public static final int RESULT_CAMERA = 3;
	public static final int RESULT_CROP = 4;
	public static final int RESULT_SELECT_AUDIO = 5;
	public static final int RESULT_RECORD_AUDIO = 6;
	public static final int RESULT_CHAIN_CLOSE = 7;
	public static final int RESULT_SAVE_GLOBAL_STATUS = 8;
	public static final int RESULT_EDIT_CUSTOM_STATUS = 9;
	public static final int RESULT_SET_GLOBAL_STATUS = 10;
	public static final int RESULT_CHAIN_CLOSE_WAIT = 11;

}
