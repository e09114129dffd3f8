package de.evrizo.im.model.listeners;

import android.support.v4.view.ViewPager;

/**
 * Listener of the chat pager; subclasses override the callbacks they need.
 */
public class ChatPageListener extends ViewPager.SimpleOnPageChangeListener {
}
