/*
 * A navigation-bar item: click listener plus enabled state and title.
 */
package com.cyletra.via.common.protocols.ui;

import android.view.View;

public interface INavigationItemInteraction extends View.OnClickListener
{
    boolean getNavItemEnable();

    String getNavItemTitle();
}
