/*
 * Plain field bag holding one contact row's text, image and checkbox views, package-visible and
 * without logic.
 */
package de.evrizo.im.newvisual.model;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Hold contact data (view).
 */
class ContactViewHolder {
	TextView nickView, statusView;
	TextView unreadCounterView;
	ImageView chat_pointer;
	ImageView avatar;
	ImageView trIcon;
	CheckBox invite;
}
