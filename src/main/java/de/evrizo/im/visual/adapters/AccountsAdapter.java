/*
 * Renders account rows for a list, and each row is either an add-account entry or an account item.
 * Rows whose transport character is '\0' get a freshly inflated add-account layout. Other rows
 * reuse a tagged ViewHolder view, with the full avatar layout when compact mode is disabled and
 * the compact one otherwise. The inflater, the rotation animation and the connecting drawable are
 * static, so the first adapter built creates them and later instances share them. Each instance
 * parses three label color lists from theme XML. A row's label color and background come from its
 * disabled flag and its state.
 */
package de.evrizo.im.visual.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Adapter class used in Account screen.
 */
public class AccountsAdapter extends ArrayAdapter<AccountRow> {

    /**
     * These statics are set only while null, so the inflater comes from the context of the first
     * adapter constructed.
     */
    private static LayoutInflater inflater;
    private static Animation animation;
    private static Drawable animationImage;
    private boolean needAnimation;
    /**
     * All three parses share one try block, so if one throws, it and the lists after it stay null.
     */
    private ColorStateList label_list_select_active;
    private ColorStateList label_list_select_unactive;
    private ColorStateList lable_list_select_disabled;

    public AccountsAdapter(Context context, List<AccountRow> bots, boolean anim) {
        super(context, R.layout.ver4_account_item, bots);
        this.needAnimation = anim;
        if (inflater == null) {
            inflater = ThemeUtils.getInflater(context);
        }

        Resources res = IMplusApp.getInstance().getResources();

        if (animation == null) {
            animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.ver4_rotate_icon);
            animationImage = res.getDrawable(R.drawable.connecting);
        }

        try {
            XmlResourceParser xpp = res.getXml(ThemeUtils.getAccountListSelectorActive());
            label_list_select_active = ColorStateList.createFromXml(res, xpp);

            xpp = res.getXml(ThemeUtils.getAccountListSelectorUnactive());
            label_list_select_unactive = ColorStateList.createFromXml(res, xpp);

            xpp = res.getXml(ThemeUtils.getAccountListSelectorDisabled());
            lable_list_select_disabled = ColorStateList.createFromXml(res, xpp);

        } catch (IOException e) {
            Logger.e("Try parse color state list;", e);
        } catch (XmlPullParserException e) {
            Logger.e("Try parse color state list;", e);
        }
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        AccountRow row = getItem(position);
        View add;
        // The add-account view gets no tag and is never reused as a holder view, which the recycle
        // check below relies on.
        if (row.getTr() == '\0') {
            add = inflater.inflate(R.layout.ver6_add_account, null);
        } else {
            ViewHolder holder;
            boolean isCompactModeDisabled = SettingsManager.isCompactModeDisabled();
            // A new view is inflated when there is nothing to recycle or no holder tag. It is also
            // inflated when compact mode is now disabled but the recycled view came from the
            // compact layout and so has no avatar. A full-layout view recycled while compact mode
            // is on is reused as is.
            if (cv == null || cv.getTag() == null
                    || (isCompactModeDisabled && ((ViewHolder) cv.getTag()).accountAvatar == null)) {
                if (isCompactModeDisabled) {
                    cv = inflater.inflate(R.layout.ver4_account_item, null);
                } else {
                    cv = inflater.inflate(R.layout.ver4_account_item_na, null);
                }
                holder = new ViewHolder();
                holder.label = (TextView) cv.findViewById(R.id.account_label);
                if (isCompactModeDisabled) {
                    holder.accountAvatar = (CircleImageView) cv.findViewById(R.id.account_avatar);
                    // The avatar is forced to the square size AvatarManager.AVATAR_W_H on each
                    // side.
                    holder.accountAvatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
                    holder.accountAvatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
                    holder.accountAvatar.setCornerRadius(SettingsManager.gerAvatarRadius());
                }
                holder.statusIcon = (ImageView) cv.findViewById(R.id.icon);
                holder.account_wrapper = (LinearLayout) cv.findViewById(R.id.account_wrapper);
                holder.autoconnectIcon = (ImageView) cv.findViewById(R.id.aconnect);
                cv.setTag(holder);
            } else {
                holder = (ViewHolder) cv.getTag();
            }

            holder.label.setText(row.getText());
            if (isCompactModeDisabled) {
                AvatarManager.displayAvatarForAccount(row.getLogin(), row.getTr(), holder.accountAvatar, this);
            }
            // state 2: connecting
            if (row.getState() == 2 && needAnimation && !row.isDisable()) {
                holder.statusIcon.setImageDrawable(animationImage);
                holder.statusIcon.startAnimation(animation);
            } else {
                holder.statusIcon.clearAnimation();
                holder.statusIcon.setImageResource(row.getStatusIcon());
            }

            if (row.isAutoconnect()) {
                holder.autoconnectIcon.setImageResource(R.drawable.autoconnect);
            } else {
                // Clearing the bitmap removes an autoconnect icon left on a recycled view.
                holder.autoconnectIcon.setImageBitmap(null);
            }

            if (row.isDisable()) {
                // The disabled background is tiled vertically to fill the row height.
                BitmapDrawable sb = (BitmapDrawable) IMplusApp.getInstance().getResources().getDrawable(ThemeUtils.getAccountDisabledBackground());
                sb.setTileModeY(Shader.TileMode.REPEAT);
                holder.account_wrapper.setBackgroundDrawable(sb);
                holder.label.setTextColor(lable_list_select_disabled);
            } else {
                // Resource 0 removes a disabled background left on a recycled view. A state other
                // than 0 or 1, such as 2 while connecting, leaves the label's color unchanged.
                holder.account_wrapper.setBackgroundResource(0);
                if (row.getState() == 1) {
                    holder.label.setTextColor(label_list_select_active);
                } else if (row.getState() == 0) {
                    holder.label.setTextColor(label_list_select_unactive);
                }
            }

            if (!IMplusApp.isTabletUI()) {
                // Outside the tablet UI the wrapper's padding is reset to zero on every side.
                int paddingTop = 0;
                holder.account_wrapper.setPadding(0, paddingTop, 0, 0);
            }
            add = cv;
        }

        return add;
    }

    @Override
    public void remove(AccountRow row) {
        super.remove(row);
    }

    /**
     * accountAvatar stays null for views from the compact layout, and getView checks that to
     * decide whether a recycled view can be reused.
     */
    public static class ViewHolder {
        CircleImageView accountAvatar;
        TextView label;
        ImageView statusIcon;
        LinearLayout account_wrapper;
        ImageView autoconnectIcon;
    }
}
