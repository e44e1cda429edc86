package com.cytalia.via.common.protocols.ui;

import android.view.View;

/**
 * Interface oriented to interact with any of the left/right navigation items
 * in the NavBar.
 *
 */

public interface INavigationItemInteraction extends View.OnClickListener {

    /**
     * Retrieves the title of the Navigation Item.
     *
     * @return The string title to be displayed in the navigation item.
     */
    String getNavItemTitle();

    /**
     * Retrieves the status of the Navigation Item either visible or gone.
     *
     * @return true if the navigation item should be displayed.
     */
    boolean getNavItemEnable();

}
