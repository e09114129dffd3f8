package de.evrizo.im.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lines of a chat message by the avatar width, so the text flows around the
 * avatar.
 */
public class ChatMessageLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {

	private final int lines;
	private final int margin;

	public ChatMessageLeadingMarginSpan2(int lines, int margin) {
		this.lines = lines;
		this.margin = margin;
	}

	@Override
	public int getLeadingMargin(boolean first) {
		return first ? margin : 0;
	}

	@Override
	public int getLeadingMarginLineCount() {
		return lines;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end,
			boolean first, Layout layout) {
	}
}
