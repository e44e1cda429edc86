/*
 * Callback used to notify a fragment when a fragment transaction begins.
 */
package com.cytalia.via.ui.fragments;

public interface FragmentTransactionListener {
    public void onFragmentTransaction();
}
