package de.evrizo.im.newvisual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that clips its picture to a rounded rectangle; a radius of 0 draws it unclipped.
 */
public class CircleImageView extends ImageView {

	private float cornerRadius;

	private final Path clipPath = new Path();

	private final RectF rect = new RectF();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(float radius) {
		cornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cornerRadius > 0) {
			rect.set(0, 0, getWidth(), getHeight());
			clipPath.reset();
			clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}
}
