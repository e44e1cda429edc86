/*
 * Backs a ListView with an ordered list of ViaListItem rows built through the add overloads, each
 * stamped with its position so the item's setValue can later find its row on screen. getView
 * builds the row from the item's type layout, then applies indent, an optional leading icon, name,
 * value, and the trailing image with its click handler and check state. Row taps reach the adapter
 * through onListItemClick, which the hosting list screen must call, and go on to the item's row
 * listener.
 */
package com.cytalia.via;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViaListAdapter extends BaseAdapter {



    /**
     * Each indent level adds 20 dp of left padding.
     */
    private static final int VIA_LIST_INDENT_SCALE = 20;
    private final List<ViaListItem> mList;

    private final Activity mActivity;



    public ViaListAdapter(Activity activity) {
        mActivity = activity;
        mList = new ArrayList<ViaListItem>();
    }

    /**
     * Converts dp to pixels and rounds to nearest. Example: density 2.0 and one indent level give
     * 20 dp, so 20 * 2.0 + 0.5 = 40.5, which becomes 40 px.
     */
    private int dp2px(int dp) {
        float scale = mActivity.getResources().getDisplayMetrics().density;
        return (int) ((dp * scale) + 0.5f);
    }

    public ViaListItem add(ViaListItem.ListItemType type, int nameRid) {
        return add(type, mActivity.getString(nameRid));
    }

    public ViaListItem add(ViaListItem.ListItemType type, String name) {
        // The index is the list size before adding, so it equals the row position as long as items
        // are only appended, or re-added after clear.
        ViaListItem item = new ViaListItem(type, name).setIndex(mList.size());
        mList.add(item);
        return item;
    }

    public ViaListItem add(ViaListItem.ListItemType type, int nameRid, int valueRid) {
        return add(type, mActivity.getString(nameRid), mActivity.getString(valueRid));
    }

    public ViaListItem add(ViaListItem.ListItemType type, int nameRid, String value) {
        return add(type, mActivity.getString(nameRid), value);
    }

    public ViaListItem add(ViaListItem.ListItemType type, String name, String value) {
        ViaListItem item = new ViaListItem(type, name, value).setIndex(mList.size());
        mList.add(item);
        return item;
    }

    public ViaListItem add(String name, String value) {
        ViaListItem item = new ViaListItem(name, value).setIndex(mList.size());
        mList.add(item);
        return item;
    }

    public ViaListItem add(int nameRid, int valueRid) {
        return add(mActivity.getString(nameRid), mActivity.getString(valueRid));
    }

    public ViaListItem add(int nameRid, String value) {
        return add(mActivity.getString(nameRid), value);
    }

    public ViaListItem add(String name, String value, int imageRid) {
        ViaListItem item = new ViaListItem(name, value, imageRid).setIndex(mList.size());
        mList.add(item);
        return item;
    }

    public ViaListItem add(int nameRid, int valueRid, int imageRid) {
        return add(mActivity.getString(nameRid), mActivity.getString(valueRid), imageRid);
    }

    public ViaListItem add(int nameRid, String value, int imageRid) {
        return add(mActivity.getString(nameRid), value, imageRid);
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so after refilling the list.
     */
    public void clear() {
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ViaListItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the backing list itself, so changes to it change the adapter's rows.
     */
    public List<ViaListItem> getList() {
        return mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViaListItem item = getItem(position);
        // A fresh row is inflated on every call and convertView is not reused, so padding, icon
        // and height changes below never carry over from another item.
        View view = mActivity.getLayoutInflater().inflate(item.type.getStringLayout(), parent, false);

        // The padding replaces the layout's own top, right and bottom padding with 0.
        if (item.indent != 0)
            view.setPadding(dp2px(item.indent * VIA_LIST_INDENT_SCALE), 0, 0, 0);

        // The icon goes in as child 0, ahead of the name; this needs the row's root view to be a
        // ViewGroup.
        if (item.iconResource != 0) {
            ImageView icon = new ImageView(mActivity);
            icon.setImageResource(item.iconResource);
            ((ViewGroup) view).addView(icon, 0);
        }

        ((TextView) view.findViewById(R.id.name)).setText(item.name);

        if (item.value != null) {
            ((TextView) view.findViewById(R.id.value)).setText(item.value);
        } else {
            // A null value collapses the value view to zero height; the item's setValue sets it
            // back to WRAP_CONTENT.
            view.findViewById(R.id.value).getLayoutParams().height = 0;
        }

        if (item.imageResource != 0) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageResource(item.imageResource);

            // The button handler is set only when the row has an image, so an item with no image
            // never gets button clicks.
            if (item.onBtnClickListener != null)
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.onBtnClickListener.onBtnClick(item);
                    }
                });

            // A checkable row shows its tick only when checked; INVISIBLE keeps the space so the
            // text lines up.
            if (item.type == ViaListItem.ListItemType.CHECKABLE)
                imageView.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
        }

        return view;
    }

    /**
     * Looks up the item by position and calls its row listener if one is set.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        final ViaListItem item = mList.get(position);

        if (item.onRowClickListener != null)
            item.onRowClickListener.onRowClick(item);
    }
}
