/*
 * A layout that hosts a GridView of smiles and draws a magnified preview over the cell being
 * touched or selected by key. A touch or key event finds the cell and reads its tag into
 * mSmilesItem. onOverlaySizeChanged then fits two drawables around that cell: a bottom box over
 * the cell and a wider box above it. draw paints both boxes with the item's name, code string and
 * bitmap. On ACTION_UP the item is handed to the host activity and the preview is cleared.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

public class SmilesExtendedView extends RelativeLayout implements
		ViewGroup.OnHierarchyChangeListener, View.OnTouchListener {

	private GridView mGrid;

	private Drawable mOverlayDrawable;
	private Drawable mOverlayDrawable2;

	private RectF mOverlayPos;
	private RectF mOverlayPos2;

	private int mThumbY;
	private int mThumbW;
	private int mThumbH;

	private int mTextSize;

	/**
	 * Null means no preview is drawn; it is set from a grid cell's tag and reset to null on
	 * ACTION_UP.
	 */
	private ChatFragment.SmileExtendedItem mSmilesItem;

	public SmilesExtendedView(Context context) {
		super(context);
		init(context);
	}

	public SmilesExtendedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SmilesExtendedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private Paint mPaint;

	private void init(Context context) {
		Resources res = IMplusApp.getInstance().getResources();
		mOverlayDrawable = res
				.getDrawable(R.drawable.smiles_blue_round_back_bottom);
		mOverlayDrawable2 = res
				.getDrawable(R.drawable.smiles_blue_round_back_top);

		// sizes depend on the screen size class
		switch (IMplusApp.getAndroidScreenSize()) {
		case 1:
			mThumbH = 25;
			mThumbW = 23;
			mTextSize = 12;
			break;
		case 2:
			mThumbH = 45;
			mThumbW = 40;
			mTextSize = 22;
			break;
		case 3:
			mThumbH = 50;
			mThumbW = 50;
			mTextSize = 24;
			break;
		// Any other screen class uses the same pixel sizes as case 1.
		default:
			mThumbH = 25;
			mThumbW = 23;
			mTextSize = 12;
			break;
		}

		// A ViewGroup skips its own draw pass by default, so without this the overridden draw
		// would never paint the overlay.
		setWillNotDraw(false);
		// Lets onChildViewAdded catch the GridView and attach the touch and key listeners.
		setOnHierarchyChangeListener(this);
		mOverlayPos = new RectF();
		mOverlayPos2 = new RectF();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first, so the preview lies on top of the grid.
		super.draw(canvas);

		if (mSmilesItem != null) {
			mOverlayDrawable.draw(canvas);
			mOverlayDrawable2.draw(canvas);
			mPaint.setTextSize(mTextSize);
			// descent is positive; subtracting it lifts each baseline so the text's lower edge
			// sits inside its line, plus 2 px down.
			float bottom = mPaint.descent();

			// Two lines go in the top box. With size 12 and top 100, the bold name's baseline is
			// near 114 minus descent and the code string's near 126 minus descent.
			RectF bounds = mOverlayPos2;
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText(mSmilesItem.getSmileItem().getName(),
					(int) (bounds.left + bounds.right) / 2, (int) (bounds.top
							+ mPaint.getTextSize()) - bottom + 2, mPaint);
			mPaint.setTypeface(Typeface.DEFAULT);
			canvas.drawText(mSmilesItem.getCodeString(),
					(int) (bounds.left + bounds.right) / 2, (int) (bounds.top
							+ mPaint.getTextSize() * 2) - bottom + 2, mPaint);
			Bitmap b = BitmapFactory.decodeResource(IMplusApp.getInstance()
					.getResources(), mSmilesItem.getSmileItem().getResid());

			int x = b.getHeight();
			int y = b.getWidth();

			// The bitmap is centred in the bottom box, with 5 px taken off that box's top.
			canvas.drawBitmap(b, mOverlayPos.left
					+ (mOverlayPos.width() - x) / 2, mOverlayPos.top + 5
					+ (mOverlayPos.height() - 5 - y) / 2, mPaint);
		}
	}

	/**
	 * Arguments are the cell edges in this layout's coordinates. For a cell 100..140 wide and
	 * 200..240 high on screen class 2, the top box becomes x 60..180, y 155..200, and the bottom
	 * box x 100..140, y 195..240, so the boxes overlap by 5 px.
	 */
	protected void onOverlaySizeChanged(int top, int bottom, int left, int right) {

		final RectF bounds = mOverlayPos2;
		bounds.left = left - mThumbW;
		bounds.right = right + mThumbW;
		bounds.top = top - mThumbH;
		bounds.bottom = top;

		final RectF positions = mOverlayPos;
		positions.left = left;
		positions.right = right;
		positions.top = top - 5;
		positions.bottom = bottom;

		mOverlayDrawable2.setBounds((int) bounds.left, (int) bounds.top,
				(int) bounds.right, (int) bounds.bottom);
		mOverlayDrawable.setBounds((int) positions.left, (int) positions.top,
				(int) positions.right, (int) positions.bottom);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * FadeRunnable
	 * 
	 */
	public class ScrollFade implements Runnable {

		/**
		 * ALPHA_MAX
		 */
		static final int ALPHA_MAX = 255;

		/**
		 * FADE DURATION
		 */
		static final long FADE_DURATION = 200;

		/**
		 * fade duration
		 */
		long mFadeDuration;

		/**
		 * start time
		 */
		long mStartTime;

		/**
		 * started
		 */
		boolean mStarted;

		/**
		 * fade
		 */
		void startFade() {
			mFadeDuration = FADE_DURATION;
			mStartTime = SystemClock.uptimeMillis();
			mStarted = true;
		}

		/**
		 * 
		 * @return alpha
		 */
		int getAlpha() {
			if (!mStarted) {
				return ALPHA_MAX;
			}
			int alpha;
			long now = SystemClock.uptimeMillis();
			// Past the duration the alpha stays at 0 instead of going negative.
			if (now > mStartTime + mFadeDuration) {
				alpha = 0;
			} else {
				// Linear fade with integer division: 100 ms into a 200 ms fade gives 255 -
				// 25500/200 = 255 - 127 = 128.
				alpha = (int) (ALPHA_MAX - ((now - mStartTime) * ALPHA_MAX)
						/ mFadeDuration);
			}
			return alpha;
		}

		/**
		 * The first run starts the fade and redraws the whole view. Later runs redraw only the
		 * right-edge strip of size mThumbW by mThumbH while alpha is above 0. After that, mStarted
		 * is reset so the next run starts a new fade. run does not reschedule itself.
		 */
		public void run() {
			if (!mStarted) {
				startFade();
				invalidate();
			}
			if (getAlpha() > 0) {

				final int scrollY = mThumbY;
				final int width = getWidth();
				invalidate(width - mThumbW, scrollY, width, scrollY + mThumbH);
			} else {
				mStarted = false;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onChildViewAdded(View parent, View child) {
		if (child instanceof GridView) {
			mGrid = (GridView) child;
			mGrid.setOnTouchListener(this);
			// Returns false so the grid still handles the key. The selected cell's offsets plus
			// the grid's own position give layout coordinates.
			mGrid.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					View smile = mGrid.getSelectedView();
					if (smile != null) {
						mSmilesItem = (ChatFragment.SmileExtendedItem) smile.getTag();
						onOverlaySizeChanged(smile.getTop() + v.getTop(), smile
								.getBottom() + v.getTop(), smile.getLeft()
								+ v.getLeft(), smile.getRight() + v.getLeft());
						invalidate();
					}
					return false;
				}
			});
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onChildViewRemoved(View parent, View child) {
		// Any child removal clears mGrid, even when the removed child is not the grid.
		mGrid = null;
	}

	/** {@inheritDoc} */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every event, so the grid gets none of these touches for its own
		// handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			drawSmileView(v, event);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			drawSmileView(v, event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The host must be a ChatFragmentActivity or a MainActivity, or the cast throws.
			// mSmilesItem is passed even when it is null.
			if (getContext() instanceof ChatFragmentActivity) {
				((ChatFragmentActivity) getContext()).setSmile(mSmilesItem);
			} else {
				((MainActivity) getContext()).setSmileToChat(mSmilesItem);
			}
			mSmilesItem = null;
			invalidate();
		}
		return true;
	}

	private void drawSmileView(View v, MotionEvent event) {
		// The event is in the grid's coordinates, as are the cell edges. The edge tests are
		// strict, so a point on a border matches no cell. The loop does not stop at a match, so
		// the last matching cell wins. With no match, the previous item stays.
		ArrayList<View> views = v.getTouchables();
		View smile;
		for (int i = 0; i < views.size(); i++) {
			smile = views.get(i);
			if (smile.getTop() < event.getY()
					&& smile.getBottom() > event.getY()
					&& smile.getLeft() < event.getX()
					&& smile.getRight() > event.getX()) {
				mSmilesItem = (ChatFragment.SmileExtendedItem) smile.getTag();
				onOverlaySizeChanged(smile.getTop() + v.getTop(), smile
						.getBottom() + v.getTop(), smile.getLeft()
						+ v.getLeft(), smile.getRight() + v.getLeft());
				invalidate();
			}
		}

	}
}
