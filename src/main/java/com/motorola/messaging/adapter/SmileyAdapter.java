package com.motorola.messaging.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.motorola.messaging.R;

/**
 * An adapter which provides views to display smiley icons.
 */
public class SmileyAdapter extends BaseAdapter {

    Context mContext;
    TypedArray mSmileyIcons;
    String[] mSmileyText;

    public SmileyAdapter(Context context) {
        mContext = context;
        // Icons and texts are parallel arrays by position. The count comes from the icons, so
        // smiley_text needs at least as many entries.
        mSmileyIcons = mContext.getResources().obtainTypedArray(R.array.smiley_icons);
        mSmileyText = mContext.getResources().getStringArray(R.array.smiley_text);
    }

    /** {@inheritDoc} */
    @Override
    public int getCount() {
        // number of smileys
        return mSmileyIcons.length();
    }

    /** {@inheritDoc} */
    @Override
    public Object getItem(int position) {
        // get the smiley text string at the specified position
        return mSmileyText[position];
    }

    /** {@inheritDoc} */
    @Override
    public long getItemId(int position) {
        // id of the smiley at the specified position is the position
        return position;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Reuse is safe because every row uses the same layout, and only the image changes.
        View root = convertView;

        // Create a new root view for this entry.
        if (convertView == null) {
            root = inflater.inflate(R.layout.smiley_list_item, parent, false);
        }

        ImageView smiley = (ImageView) root.findViewById(R.id.smiley);
        // The drawable is fetched from the typed array on every bind, not cached.
        smiley.setImageDrawable(mSmileyIcons.getDrawable(position));
        return root;
    }

}
