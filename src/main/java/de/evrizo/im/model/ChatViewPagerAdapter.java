package de.evrizo.im.model;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One ChatViewPage per open dialog, in the order of DialogContent.getComparator(); hidden dialogs
 * get no page.
 */
public class ChatViewPagerAdapter extends PagerAdapter {

	private final Activity activity;
	private final ArrayList<ChatViewPage> pages = new ArrayList<ChatViewPage>();

	public ChatViewPagerAdapter(Activity activity) {
		this.activity = activity;
		ArrayList<DialogContent> dialogs = new ArrayList<DialogContent>();
		for (DialogContent dialog : DialogManager.getDialogs().values()) {
			if (dialog != null && !dialog.isHidden()) {
				dialogs.add(dialog);
			}
		}
		Collections.sort(dialogs, DialogContent.getComparator());
		for (DialogContent dialog : dialogs) {
			pages.add(createPage(dialog.getDialogKey()));
		}
	}

	private ChatViewPage createPage(String dialogKey) {
		ChatViewPage page = new ChatViewPage(activity, dialogKey);
		page.reinitList();
		return page;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	public ChatViewPage getItem(int position) {
		return pages.get(position);
	}

	/**
	 * null when no page stands at position.
	 */
	public String getDialogKeyForPosition(int position) {
		return position >= 0 && position < pages.size() ? pages.get(position).getDialogKey() : null;
	}

	/**
	 * -1 when no page shows the dialog.
	 */
	public int getPositionForDialogKey(String dialogKey) {
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getDialogKey().equals(dialogKey)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reloads the page of the dialog, or adds one at the end.
	 */
	public void findOrAddDialog(String dialogKey) {
		int position = getPositionForDialogKey(dialogKey);
		if (position >= 0) {
			pages.get(position).reinitList();
		} else {
			pages.add(createPage(dialogKey));
		}
	}

	public void removeDialog(String dialogKey) {
		int position = getPositionForDialogKey(dialogKey);
		if (position >= 0) {
			pages.remove(position);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ChatViewPage page = pages.get(position);
		container.addView(page.getView());
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(((ChatViewPage) object).getView());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((ChatViewPage) object).getView() == view;
	}

	@Override
	public int getItemPosition(Object object) {
		int position = pages.indexOf(object);
		return position >= 0 ? position : POSITION_NONE;
	}
}
