/*
 * Settings entry that draws only its title, as a padded horizontal row of sans-serif text. A click
 * opens the about screen or the what's-new screen, chosen by the preference key.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.FlurryManager;

public class CustomTextPreference extends Preference {
    private static final String WHATNEW = "whatnew";
    private static final String ABOUT = "about";

    public CustomTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomTextPreference(Context context) {
        super(context);
    }

    public CustomTextPreference(Context contex, AttributeSet attrs) {
        super(contex, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT;
        lp.weight = 1;

        // Padding values are raw pixels, not density-scaled.
        layout.setPadding(25, 20, 10, 20);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(getContext());
        textView.setText(getTitle());
        // setTextSize(float) uses scaled pixels, so this size follows the user's font scale.
        textView.setTextSize(20);
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(lp);
        layout.addView(textView);

        // The row itself takes the widget_frame id, since no separate widget area is built.
        layout.setId(android.R.id.widget_frame);
        return layout;
    }

    /*
     * This happens when they select the Preference. The screen matching
     * the preference key is opened.
     */
    @Override
    protected void onClick() {
        String key = this.getKey();
        // The key is compared with the two constants. Any other key opens nothing here, and
        // super.onClick() still runs in every case.
        if (key.equals(ABOUT)) {
            AboutActivity.show(IMplusApp.getActiveActivity());
        } else if (key.equals(WHATNEW)) {
            FlurryManager.logAction("whats-new-shown", "settings-phone");
            // show what's new activity
            Intent intent = new Intent(getContext(), WhatsNewActivity.class);
            // The preference's own context is used here, while ABOUT goes through the app's active
            // activity.
            getContext().startActivity(intent);
        }
        super.onClick();
    }
}
