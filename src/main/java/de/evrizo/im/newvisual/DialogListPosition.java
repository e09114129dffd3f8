/*
 * Custom view that draws a horizontal row of small circles, one per dialog, with the active
 * dialog's circle in a different colour. Positions are 1-based. setNumberOfDialogs fixes the
 * count, which sets the measured width, and the active index. setActivePosition only moves the
 * highlight. onMeasure and onDraw both use the same circle size and spacing, so the drawn row
 * fills exactly the measured area.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.implusfull.R;

public class DialogListPosition extends View {

    /**
     * Static sizes are computed once, when the class is initialised, from IMplusApp.DENSITY at
     * that moment.
     */
    private static final int paddingLeft = pxToDIP(5);

    private static final int circleHeight = pxToDIP(5);

    private static final int circleWidth = pxToDIP(5);

    private int countDialogs = 0;

    private Paint active;

    private Paint unactive;

    public DialogListPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = IMplusApp.getInstance().getResources();
        active = new Paint(Paint.ANTI_ALIAS_FLAG);
        unactive = new Paint(Paint.ANTI_ALIAS_FLAG);

        active.setColor(res.getColor(R.color.list_circle_active));
        unactive.setColor(res.getColor(R.color.list_circle_unactive));
    }

    /**
     * Clamps a desired size to the parent's constraint. EXACTLY uses the spec size, AT_MOST uses
     * the smaller of the two, and UNSPECIFIED keeps the desired size.
     */
    public static int getDefaultSize(int size, int measureSpec) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                result = (size > specSize) ? specSize : size;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    private int activePosition = 0;

    public void setNumberOfDialogs(int numberOfDialogs, int activePosition) {
        // Invalid input is ignored entirely. For example, (3, 0) or (3, 4) changes nothing.
        // requestLayout is needed because the width depends on the count.
        if (activePosition > 0 && activePosition <= numberOfDialogs && numberOfDialogs > 0) {
            this.countDialogs = numberOfDialogs;
            this.activePosition = activePosition;

            requestLayout();
            invalidate();
        }
    }

    public void setActivePosition(int activePosition) {
        // Only a redraw is requested because moving the highlight does not change the view's size.
        if (activePosition > 0 && activePosition <= countDialogs) {
            this.activePosition = activePosition;
            invalidate();
        }
    }

    public int getNumberOfDialogs() {
        return countDialogs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = 0, top = 0;

        RectF oval;
        for (int i = 1; i <= countDialogs; i++) {
            oval = new RectF(left, top, circleWidth + left, circleHeight + top);
            if (activePosition == i)
                canvas.drawOval(oval, active);
            else
                canvas.drawOval(oval, unactive);
            // Circle i starts at (i - 1) * (circleWidth + paddingLeft) pixels from the left edge.
            left = left + paddingLeft + circleWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = 0;
        int minh = 0;
        if (countDialogs > 0) {
            // At density 160, three dialogs need a width of 5*3 + 2*5 = 25 and a height of 5. With
            // no dialogs, both are 0.
            minw = circleWidth * countDialogs + (countDialogs - 1) * paddingLeft;
            minh = circleHeight;
        }
        setMeasuredDimension(getDefaultSize(minw, widthMeasureSpec), getDefaultSize(minh, heightMeasureSpec));
    }

    private static int pxToDIP(int px) {
        // Scales by DENSITY / 160 and truncates. At 240, for example, 5 * 1.5 = 7.5 becomes 7.
        return (int) (px * (IMplusApp.DENSITY / 160.0F));
    }
}
