/*
 * One-method callback, and each implementing fragment here blocks its view in it.
 */
package com.cyletra.via.ui.fragments;

public interface FragmentTransactionListener {
    void onFragmentTransaction();
}
