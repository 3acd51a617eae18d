/*
 * Adapts region names to a list view, one centered text row per name, and passes a tapped row's
 * name to the listener given to the constructor. The row whose name matches Config's
 * preselectedRegion, ignoring case, gets a light gray background, and the others stay transparent.
 */
package com.norvirel.idscangoifg.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvirel.idscangoifg.AppActivity;
import com.norvirel.idscangoifg.R;
import com.norvirel.idscangoifg.interfaces.RegionSelectionListener;

public class RegionSelectionListViewAdapter extends BaseAdapter {

    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;
    Context context;
    private String[] regionList = null;
    private RegionSelectionListener regionSelectionListener = null;

    public RegionSelectionListViewAdapter(AppActivity ctx, String[] regionList, RegionSelectionListener regionSelectionListener) {
        context = ctx;
        this.regionList = regionList;
        this.regionSelectionListener = regionSelectionListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        if (regionList == null)
            return 0;
        return regionList.length;
    }

    /**
     * Indexes Config.regionList rather than the array given to the constructor, so clicks and
     * highlighting use the shared list's name at that position.
     */
    public String getItem(int position) {
        return Config.regionList[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final Holder holder = new Holder();
        // Inflates a fresh row on every call and ignores convertView, so no row is reused.
        final View rowView = inflater.inflate(R.layout.region_list_item, null);

        holder.tv = rowView.findViewById(R.id.regionListTextView);
        holder.tv.setText(regionList[position]);
        holder.tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionSelectionListener.regionSelected(getItem(position));
            }
        });

        // A null preselectedRegion, which loadPreferences can leave, matches no row, so every row
        // stays transparent.
        if (getItem(position).equalsIgnoreCase(Config.getInstance().preselectedRegion)) {
            rowView.setBackgroundResource(R.color.light_gray);
        } else {
            rowView.setBackgroundResource(R.color.transparent);
        }

        return rowView;
    }

    public class Holder {
        TextView tv;
    }

}
