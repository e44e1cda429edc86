/*
 * Contract for a fragment in a navigation stack: it supplies its title and left and right nav
 * items, handles back, opens other fragments by tag and removes itself.
 */
package com.cyletra.via.common.protocols.ui;

import androidx.annotation.AnimRes;

import app.dialog.model.ObjectMap;

public interface IFragmentInteraction
{
    void onBackPressed();

    String getTitle();

    INavigationItemInteraction getLeftNavigationItemInfo();

    INavigationItemInteraction getRightNavigationItemInfo();

    void pushFragment(String fragTag, ObjectMap params);

    void presentFragment(String fragTag, ObjectMap params, UICallback callback);

    void removeSelf();

    void removeSelf(@AnimRes int exitAnim);

    void updateFragment();

    boolean needsContinuousRefresh();
}
