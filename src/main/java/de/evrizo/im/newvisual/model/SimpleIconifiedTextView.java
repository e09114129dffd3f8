/*
 * Row view made of a text, a left avatar-style image, a right icon and an optional delete button,
 * with a setter for each. getMaxWidth derives a text width budget from the display width and the
 * icon sizes.
 */
package de.evrizo.im.newvisual.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evrizo.im.util.avatars.AvatarManager;

public class SimpleIconifiedTextView extends RelativeLayout {

    private TextView textV;

    private AvatarImageView leftIcon;

    private ImageView rightIcon;

    private Context context;

    ImageView delBut;


    public void setText(String words) {
        textV.setText(words);
    }


    public int getMaxWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wm.getDefaultDisplay().getWidth();
        // Needs a drawable already set on the right icon through setRightIcon. With a 480-pixel
        // display, a 32-pixel right icon and AVATAR_W_H of 48, the result is (480 - 32 - 48 - 50)
        // * 2 = 700.
        return (displayWidth - rightIcon.getDrawable().getIntrinsicWidth() - AvatarManager.AVATAR_W_H - 50)*2;
    }


    public CharSequence getText() {
        return textV.getText();
    }


    public void setRightIcon(Drawable bullet) {
        rightIcon.setImageDrawable(bullet);

    }


    public void setLeftIcon(Drawable icon) {
        leftIcon.setImageDrawable(icon);
    }


    public static class AvatarImageView extends ImageView {
        public AvatarImageView(Context context) {
            super(context);
            this.setMinimumHeight(46);
            this.setMinimumWidth(46);
            this.setPadding(2, 2, 2, 2);
        }


        /**
         * Ignores its arguments, so every padding call, including the one in the constructor,
         * leaves 2 pixels on each side.
         */
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            super.setPadding(2, 2, 2, 2);
        }
    }


    public void setDelButtonOnClickListener(View.OnClickListener listener) {
        // Without a delete button the listener is dropped.
        if (delBut != null) {
            delBut.setOnClickListener(listener);
        }
    }


    protected SimpleIconifiedTextView() {
        super(null);
    }
}
