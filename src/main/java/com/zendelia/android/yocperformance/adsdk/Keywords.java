package com.zendelia.android.yocperformance.adsdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keyword-class whichs allows to set categories for the displayed ads, either
 * as a list of keywords or as a free text expression.
 * 
 */
public final class Keywords {

	private final List<String> mKeywords;
	private final String mExpr;
	private final boolean mNoKeyWords;

	/**
	 * This constructor takes a "free text" keyword expression.
	 * 
	 * @param expr
	 *            a free text keyword expression
	 */
	public Keywords(String expr) {
		mExpr = expr;
		mKeywords = null;
		mNoKeyWords = false;
	}

	/**
	 * The collection is copied, so later changes to it do not affect this instance.
	 */
	public Keywords(Collection<String> keyWords) {
		mKeywords = new ArrayList<String>(keyWords);
		mNoKeyWords = false;
		mExpr = null;
	}

	public Keywords(Collection<String> keyWords, boolean noKeyWords) {
		mKeywords = new ArrayList<String>(keyWords);
		mNoKeyWords = noKeyWords;
		mExpr = null;
	}

	public Keywords(boolean noKeyWords) {
		mKeywords = Collections.emptyList();
		mNoKeyWords = noKeyWords;
		mExpr = null;
	}

	/**
	 * The keywords in a format used in the Ad-requests URL
	 * 
	 */
	@Override
	public String toString() {
		// A free-text expression is returned as is. Otherwise keywords are joined by commas:
		// ["a","b"] with noKeyWords gives "a,b|NOKEYWORDS". No keywords gives "ALL", or
		// "|NOKEYWORDS" alone when flagged.
		if (mExpr != null)
			return mExpr;

		StringBuilder builder = new StringBuilder();

		if (mKeywords.size() == 0 && !mNoKeyWords) {
			builder.append("ALL");
			return builder.toString();

		} else if (mKeywords.size() > 0) {
			String sep = "";
			for (String key : mKeywords) {
				builder.append(sep).append(key);
				sep = ",";
			}
			if (mNoKeyWords) {
				builder.append("|NOKEYWORDS");
			}

		} else {
			if (mNoKeyWords) {
				builder.append("|NOKEYWORDS");
			}
		}

		String result = builder.toString();

		return result;
	}
}
