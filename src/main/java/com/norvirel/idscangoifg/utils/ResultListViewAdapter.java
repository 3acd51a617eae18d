/*
 * Shows a list of DataItem entries as rows with a key text and a value text. A value whose text is
 * true, false or attention, in any case, is drawn as a half-size icon instead of text. True gets a
 * green mark, and the other two get the incorrect icon. Icons load through Config.rootActivity, so
 * it must be set before any rows are built.
 */
package com.norvirel.idscangoifg.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvirel.idscangoifg.AppActivity;
import com.norvirel.idscangoifg.R;

import java.util.List;

public class ResultListViewAdapter extends BaseAdapter {

    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;
    Context context;
    private List<DataItem> data = null;

    public ResultListViewAdapter(AppActivity ctx, List<DataItem> data) {
        context = ctx;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list shows as an empty list rather than failing.
     */
    public int getCount() {
        if (data == null)
            return 0;
        return data.size();
    }

    @Override
    public DataItem getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ResultHolder holder = new ResultHolder();
        // A new row is inflated on every call; convertView is never reused.
        final View rowView = inflater.inflate(R.layout.result_item, null);

        holder.key_tv = rowView.findViewById(R.id.resultKeyListTextView);
        holder.key_tv.setText(getItem(position).key);
        holder.key_tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

        holder.value_tv = rowView.findViewById(R.id.resultValueListTextView);
        // The text compared below comes from the value object's own toString.
        String item_value = getItem(position).value.toString();
        // Matching ignores case, so "TRUE" and "True" also get the green mark.
        if (item_value != null && (item_value.equalsIgnoreCase("true") || item_value.equalsIgnoreCase("false") || item_value.equalsIgnoreCase("attention"))) {
            if (item_value.equalsIgnoreCase("true")) {
                SpannableStringBuilder cs = new SpannableStringBuilder();
                cs.append("");
                cs.append(getFilterWithIcon("", R.drawable.green_mark_small));
                holder.value_tv.setText(cs);

            } else if (item_value.equalsIgnoreCase("false")) {
                SpannableStringBuilder cs = new SpannableStringBuilder();
                cs.append("");
                cs.append(getFilterWithIcon("", R.drawable.incorrect_icon));
                holder.value_tv.setText(cs);

            } else if (item_value.equalsIgnoreCase("attention")) {
                SpannableStringBuilder cs = new SpannableStringBuilder();
                cs.append("");
                cs.append(getFilterWithIcon("", R.drawable.incorrect_icon));
                holder.value_tv.setText(cs);
            }

        } else
            holder.value_tv.setText(getItem(position).value.toString());

        holder.value_tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return rowView;
    }

    /**
     * Builds a span whose text is two spaces followed by text. The image replaces only the first
     * space, so the second space is left as a gap before the text.
     */
    private SpannableString getFilterWithIcon(String text, int icon) {
        // Retrieve the icon with its original dimensions from resources.
        Drawable drawable = ContextCompat.getDrawable(Config.rootActivity, icon);

        // Set the icon dimensions
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Halves the intrinsic size by integer division: a 45 by 30 icon is drawn at 22 by 15.
        int newWidth = width / 2;
        int newHeight = height / 2;
        drawable.setBounds(0, 0, newWidth, newHeight);

        // Create ImageSpan with the ALIGN_BOTTOM alignment
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

        // Append spaces to the text and setup a SpannableString with the newly
        // added spaces
        String sampleString = "  " + text;
        SpannableString filterStringSpannable = new SpannableString(sampleString);

        // Attach ImageSpan to the first character
        filterStringSpannable.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return filterStringSpannable;
    }

    public class ResultHolder {
        TextView key_tv;
        TextView value_tv;
    }

}
