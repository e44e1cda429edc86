/*
 * Adapter that shows ViaListItem rows in a ListView from its own list. Each add overload resolves
 * resource ids to strings and builds an item. It stamps the item with the list size before
 * insertion as its index, appends it, and returns it so the caller can chain setters. getView
 * inflates a fresh row per call and fills it from the item: indent padding, an optional leading
 * icon, name and value text, and a clickable or check-mark image. The hosting screen forwards row
 * clicks to onListItemClick, and ViaListItem.setValue relies on the stamped index matching the
 * item's position.
 */
package com.cyletra.via;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.via.ViaListItem.ListItemType;

import java.util.ArrayList;
import java.util.List;

public class ViaListAdapter extends BaseAdapter {
    /**
     * Indent step in dp: an indent of 2 pads 40 dp.
     */
    private static final int VIA_LIST_INDENT_SCALE = 20;

    private final Activity mActivity;
    private final List< ViaListItem > mList;

    public ViaListAdapter( Activity context ) {
        mActivity = context;
        mList = new ArrayList< ViaListItem >();
    }

    public ViaListItem add( String name, String value, int imageRid ) {
        // The index is the list size before appending, so the first item gets 0 and the next gets
        // 1.
        ViaListItem item = new ViaListItem( name, value, imageRid ).setIndex( mList.size() );
        mList.add( item );
        return item;
    }

    public ViaListItem add( int nameRid, int valueRid, int imageRid ) {
        return add( mActivity.getString( nameRid ), mActivity.getString( valueRid ), imageRid );
    }

    public ViaListItem add( int nameRid, String value, int imageRid ) {
        return add( mActivity.getString( nameRid ), value, imageRid );
    }

    public ViaListItem add( String name, String value ) {
        // Uses the RAW type, whose image id is 0, so the row shows no image.
        ViaListItem item = new ViaListItem( name, value ).setIndex( mList.size() );
        mList.add( item );
        return item;
    }

    public ViaListItem add( int nameRid, int value ) {
        return add( mActivity.getString( nameRid ), mActivity.getString( value ) );
    }
    public ViaListItem add( int nameRid, String value ) {
        return add( mActivity.getString( nameRid ), value );
    }

    public ViaListItem add( ListItemType type, String name, String value ) {
        ViaListItem item = new ViaListItem( type, name, value ).setIndex( mList.size() );
        mList.add( item );
        return item;
    }

    public ViaListItem add( ListItemType type, int stringId, String value ) {
        return add( type, mActivity.getString( stringId ), value );
    }

    public ViaListItem add( ListItemType type, int stringId, int valueId ) {
        return add( type, mActivity.getString( stringId ), mActivity.getString( valueId ) );
    }

    public ViaListItem add( ListItemType type, String name ) {
        // The value is null, so getView collapses the value line.
        ViaListItem item = new ViaListItem( type, name ).setIndex( mList.size() );
        mList.add( item );
        return item;
    }

    public ViaListItem add( ListItemType type, int stringId ) {
        return add( type, mActivity.getString( stringId ) );
    }

    private int dp2px( int dp ) {
        // Converts dp to pixels, rounding to the nearest pixel. At density 1.5, 20 dp gives 30.0 +
        // 0.5 = 30.5, which truncates to 30; 15 dp gives 22.5 + 0.5 = 23.
        return (int)( dp * mActivity.getResources().getDisplayMetrics().density + 0.5f );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        final ViaListItem item = getItem( position );

        View view = null;
        //================ Constract view ===============//

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // A new row is inflated on every call and convertView is not reused, so padding, icons and
        // listeners never carry over from an earlier row.
        view = inflater.inflate( item.type.stringLayout, parent, false );

        //===============Add indentation ==============//

        if( item.indent != 0 )
            view.setPadding( dp2px( item.indent * VIA_LIST_INDENT_SCALE ), 0, 0, 0 );

        //===============Add optional icon ===========//

        if( item.iconResource != 0 ) {
            // The icon is added at child index 0, ahead of the inflated children. This requires
            // the row's root to be a ViewGroup.
            ImageView icon = new ImageView( mActivity );
            icon.setImageResource( item.iconResource );
            ((ViewGroup)view).addView( icon, 0 );
        }

        //===============Fill up the text fields =========//

        TextView textView = (TextView)view.findViewById( R.id.name );
        textView.setText( item.name );
        // A null value sets the value view's height to 0, so a name-only row takes no extra space.
        if ( item.value != null ) {
            textView = (TextView)view.findViewById( R.id.value );
            textView.setText( item.value );
        } else
            view.findViewById( R.id.value ).getLayoutParams().height = 0;


        //===============Add listeners to buttons ================//

        if ( item.imageResource != 0 ) {
            final ImageView image = (ImageView)view.findViewById( R.id.image );
            // The image is set only when the item has an image id; otherwise the image view keeps
            // what the layout gives it.
            image.setImageResource( item.imageResource );
            
            // The button listener is attached to the image, so tapping the image calls onBtnClick
            // rather than the row listener.
            if ( item.onBtnClickListener != null )
            {
                image.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.onBtnClickListener.onBtnClick( item);
                    }
                });
            }

            // A CHECKABLE tick is hidden with INVISIBLE rather than GONE, so the row keeps the
            // same width whether or not it is checked.
            if ( item.type == ListItemType.CHECKABLE )
                image.setVisibility( item.checked ? View.VISIBLE : View.INVISIBLE );
            
            
        }
        
        //============= Return created view ==============//

        return view;
    }

    /**
     * The adapter never calls this itself; the ListView's owner forwards item clicks here, and the
     * position indexes mList directly.
     */
    public void onListItemClick( ListView list, View row, int index, long id ) {
        ViaListItem item = mList.get( index );
        if ( item.onRowClickListener != null )
            item.onRowClickListener.onRowClick( item );
    }

    @Override
    public ViaListItem getItem( int index ) {
        return mList.get( index );
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId( int index ) {
        // The position doubles as the id.
        return index;
    }

    //============= Utilities ===============================//

    public void clear()
    {
        mList.clear();
    }

    public List< ViaListItem > getList()
    {
        // Returns the live list rather than a copy; items added through it skip the index stamping
        // done by add.
        return mList;
    }

}
