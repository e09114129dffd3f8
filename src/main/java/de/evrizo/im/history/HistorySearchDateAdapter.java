/*
 * Shows history search results as list rows, one per HistoryDate, with the date and a line
 * reporting how often the phrase was found. The phrase at the start of that line is coloured
 * orange and set bold. Rows are recycled by keeping a DateView holder in each view's tag, so the
 * child views are looked up only once per inflated row.
 */
package de.evrizo.im.history;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.evrizo.im.util.ThemeUtils;
import de.evrizo.implusfull.R;

import java.util.List;

public class HistorySearchDateAdapter extends ArrayAdapter<HistoryDate> {

    private LayoutInflater inflater;

    public HistorySearchDateAdapter(Context context, int textViewResourceId, List<HistoryDate> objects) {
        super(context, textViewResourceId, objects);
        inflater = ThemeUtils.getInflater(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A position beyond the item count hides a recycled view, or falls through to inflating
        // the empty layout if there is none.
        if (position < getCount()) {
            final HistoryDate historyDate = getItem(position);
            DateView holder;
            // A recycled view whose tag is not a DateView came from another layout, so a fresh row
            // is inflated instead of casting the tag.
            if (convertView == null || !(convertView.getTag() instanceof DateView)) {
                convertView = inflater.inflate(R.layout.ver6_history_date_item, null);
                holder = new DateView();

                holder.dateName = (TextView) convertView.findViewById(R.id.chat_date_name);
                holder.foundedCount = (TextView) convertView.findViewById(R.id.chat_date_count);

                convertView.setTag(holder);
            } else {
                holder = (DateView) convertView.getTag();
            }
            
            // Counts above 1 use the plural string and 0 or 1 the singular; both are formatted
            // with the phrase and the count.
            SpannableString spannable = new SpannableString(getContext().getString(
            		historyDate.getCount() > 1 ? de.evrizo.R.string.phrase_found_in_history_times : de.evrizo.R.string.phrase_found_in_history_time, 
            		historyDate.getPhrase(), historyDate.getCount()));
            // The span covers the first phrase-length characters, so it lands on the phrase only
            // while the string resource begins with it; for the phrase "hello" that is characters
            // 0 to 5.
            spannable.setSpan(new ForegroundColorSpan(0xFFFF7F00), 0, historyDate.getPhrase().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, historyDate.getPhrase().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.dateName.setText(historyDate.getDateString());
            holder.foundedCount.setText(spannable);
            convertView.setClickable(false);
        } else {
            if (convertView != null) {
                convertView.setVisibility(View.GONE);
            }
        }

        return convertView != null ? convertView : inflater.inflate(R.layout.empty, null);

    }

    /**
     * Caches the two text views of a row so recycled rows skip findViewById.
     */
    private static class DateView {
        TextView dateName;
        TextView foundedCount;

    }
}
