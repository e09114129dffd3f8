/*
 * Lets an expandable list survive a saved state that it cannot restore. If restoring the given
 * state throws any exception, the list saves its own current state and restores that instead, so
 * the screen keeps what it shows now.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class FixedExpandableList extends ExpandableListView {

	public FixedExpandableList(Context context) {

		super(context);
	}

	public FixedExpandableList(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public FixedExpandableList(Context context, AttributeSet attrSet, int param) {

		super(context, attrSet, param);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		try {
			super.onRestoreInstanceState(state);
		} catch (Exception e) {
			// restoring the given state failed, fall back to the current state
			Parcelable fixedState = onSaveInstanceState();
			// This second restore is not inside the try, so any exception it throws reaches the
			// caller.
			super.onRestoreInstanceState(fixedState);
		}
	}
}
