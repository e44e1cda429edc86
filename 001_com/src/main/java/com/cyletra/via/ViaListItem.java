/*
 * Holds the data for one row of ViaListAdapter: its type, texts, image and icon ids, indent, check
 * state, click listeners and a free link object. All constructors funnel into the four-argument
 * one, with RAW as the default type and the type's own image id as the default image. Setters
 * return the item for chaining. setValue also rewrites the value text of the on-screen row when
 * that row is visible.
 */
package com.cyletra.via;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class ViaListItem {

    public static enum ListItemType {
        /**
         * RAW has image id 0, so its rows show no image. All four types share one layout and
         * differ only by image.
         */
        RAW     ( R.layout.list_item_string, 0 ),
        MENU    ( R.layout.list_item_string, R.drawable.list_item_menu ),
        BTN     ( R.layout.list_item_string, R.drawable.list_item_btn ),
        CHECKABLE ( R.layout.list_item_string, R.drawable.list_item_tick );

        /**
         * Layout resource inflated for rows of this type.
         */
        public int stringLayout;
        public int imageRid;

        ListItemType( int stringLayoutRid, int imageRid ) {
            this.stringLayout = stringLayoutRid;
            this.imageRid = imageRid;
        }

    };

    public static interface OnRowClickListener {
            void onRowClick( ViaListItem item );
    }

    public static interface OnBtnClickListener {
        void onBtnClick( ViaListItem item );
    }

    //============ Attributes =================//

    public ListItemType type;

    public String name;
    public String value;
    public int imageResource;
    public int iconResource;
    public int indent = 0;

    /**
     * Not read by the item or the adapter; it is carried for whoever set it.
     */
    public Object link = null;

    /**
     * Position in the adapter's list, stamped by ViaListAdapter.add and used by setValue to find
     * the row on screen.
     */
    public int index;
    public boolean checked = false;

    public OnRowClickListener onRowClickListener = null;
    public OnBtnClickListener onBtnClickListener = null;

    /**
     * RAW type with an explicit image id, so the row still shows the given image.
     */
    public ViaListItem( String name, String value, int imageRid ) {
        this( ListItemType.RAW, name, value, imageRid );
    }

    public ViaListItem( String name, String value ) {
        this( ListItemType.RAW, name, value );
    }

    /**
     * Takes the image from the type; a MENU item, for example, gets the menu image.
     */
    public ViaListItem( ListItemType type, String name, String value ) {
        this( type, name, value, type.imageRid );
    }

    public ViaListItem( ListItemType type, String name ) {
        this( type, name, null );
    }

    public ViaListItem( ListItemType type, String name, String value, int imageRid ) {
        super();
        this.type = type;
        this.name = name;
        this.value = value;
        this.imageResource = imageRid;
    }

    public ViaListItem setIndex( int index )
    {
        this.index = index;
        return this;
    }

    public ViaListItem setChecked( boolean checked )
    {
        this.checked = checked;
        return this;
    }

    public ViaListItem setOnBtnClickListener( OnBtnClickListener onBtnClickListener )
    {
        this.onBtnClickListener = onBtnClickListener;
        return this;
    }

    public ViaListItem setOnRowClickListener( OnRowClickListener onRowClickListener )
    {
        this.onRowClickListener = onRowClickListener;
        return this;
    }

    /**
     * Stores the new value and updates the row's text directly when the item is in view. Rows out
     * of view pick up the value the next time getView builds them.
     */
    public ViaListItem setValue( ListView list, String value )
    {
        this.value = value;
        final int first = list.getFirstVisiblePosition();
        if ( index >= first && index <= list.getLastVisiblePosition() ) {
            // Child views are numbered from the first visible position, so with rows 3 to 8 shown,
            // index 5 is child 2.
            View row = list.getChildAt( index - first );
            TextView valueTV = (TextView)row.findViewById( R.id.value );
            valueTV.setText( value );
        }
        return this;
    }

    public ViaListItem setIndent( int indent )
    {
        this.indent = indent;
        return this;
    }

    public ViaListItem setLink( Object link )
    {
        this.link = link;
        return this;
    }

    public ViaListItem setIcon(  int iconRid )
    {
        this.iconResource = iconRid;
        return this;
    }
}
