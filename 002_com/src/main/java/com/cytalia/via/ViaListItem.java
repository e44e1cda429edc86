/*
 * Holds one row's data for ViaListAdapter: a type that picks the layout and default trailing
 * image, name and value text, and an optional icon, indent, link object, check state and click
 * listeners. Setters return the item, so calls can be chained. setValue also updates the row's
 * value text in place when that row is on screen.
 */
package com.cytalia.via;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class ViaListItem {

    /**
     * All four types share one layout and differ only in their default trailing image; RAW has 0,
     * so it shows no image.
     */
    public enum ListItemType {
        RAW(R.layout.list_item_string, 0),
        MENU(R.layout.list_item_string, R.drawable.list_item_menu),
        BTN(R.layout.list_item_string, R.drawable.list_item_btn),
        CHECKABLE(R.layout.list_item_string, R.drawable.list_item_tick);

        private final int imageRid;
        private final int stringLayout;

        ListItemType(int layout, int imageRid) {
            this.stringLayout = layout;
            this.imageRid = imageRid;
        }

        public int getImageRid() {
            return imageRid;
        }

        public int getStringLayout() {
            return stringLayout;
        }
    }


    /**
     * index is the row position, set by the adapter when the item is added; setValue uses it to
     * find the row.
     */
    public int iconResource, index;
    public int indent = 0;
    public int imageResource;
    /**
     * Any object the caller wants to attach to the row; nothing here reads it.
     */
    public Object link = null;
    public String name, value;
    public boolean checked = false;
    public OnRowClickListener onRowClickListener = null;
    public OnBtnClickListener onBtnClickListener = null;
    public ListItemType type;

    public ViaListItem(ListItemType type, String name) {
        this(type, name, null);
    }

    public ViaListItem(ListItemType type, String name, String value) {
        // Takes the trailing image from the type, so MENU, BTN and CHECKABLE rows get their image
        // without passing it.
        this(type, name, value, type.getImageRid());
    }

    public ViaListItem(String name, String value) {
        this(ListItemType.RAW, name, value);
    }

    /**
     * Always a RAW row, but with the given image in place of RAW's empty default.
     */
    public ViaListItem(String name, String value, int imageRid) {
        this(ListItemType.RAW, name, value, imageRid);
    }

    public ViaListItem(ListItemType type, String name, String value, int imageRid) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.imageResource = imageRid;
    }

    public ViaListItem setChecked(boolean state) {
        checked = state;
        return this;
    }

    public ViaListItem setIcon(int rid) {
        iconResource = rid;
        return this;
    }

    public ViaListItem setIndent(int indent) {
        this.indent = indent;
        return this;
    }

    public ViaListItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public ViaListItem setLink(Object link) {
        this.link = link;
        return this;
    }

    public ViaListItem setOnBtnClickListener(OnBtnClickListener listener) {
        this.onBtnClickListener = listener;
        return this;
    }

    public ViaListItem setOnRowClickListener(OnRowClickListener listener) {
        onRowClickListener = listener;
        return this;
    }

    /**
     * Stores the value and, if the row is visible, writes it into the row's value view straight
     * away. Example: first visible 5, last 12, index 7 updates child 2; index 3 only changes the
     * field, which getView reads when the row is next drawn.
     */
    public ViaListItem setValue(final ListView listView, String value) {
        this.value = value;
        final int first = listView.getFirstVisiblePosition();

        if (index >= first && index <= listView.getLastVisiblePosition()) {
            View view = listView.getChildAt(index - first);
            TextView valueView = (TextView) view.findViewById(R.id.value);
            valueView.setText(value);
            // Restores the height that getView set to 0 when the value was null.
            valueView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            valueView.requestLayout();
        }

        return this;
    }

    public interface OnBtnClickListener {
        void onBtnClick(ViaListItem item);
    }

    public interface OnRowClickListener {
        void onRowClick(ViaListItem item);
    }

}
