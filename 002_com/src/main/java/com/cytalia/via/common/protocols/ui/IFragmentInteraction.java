package com.cytalia.via.common.protocols.ui;

import androidx.annotation.AnimRes;

import model.ConfigMap;

/**
 * Interface that exposes number of methods to show and hide Forms.
 *
 *
 */

public interface IFragmentInteraction {

    /**
     * Show the Form that is represented by the passed @tag
     *
     * @param fragmentTag The Fragment tag represents a unique Fragment instance
     * @param params      The parameters relevant to the fragment to be shown
     */
    void pushFragment(String fragmentTag, ConfigMap params);

    /**
     * Show the Form that is represented by the passed @tag
     *
     * @param fragmentTag The Fragment tag represents a unique Fragment instance
     * @param params      The parameters relevant to the fragment to be shown
     * @param retCb       The UI callback interface to deliver the Dialog result
     */
    void presentFragment(String fragmentTag, ConfigMap params, final UICallback retCb);

    /**
     * Removes the topmost visible Fragment.
     */
    void removeSelf();

    /**
     * Removes the topmost visible Fragment using the given animation resource.
     */
    void removeSelf(@AnimRes int popAnimationRes);

    /**
     * Returns nothing, so the implementation must handle the back event itself rather than report
     * whether it consumed it.
     */
    void onBackPressed();

    /**
     * Get the title of the corresponding Screen/Pod.
     *
     * @return The String title of the Screen/Pod
     */
    String getTitle();

    /**
     * Notify the parent to update the connection status.
     */
    void updateFragment();


    /**
     * Gets the interaction interface for the left navigation item
     * <p>
     * In some cases there's no left item so the expected function is to
     * retrieve 'null' with this interface.
     */
    INavigationItemInteraction getLeftNavigationItemInfo();

    /**
     * Gets the interaction interface for the right navigation item
     * <p>
     * In some cases there's no right item so the expected function is to
     * retrieve 'null' with this interface.
     */
    INavigationItemInteraction getRightNavigationItemInfo();



    /**
     * Returns true if this element needs to be refreshed continuously.
     */
    boolean needsContinuousRefresh();
}
