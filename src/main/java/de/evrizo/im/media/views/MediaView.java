/*
 * Builds and fills a preview view for one media item in a message. createView inflates a layout
 * picked by the device language, stores the item's URL as the view's tag, and passes the view to
 * setMediaViewFields. That method sizes the preview image, makes a tap open the URL, and switches
 * between a spinning loading icon and title text based on the item's loading and failed flags.
 * Because it is static, setMediaViewFields can also be called on a view inflated elsewhere. The
 * size, animation and inflater are statics created once from the application instance.
 */
package de.evrizo.im.media.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaData;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.implusfull.R;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class MediaView
{
	/**
	 * Size in pixels: 120 by 90 scaled by the app's density and truncated by the int cast. At
	 * density 2.0 this gives 240 by 180; at 1.5 it gives 180 by 135.
	 */
	private static final int WIDTH =
			(int) (120.0F * IMplusApp.RESDENSITY);
	private static final int HEIGHT =
			(int) (90.0F * IMplusApp.RESDENSITY);

	/**
	 * Every MediaView shares this one Animation object, and class loading needs
	 * IMplusApp.getInstance() to be ready.
	 */
	private static final Animation mAnimation = AnimationUtils.loadAnimation(
			IMplusApp.getInstance(), R.anim.ver4_rotate_icon);

	private static final LayoutInflater inflater =
			ThemeUtils.getInflater(IMplusApp.getInstance());

	private MediaData mData;

	public MediaView(MediaData data)
	{
		this.mData = data;
	}

	public View createView()
	{

		View mediaview = null;
		// The language check ignores case; "ar" selects the Arabic layout and any other language
		// selects the default one.
		if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar") )
		{
			mediaview = inflater.inflate(R.layout.ver6_message_media_preview_arabic, null);
		} else
		{
			mediaview = inflater.inflate(R.layout.ver6_message_media_preview, null);
		}

		mediaview.setTag(mData.getUrl());

		setMediaViewFields(mediaview, mData);

		return mediaview;
	}

    /**
     * Does nothing when the view has no message_media_preview image, so the icon and titles also
     * stay unchanged. Loading shows the spinner and puts the title in media_text_view. Failed
     * hides the spinner and uses the same text view. Otherwise media_text_view is removed and the
     * title goes to message_media_title_view.
     */
    public static void setMediaViewFields(View mediaview, MediaData data)
    {
        Bitmap bitmap = data.getBitmap();

        ImageView preview = (ImageView) mediaview.findViewById(R.id.message_media_preview);

        if (preview != null)
        {
            preview.getLayoutParams().width = WIDTH;
            preview.getLayoutParams().height = HEIGHT;
            preview.setImageBitmap(bitmap);
            preview.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A null or empty URL makes the tap do nothing. Otherwise an ACTION_VIEW
                    // intent for the URL starts from the currently active activity.
                    if (StringUtils.isNotEmpty(data.getUrl()))
                    {
                        Intent action = new Intent(Intent.ACTION_VIEW);
                        action.setData(Uri.parse(data.getUrl()));
                        IMplusApp.getActiveActivity().startActivity(action);
                    }
                }
            });

            ImageView animview =
                    (ImageView) mediaview.findViewById(R.id.media_anim_icon);

            if (data.isLoading() == true)
            {
                setLoadingAnimation(animview);

                TextView title = (TextView) mediaview.findViewById(R.id.media_text_view);
                title.setText(data.getTitle());
            } else
            {
                stopLoadingAnimation(animview);

                if (data.isFailed())
                {
                    TextView title = (TextView) mediaview.findViewById(R.id.media_text_view);
                    title.setText(data.getTitle());
                } else
                {
                    // GONE removes the status text from the layout, so it takes no space next to
                    // the title view.
                    mediaview.findViewById(R.id.media_text_view).setVisibility(View.GONE);

                    TextView title = (TextView) mediaview.findViewById(R.id.message_media_title_view);
                    title.setText(data.getTitle());
                }
            }
        }
    }

	/**
	 * Ignores a null view. It clears the animation before hiding, so the icon stops rather than
	 * spinning while invisible.
	 */
	private static void stopLoadingAnimation(ImageView im)
	{
		if (im != null)
		{
			im.clearAnimation();
			im.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the connecting drawable and attaches the shared animation. It then posts a runnable to
	 * IMplusApp.mHandler that starts the animation later. The runnable reads the view's animation
	 * only when it runs, so if stopLoadingAnimation cleared it first, nothing starts.
	 */
	private static void setLoadingAnimation(ImageView im)
	{
		if (im != null)
		{

			im.setVisibility(View.VISIBLE);
			im.setImageResource(R.drawable.connecting);
			im.setAnimation(mAnimation);

			class StartAnimation implements Runnable
			{
				@Override
				public void run()
				{
					Animation anim = im.getAnimation();
					if (anim != null)
					{
						anim.start();
					}
				}
			}

			StartAnimation t = new StartAnimation();

			IMplusApp.mHandler.post(t);
		}
	}
}
