/*
 * Turns smiley text codes in chat messages into images, using a code table for each transport
 * selected by a one-character transport code. Each table row holds a smiley name, the symbol sent
 * in outgoing text, and the uppercase form used for matching; the name leads to a drawable
 * resource and then to a scaled bitmap cache. updateSmylesImages fills that cache, and putSmileys
 * scans the uppercased message and attaches ImageSpans from it, so replaceAllSmileyCodesByImages
 * loads the bitmaps first whenever the cache is empty. Rage faces go through a separately held
 * SmileysStorage that is built on first use, and clearCache empties both caches so they are
 * rebuilt on demand.
 */
package de.evrizo.im.util.managers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SmileysStorage;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SmileysManager {

	/**
	 * Fixed map from smiley name to drawable resource id, filled once by the static block below;
	 * its keys are the names used in column 0 of every table.
	 */
	private static final Hashtable<String, Integer> allSmileys = new Hashtable<String, Integer>();
	/**
	 * Scaled bitmaps by smiley name, filled by updateSmylesImages and emptied by clearCache;
	 * putSmileys falls back to the "amused" entry when a name has no bitmap.
	 */
	private static final Hashtable<String, Bitmap> allSmileysBitmap = new Hashtable<String, Bitmap>();
	/**
	 * Cache of the lists built by getSmileyItemsByTransport, keyed by transport code; cleared by
	 * clearCache.
	 */
	private static final Hashtable<Character, ArrayList<SmileyItem>> smileyItems = new Hashtable<Character, ArrayList<SmileyItem>>();
	/**
	 * Unscaled width of the last decoded smiley plus 10, set in updateSmylesImages; stays 0 until
	 * that has run.
	 */
	private static int smileSize;
	static {
		allSmileys.put("ablush", R.drawable.smiley_ablush);
		allSmileys.put("amused", R.drawable.smiley_amused);
		allSmileys.put("angel", R.drawable.smiley_angel);
		allSmileys.put("angry", R.drawable.smiley_angry);
		allSmileys.put("badill", R.drawable.smiley_badill);
		allSmileys.put("beer", R.drawable.smiley_beer);
		allSmileys.put("clever", R.drawable.smiley_clever);
		allSmileys.put("coffee", R.drawable.smiley_coffee);
		allSmileys.put("crying", R.drawable.smiley_crying);
		allSmileys.put("devil", R.drawable.smiley_devil);
		allSmileys.put("donotchat", R.drawable.smiley_donotchat);
		allSmileys.put("doubting", R.drawable.smiley_doubting);
		allSmileys.put("fingerdown", R.drawable.smiley_fingerdown);
		allSmileys.put("fingerup", R.drawable.smiley_fingerup);
		allSmileys.put("heart", R.drawable.smiley_heart);
		allSmileys.put("hello", R.drawable.smiley_hello);
		allSmileys.put("laughing", R.drawable.smiley_laughing);
		allSmileys.put("lips", R.drawable.smiley_lips);
		allSmileys.put("martini", R.drawable.smiley_martini);
		allSmileys.put("rose", R.drawable.smiley_rose);
		allSmileys.put("sad", R.drawable.smiley_sad);
		allSmileys.put("surprised", R.drawable.smiley_surprised);
		allSmileys.put("tongueout", R.drawable.smiley_tongueout);
		allSmileys.put("wink", R.drawable.smiley_wink);
		allSmileys.put("yawn", R.drawable.smiley_yawn);
	}
	/**
	 * Unboxes the stored Integer, so a name that is not a key of allSmileys throws
	 * NullPointerException rather than returning a default.
	 */
	public static final int getSmileId(final String name) {
		return allSmileys.get(name);
	}
	// Please note that the first item[index] is base string, used also as smile
	// identifier, second item is the string symbol we put in the outgoing
	// messages, third item is the uppercase symbol used for matching
	// This is the default table, used for MSN, Xmpp
	private static final String[][] smileys_MSN_JAB = { { "amused", ":-)", ":-)" }, { "amused", ":)", ":)" }, { "wink", ";-)", ";-)" },
			{ "wink", ";)", ";)" }, { "sad", ":-(", ":-(" }, { "sad", ":(", ":(" }, { "surprised", ":-O", ":-O" },
			{ "surprised", ":O", ":O" }, { "tongueout", ":-P", ":-P" }, { "tongueout", ":P", ":P" }, { "crying", ":'(", ":'(" },
			{ "donotchat", ":-#", ":-#" }, { "donotchat", ":#", ":#" }, { "ablush", ":-$", ":-$" }, { "ablush", ":$", ":$" },
			{ "lips", "(K)", "(K)" }, { "hello", "(H)", "(H)" }, { "laughing", ":-D", ":-D" }, { "laughing", ":D", ":D" },
			{ "badill", "(V)", "(V)" }, { "angel", "(A)", "(A)" }, { "clever", "8-|", "8-|" }, { "clever", "8|", "8|" },
			{ "clever", "8-)", "8-)" }, { "yawn", "|-)", "|-)" }, { "yawn", "|)", "|)" }, { "devil", "(6)", "(6)" },
			{ "angry", ":-@", ":-@" }, { "angry", ":@", ":@" }, { "rose", "(F)", "(F)" }, { "heart", "(L)", "(L)" },
			{ "coffee", "(C)", "(C)" }, { "doubting", "^o)", "^O)" }, { "doubting", "*-)", "*-)" }, { "doubting", "*)", "*)" },
			{ "fingerdown", "(N)", "(N)" }, { "fingerup", "(Y)", "(Y)" }, { "martini", "(D)", "(D)" }, { "beer", "(b)", "(B)" } };
	private static final String[][] smileys_FCB = { { "devil", "3:)", "3:)" }, { "angel", "O:)", "O:)" }, { "amused", ":-)", ":-)" },
			{ "amused", ":)", ":)" }, { "wink", ";-)", ";-)" }, { "wink", ";)", ";)" }, { "badill", ">:-(", ">:-(" },
			{ "sad", ":-(", ":-(" }, { "sad", ":(", ":(" }, { "surprised", ":-O", ":-O" }, { "surprised", ":O", ":O" },
			{ "tongueout", ":-P", ":-P" }, { "tongueout", ":P", ":P" }, { "crying", ":'(", ":'(" }, { "lips", ":*", ":*" },
			{ "hello", "8|", "8|" }, { "hello", "8-|", "8-|" }, { "laughing", ":-D", ":-D" }, { "laughing", ":D", ":D" },
			{ "clever", "8)", "8)" }, { "clever", "8-)", "8-)" }, { "doubting", "O.o", "O.O" }, { "doubting", ":/", ":/" },
			{ "heart", "<3", "<3" }, { "angry", ":3", ":3" }, };
	// These are symbols of the Icq Smiles
	private static final String[][] smileys_ICQ = { { "devil", "]:->", "]:->" }, { "angel", "O:-)", "O:-)" },
			{ "amused", ":-)", ":-)" }, { "amused", ":)", ":)" }, { "wink", ";-)", ";-)" }, { "wink", ";)", ";)" },
			{ "sad", ":-(", ":-(" }, { "sad", ":(", ":(" }, { "surprised", ":-O", ":-O" }, { "surprised", ":O", ":O" },
			{ "tongueout", ":-P", ":-P" }, { "tongueout", ":P", ":P" }, { "crying", ":'-(", ":'-(" }, { "crying", ":<", ":<" },
			{ "ablush", ":-$", ":-$" }, { "ablush", ":$", ":$" }, { "angel", "O)", "O)" }, { "donotchat", ":-X", ":-X" },
			{ "donotchat", ":X", ":X" }, { "lips", ":-{}", ":-{}" }, { "lips", ":{}", ":{}" }, { "hello", "8-)", "8-)" },
			{ "hello", "8)", "8)" }, { "laughing", ":-D", ":-D" }, { "laughing", ":D", ":D" }, { "doubting", ":*)", ":*)" },
			{ "doubting", ":-|", ":-|" }, { "doubting", ":|", ":|" }, { "yawn", "*TIRED*", "*TIRED*" }, { "yawn", "|-)", "|-)" },
			{ "yawn", "|)", "|)" }, { "angry", ":-@", ":-@" }, { "angry", ":@", ":@" }, { "fingerup", "*THUMBS UP*", "*THUMBS UP*" },
			{ "heart", "*IN LOVE*", "*IN LOVE*" }, { "rose", "@}->--", "@}->--" }, { "martini", "*DRINK*", "*DRINK*" },
			{ "beer", "*BEER*", "*BEER*" }, };
	// These are symbols of the AOL Smiles
	private static final String[][] smileys_AOL = { { "devil", "]:->", "]:->" }, { "angel", "O:-)", "O:-)" },
			{ "angel", "O:)", "O:)" }, { "amused", ":-)", ":-)" }, { "amused", ":)", ":)" }, { "wink", ";-)", ";-)" },
			{ "wink", ";)", ";)" }, { "sad", ":-(", ":-(" }, { "sad", ":(", ":(" }, { "surprised", "=-O", "=-O" },
			{ "surprised", "=O", "=O" }, { "tongueout", ":-P", ":-P" }, { "tongueout", ":P", ":P" }, { "crying", ":'(", ":'(" },
			{ "donotchat", ":-X", ":-X" }, { "donotchat", ":X", ":X" }, { "ablush", ":-[", ":-[" }, { "ablush", ":[", ":[" },
			{ "lips", ":-*", ":-*" }, { "lips", ":*", ":*" }, { "hello", "8-)", "8-)" }, { "hello", "8)", "8)" },
			{ "laughing", ":-D", ":-D" }, { "laughing", ":D", ":D" }, { "badill", "+O(", "+O(" }, { "clever", "8-|", "8-|" },
			{ "clever", "8|", "8|" }, { "yawn", "|-)", "|-)" }, { "yawn", "|)", "|)" }, { "angry", ">:-O", ">:-O" },
			{ "angry", ">:O", ">:O" }, { "coffee", "(C)", "(C)" }, { "doubting", ":-\\", ":-\\" }, { "doubting", ":-|", ":-|" },
			{ "doubting", ":|", ":|" }, { "fingerdown", "(N)", "(N)" }, { "fingerup", "(Y)", "(Y)" }, { "rose", "(F)", "(F)" },
			{ "heart", "(L)", "(L)" }, { "martini", "(D)", "(D)" }, { "beer", "*BEER*", "*BEER*" } };
	// These are symbols of the Yahoo Smiles
	private static final String[][] smileys_Yahoo = { { "devil", ">:)", ">:)" }, { "fingerup", ":-BD", ":-BD" },
			{ "angel", "O:-)", "O:-)" }, { "amused", ":-)", ":-)" }, { "amused", ":)", ":)" }, { "wink", ";-)", ";-)" },
			{ "wink", ";)", ";)" }, { "sad", ":-(", ":-(" }, { "sad", ":(", ":(" }, { "surprised", ":-O", ":-O" },
			{ "surprised", ":O", ":O" }, { "tongueout", ":-P", ":-P" }, { "tongueout", ":P", ":P" }, { "crying", ":((", ":((" },
			{ "donotchat", ":-$", ":-$" }, { "donotchat", ":$", ":$" }, { "ablush", ":\">", ":\">" }, { "ablush", ":\">", ":\">" },
			{ "lips", ":-*", ":-*" }, { "hello", "B-)", "B-)" }, { "laughing", ":-D", ":-D" }, { "badill", ":-&", ":-&" },
			{ "clever", ":-B", ":-B" }, { "clever", ":B", ":B" }, { "yawn", "|-)", "|-)" }, { "yawn", "I-)", "I-)" },
			{ "yawn", "|)", "|)" }, { "angry", "X-(", "X-(" }, { "angry", "X(", "X(" }, { "angry", ":-@", ":-@" },
			{ "coffee", "~O)", "~O)" }, { "doubting", ":^O", ":^O" }, { "doubting", ":-?", ":-?" }, { "doubting", ":?", ":?" },
			{ "fingerdown", ":-Q", ":-Q" }, { "heart", ":X", ":X" }, { "rose", "@};-", "@};-" }, { "martini", "(D)", "(D)" },
			{ "beer", "*BEER*", "*BEER*" } };
	// These are symbols of the Skype Smiles
	private static final String[][] smileys_Skype = { { "angry", "]:)", "]:)" }, { "amused", ":)", ":)" }, { "amused", ":-)", ":-)" },
			{ "amused", ":=)", ":=)" }, { "amused", "(smile)", "(SMILE)" }, { "wink", ";)", ";)" }, { "wink", ";-)", ";-)" },
			{ "wink", ";=)", ";=)" }, { "wink", "(wink)", "(WINK)" }, { "sad", ":(", ":(" }, { "sad", ":-(", ":-(" }, { "sad", ":=(", ":=(" },
			{ "sad", "(sad)", "(SAD)" }, { "surprised", ":o", ":O" }, { "surprised", ":-o", ":-O" }, { "surprised", ":=o", ":=O" },
			{ "surprised", ":O", ":O" }, { "surprised", ":-O", ":-O" }, { "surprised", ":=O", ":=O" }, { "surprised", "(surprised)", "(SURPRISED)" },
			{ "tongueout", ":p", ":P" }, { "tongueout", ":-p", ":-P" }, { "tongueout", ":=p", ":=P" }, { "tongueout", ":P", ":P" },
			{ "tongueout", ":-P", ":-P" }, { "tongueout", ":=P", ":=P" }, { "tongueout", "(tongueout)", "(TONGUEOUT)" }, { "crying", ";(", ";(" },
			{ "crying", ";-(", ";-(" }, { "crying", ";=(", ";=(" }, { "crying", "(cry)", "(CRY)" }, { "donotchat", ":#", ":#" }, { "donotchat", ":-#", ":-#" },
			{ "donotchat", ":=#", ":=#" }, { "donotchat", ":x", ":X" }, { "donotchat", ":-x", ":-X" }, { "donotchat", ":=x", ":=X" }, { "donotchat", ":X", ":X" },
			{ "donotchat", ":-X", ":-X" }, { "donotchat", ":=X", ":=X" }, { "ablush", ":$", ":$" }, { "ablush", ":-$", ":-$" }, { "ablush", ":=$", ":=$" },
			{ "ablush", ":\">", ":\">" }, { "ablush", "(blush)", "(BLUSH)" }, { "lips", ":*", ":*" }, { "lips", ":-*", ":-*" }, { "lips", ":=*", ":=*" },
			{ "lips", "(kiss)", "(KISS)" }, { "hello", "8-)", "8-)" }, { "hello", "8=)", "8=)" }, { "hello", "B-)", "B-)" }, { "hello", "B=)", "B=)" },
			{ "hello", "(cool)", "(COOL)" }, { "laughing", ":D", ":D" }, { "laughing", ":-D", ":-D" }, { "laughing", ":=D", ":=D" }, { "laughing", ":d", ":D" },
			{ "laughing", ":-d", ":-D" }, { "laughing", ":=d", ":=D" }, { "laughing", "(laugh)", "(LAUGH)" }, { "badill", "(envy)", "(ENVY)" }, { "angel", "(angel)", "(ANGEL)" },
			{ "angel", "(a)", "(A)" }, { "clever", "8|", "8|" }, { "clever", "8-|", "8-|" }, { "clever", "8=|", "8=|" }, { "clever", "B|", "B|" },
			{ "clever", "B-|", "B-|" }, { "clever", "B=|", "B=|" }, { "clever", "(nerd)", "(NERD)" }, { "yawn", "(yawn)", "(YAWN)" }, { "yawn", "|-()", "|-()" },
			{ "devil", "(devil)", "(DEVIL)" }, { "coffee", "(coffee)", "(COFFEE)" }, { "doubting", "(wasntme)", "(WASNTME)" }, { "doubting", ":-?", ":-?" },
			{ "doubting", ":=?", ":=?" }, { "doubting", "(think)", "(THINK)" }, { "doubting", ":?", ":?" }, { "rose", "(f)", "(F)" }, { "rose", "(F)", "(F)" },
			{ "rose", "(flower)", "(FLOWER)" }, { "heart", "(l)", "(L)" }, { "heart", "(L)", "(L)" }, { "heart", "(h)", "(H)" }, { "heart", "(H)", "(H)" },
			{ "heart", "(heart)", "(HEART)" }, { "fingerup", "(y)", "(Y)" }, { "fingerup", "(Y)", "(Y)" }, { "fingerup", "(ok)", "(OK)" },
			{ "fingerup", "(yes)", "(YES)" }, { "fingerdown", "(n)", "(N)" }, { "fingerdown", "(N)", "(N)" }, { "fingerdown", "(no)", "(NO)" },
			{ "martini", "(d)", "(D)" }, { "martini", "(D)", "(D)" }, { "martini", "(drink)", "(DRINK)" }, { "beer", "(beer)", "(BEER)" }, };
	// These are symbols of the MySpace Smiles
	private static final String[][] smileys_MySpace = { { "amused", "*HAPPY*", "*HAPPY*" }, { "wink", "*WINK*", "*WINK*" },
			{ "sad", "*SIDEFROWN*", "*SIDEFROWN*" }, { "surprised", "*SCARED*", "*SCARED*" }, { "tongueout", "*TONGUE*", "*TONGUE*" },
			{ "lips", "*KISS*", "*KISS*" }, { "laughing", "*BIGSMILE*", "*BIGSMILE*" }, { "clever", "*GEEK*", "*GEEK*" },
			{ "devil", "*DEVIL*", "*DEVIL*" }, { "angry", "*MAD*", "*MAD*" }, { "doubting", "*SMIRK*", "*SMIRK*" },
			{ "doubting", "*STRAIGHT*", "*STRAIGHT*" }, { "heart", "*HEART*", "*HEART*" }, { "beer", "*BEER*", "*BEER*" }, };
	/**
	 * Returns the text symbol of a smiley used for this transport
	 */
	public static String getString(final char transport, final SmileyItem smileyItem) {
		// Fallback when the table has no row with the item's name, e.g. the MySpace table has no
		// "angel" row, so getString('P', angel item) returns ":-)". The name compare ignores case
		// and the first matching row wins, so MSN "amused" gives ":-)" rather than ":)".
		String result = ":-)";
		String[][] arr = getSmileysByTransport(transport);
		for (int i = 0; i < arr.length; i++) {
			if (StringUtils.equalsIgnoreCase(arr[i][0], smileyItem.getName())) {
				result = arr[i][1];
				break;
			}
		}
		return result;
	}
	/**
	 * Puts smiles in messages
	 */
	public static int putSmileys(final Spannable s, Context context, final char transport) {
		// Every symbol in the tables is at least two characters long, so shorter text can hold
		// none and returns 0 without scanning.
		if (s.length() < 2) {
			return 0;
		}
		// A null context is replaced by the application context when the app instance exists;
		// otherwise it stays null.
		if (context == null && IMplusApp.getInstance() != null) {
			context = IMplusApp.getInstance().getApplicationContext();
		}
		int smileyCount = 0;
		String[][] arr = getSmileysByTransport(transport);
		// Matching the uppercased text against column 2 makes the match case-insensitive: the
		// Skype rows ":p" and ":P" both match on ":P".
		final String strUC = s.toString().toUpperCase();
		// Working copy in which each match is overwritten with spaces of equal length. Offsets
		// therefore stay aligned with s, and a shorter symbol cannot match again inside a longer
		// one already spanned, e.g. FCB "3:)" is blanked before the ":)" row is scanned.
		final StringBuffer str = new StringBuffer(strUC);
		// Row indexes whose symbol occurs anywhere before any blanking, kept in table order, so
		// the table order decides which overlapping symbol wins. A row whose text was blanked by
		// an earlier row later finds nothing in the while loop.
		final Vector<Integer> smilesIndexes = new Vector<Integer>();
		for (int i = 0; i < arr.length; i++) {
			if (str.indexOf(arr[i][2]) >= 0) {
				smilesIndexes.add(i);
			}
		}
		// Check for smileys and set them as spans in the message
		for (Integer index : smilesIndexes) {
			final String smiley = arr[index][2];
			int smileyPos = 0;
			// Check for FB http:// case, to workaround smiley detection
			boolean chechFBWorkaround = transport == 'F' && StringUtils.equals(smiley, ":/");
			while ((smileyPos = str.indexOf(smiley, smileyPos)) >= 0) {
				if (chechFBWorkaround && smileyPos >= 4 && StringUtils.equals(strUC.substring(smileyPos - 4, smileyPos), "HTTP")) {
					smileyPos += smiley.length();
					continue;
				}
				// Erase the string from the string buffer and replace it with
				// spaces
				char spaces[] = new char[smiley.length()];
				Arrays.fill(spaces, ' ');
				final String strSpaces = new String(spaces);
				// The replacement has the same length as the symbol, which keeps every later
				// offset in str equal to the offset in s.
				str.replace(smileyPos, smiley.length() + smileyPos, strSpaces);
				// Create the spans
				final ImageSpan iSpan = new ImageSpan(context, (Bitmap) (allSmileysBitmap.containsKey(arr[index][0]) ? allSmileysBitmap
						.get(arr[index][0]) : allSmileysBitmap.get("amused")));
				// Check for spannable boundaries
				int jend = smileyPos + smiley.length();
				// Clamps the span end to the length of s when s is a SpannableString and the
				// uppercased copy runs past its end.
				if (s instanceof SpannableString) {
					SpannableString spanStr = (SpannableString) s;
					if (jend > spanStr.length()) {
						jend = spanStr.length();
					}
				}
				// Keeps the start no greater than the clamped end, so setSpan gets an ordered
				// range.
				if (smileyPos > jend) {
					smileyPos = jend;
				}
				// An out-of-range span is logged and skipped; only spans actually set are counted.
				try {
					s.setSpan(iSpan, smileyPos, jend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					smileyCount++;
				} catch (IndexOutOfBoundsException ioobe) {
					Logger.e("Error while inserting smile", ioobe);
				}
				// Resumes the search after this occurrence, so the loop finds every occurrence of
				// the symbol in turn.
				smileyPos += smiley.length();
			}
		}
		// Total spans set across all rows, not the number of distinct smileys.
		return smileyCount;
	}
	/**
	 * Returns one smiley item per distinct smiley of the transport, cached per transport.
	 */
	public static ArrayList<SmileyItem> getSmileyItemsByTransport(final char transport) {
		ArrayList<SmileyItem> result;
		// On a cache hit the same list instance is returned each time, so callers share it.
		ArrayList<SmileyItem> smileys = smileyItems.get(transport);
		if (smileys == null) {
			Hashtable<String, String> names = new Hashtable<String, String>();
			ArrayList<SmileyItem> newSmileys = new ArrayList<SmileyItem>();
			final String[][] smileyTextes = getSmileysByTransport(transport);
			for (int i = 0; i < smileyTextes.length; i++) {
				// Keeps only the first row for each name, in table order: the MySpace table's 14
				// rows give 13 items, because "doubting" appears twice.
				if (names.get(smileyTextes[i][0]) == null) {
					newSmileys.add(new SmileyItem(getSmileId(smileyTextes[i][0]), smileyTextes[i][0]));
					names.put(smileyTextes[i][0], smileyTextes[i][0]);
				}
			}
			// Cached under the transport code; clearCache removes it, and the next call rebuilds
			// it.
			smileyItems.put(transport, newSmileys);
			result = newSmileys;
		} else {
			result = smileys;
		}
		return result;
	}
	/**
	 * 'A' AOL, 'Y' Yahoo, 'I' ICQ, 'P' MySpace, 'F' Facebook; 'K' and 'B' both use the Skype
	 * table, and any other code, including MSN and XMPP, gets the default table.
	 */
	private static String[][] getSmileysByTransport(final char transport) {
		String[][] arr;
		// Get smileys table based on active transport
		if (transport == 'A') {
			arr = smileys_AOL;
		} else if (transport == 'Y') {
			arr = smileys_Yahoo;
		} else if (transport == 'I') {
			arr = smileys_ICQ;
		} else if (transport == 'P') {
			arr = smileys_MySpace;
		} else if (transport == 'K') {
			arr = smileys_Skype;
		} else if (transport == 'F') {
			arr = smileys_FCB;
		} else if (transport == 'B') {
			arr = smileys_Skype;
		} else {
			arr = smileys_MSN_JAB;
		}
		return arr;
	}
	/**
	 * Resize the smiley images
	 */
	public static void updateSmylesImages() {
		// Requires the app instance; unlike putSmileys there is no null check here.
		Resources res = IMplusApp.getInstance().getResources();
		Enumeration<String> keys = allSmileys.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Holds the lock that clearCache also takes, for one key at a time, so a clear can
			// happen between keys but not halfway through storing one.
			synchronized (allSmileysBitmap) {
				// Decodes the unscaled resource every time, so repeated calls scale from the
				// original size and do not compound earlier scaling.
				Bitmap smile = BitmapFactory.decodeResource(res, allSmileys.get(key).intValue());
				if (smile == null) {
					continue;
				}
				Bitmap newSmile = null;
				try {
					// Both sides are multiplied by the smiley style factor and truncated, e.g. a
					// 19-pixel side at 1.5 becomes 28, not 28.5.
					newSmile = Bitmap.createScaledBitmap(smile, (int) (smile.getWidth() * SettingsManager.getSmyleStyle()), (int) (smile
							.getHeight() * SettingsManager.getSmyleStyle()), true);
				} catch (OutOfMemoryError oome1) {
					// On the first OutOfMemoryError, a garbage collection is requested and the
					// scaling is tried once more.
					Logger.w("OutOfMemoryError while updating smile: " + key + ", trying to run gc()");
					System.gc();
					try {
						newSmile = Bitmap.createScaledBitmap(smile, (int) (smile.getWidth() * SettingsManager.getSmyleStyle()),
								(int) (smile.getHeight() * SettingsManager.getSmyleStyle()), true);
					} catch (OutOfMemoryError oome) {
						// After a second failure the key is skipped; any bitmap stored for it
						// earlier stays in place.
						Logger.w("Second OutOfMemoryError, skipping this smile: " + key);
						newSmile = null;
					}
				}
				// Only a successful scale replaces the cached bitmap for this key.
				if (newSmile != null) {
					allSmileysBitmap.put(key, newSmile);
				}
				// Uses the unscaled width, e.g. 19 gives 29, and is overwritten for each key, so
				// the last key in Hashtable enumeration order sets it.
				smileSize = smile.getWidth() + 10;
			}
		}
		// Requests a collection after all keys are done, since the unscaled bitmaps are no longer
		// referenced.
		System.gc();
	}
	public static int getSmileSize() {
		return smileSize;
	}
	/**
	 * Built lazily by getStorage; all rage-face methods below go through it.
	 */
	private static SmileysStorage storage;

	/**
	 * The storage holding the rage faces (their tokens, image urls and drawables), loaded on first use.
	 */
	private static synchronized SmileysStorage getStorage() {
		// The method is synchronized, so concurrent first calls create and initialise one storage
		// only.
		if (storage == null) {
			storage = new SmileysStorage();
			storage.initStorage();
		}
		return storage;
	}

	/**
	 * True when the text holds a rage face, as its token or as its image url.
	 */
	public static boolean isContainsRageFaces(String text) {
		// Null or empty text returns false without touching the storage.
		if (StringUtils.isEmpty(text)) {
			return false;
		}
		// Each entry pairs a token (key) with its url (value), the same way the two replace
		// methods use them; a match on either one is enough.
		for (Map.Entry<String, String> face : getStorage().getRageFacesUrlMaping().entrySet()) {
			if (text.contains(face.getKey()) || text.contains(face.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Received text: the image urls of rage faces become their tokens.
	 */
	public static String replaceUrls2RageFaces(String text) {
		// Applies every entry in turn; null text stays null, since StringUtils.replace returns
		// null for it.
		for (Map.Entry<String, String> face : getStorage().getRageFacesUrlMaping().entrySet()) {
			text = StringUtils.replace(text, face.getValue(), face.getKey());
		}
		return text;
	}

	/**
	 * Outgoing text: rage-face tokens become their image urls, readable by any client.
	 */
	public static String replaceRageFaces2Urls(String text) {
		for (Map.Entry<String, String> face : getStorage().getRageFacesUrlMaping().entrySet()) {
			text = StringUtils.replace(text, face.getKey(), face.getValue());
		}
		return text;
	}

	/**
	 * The drawables of the rage faces in the text, in the order they appear.
	 */
	public static List<Integer> getRageFaceResId(String text) {
		// Column 0 of each face row is the key into the resource table, and column 1 is the token
		// searched for in the text.
		final ArrayList<Integer> result = new ArrayList<Integer>();
		final String[][] faces = getStorage().getDescToSmileByTransport('#');
		final Hashtable<String, Integer> resources = getStorage().fillResources();
		int pos = 0;
		// Null text gives an empty list. Each pass finds the earliest token at or after pos across
		// all faces, so results follow text order, not table order.
		while (text != null && pos < text.length()) {
			int next = -1;
			String[] found = null;
			for (String[] face : faces) {
				int idx = text.indexOf(face[1], pos);
				// The strict less-than keeps the earlier table row when two tokens start at the
				// same index.
				if (idx >= 0 && (next < 0 || idx < next)) {
					next = idx;
					found = face;
				}
			}
			if (found == null) {
				break;
			}
			// A token without a resource adds nothing but is still consumed.
			if (resources.get(found[0]) != null) {
				result.add(resources.get(found[0]));
			}
			// Moves past the whole token, e.g. a 4-character token at 10 moves pos to 14, so
			// overlapping tokens are not counted twice.
			pos = next + found[1].length();
		}
		return result;
	}

	/**
	 * The text without its rage-face tokens (they are shown as images), trimmed.
	 */
	public static String replaceRageFaces2Spaces(String text) {
		// Each token becomes one space, then the ends are trimmed, e.g. "hi" plus a token gives
		// "hi " and then "hi"; null text stays null.
		for (String[] face : getStorage().getDescToSmileByTransport('#')) {
			text = StringUtils.replace(text, face[1], " ");
		}
		return StringUtils.trim(text);
	}

	/**
	 * Decodes a smiley or rage-face drawable scaled by the smiley style, as updateSmylesImages does.
	 */
	public static Bitmap loadAndScaleSmileyBitmapByResId(int resId) {
		// Does the same scaling as updateSmylesImages, but without the retry on OutOfMemoryError
		// and without caching; returns null when decoding fails.
		Bitmap smile = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), resId);
		if (smile == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(smile, (int) (smile.getWidth() * SettingsManager.getSmyleStyle()),
				(int) (smile.getHeight() * SettingsManager.getSmyleStyle()), true);
	}

	/**
	 * Puts the smiley images of the transport into the text, loading them first if the cache was cleared.
	 */
	public static void replaceAllSmileyCodesByImages(Spannable s, Context context, char transport) {
		// The cache is empty before the first load and after clearCache, and putSmileys needs it
		// filled to draw real images.
		if (allSmileysBitmap.isEmpty()) {
			updateSmylesImagesSync();
		}
		putSmileys(s, context, transport);
	}

	/**
	 * Synchronized on the class, so concurrent callers of this method run the full load one after
	 * another; direct calls to updateSmylesImages bypass this lock.
	 */
	public static synchronized void updateSmylesImagesSync() {
		updateSmylesImages();
	}

	/**
	 * Frees the scaled smiley bitmaps and cached item lists (on low memory); they are loaded again when needed.
	 */
	public static void clearCache() {
		// Same lock as the per-key update in updateSmylesImages, so clearing never interleaves
		// with storing one bitmap.
		synchronized (allSmileysBitmap) {
			allSmileysBitmap.clear();
		}
		// The item lists are rebuilt from the tables by the next getSmileyItemsByTransport call.
		smileyItems.clear();
	}
}
