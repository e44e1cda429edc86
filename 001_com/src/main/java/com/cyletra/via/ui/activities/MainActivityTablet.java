/*
 * Hosts the tablet layout's single-activity navigation: a toolbar with title and left/right
 * buttons, a side tab list, and a placeholder frame where fragments are swapped in. Navigation
 * requests from the application manager arrive through the IUINavigator methods and go through
 * performFragmentTransition, which records the new current fragment and commits a fragment
 * transaction. The back stack listener then re-derives the current fragment, and updateUI
 * refreshes the navigation bar, the fragment and the tab list from it. The fragment's lifecycle
 * callbacks, onResume and posted runnables all trigger updateUI. VPN consent, storage permission,
 * dialogs and message banners are routed through this activity as well.
 */
package com.cyletra.via.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.security.KeyChainAliasCallback;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.AnimRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.model.ObjectMap;
import app.dialog.model.DialogType;
import app.dialog.model.StringMap;
import app.dialog.model.Status;
import app.dialog.model.DialogResult;

import com.cyletra.via.Log;
import com.cyletra.via.R;
import com.cyletra.via.ViaDialogs;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.common.protocols.ui.IFragmentInteraction;
import com.cyletra.via.common.protocols.ui.INavigationItemInteraction;
import com.cyletra.via.common.protocols.ui.IUINavigator;
import com.cyletra.via.common.protocols.ui.UICallback;
import com.cyletra.via.ui.customcontrols.CustomIconButton;
import com.cyletra.via.ui.customcontrols.MessageView;
import com.cyletra.via.ui.dialogs.DialogBaseView;
import com.cyletra.via.ui.factory.UIFactory;
import com.cyletra.via.ui.fragments.AboutFragment;
import com.cyletra.via.ui.fragments.BaseFragment;
import com.cyletra.via.ui.fragments.FragmentTransactionListener;
import com.cyletra.via.ui.fragments.LogsFragment;
import com.cyletra.via.ui.fragments.NetworkInfoFragment;
import com.cyletra.via.ui.fragments.ProfileInfoFragment;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

/**
 * Registered as the application manager's navigator for its lifetime, from onCreate until
 * onDestroy, so navigation calls are only honoured while it exists.
 */
public class MainActivityTablet extends AppCompatActivity implements IUINavigator, BaseFragment.IFragmentStateListener {
    /**
     * The fragment that the toolbar and tab list mirror; it is set before a new fragment's
     * transaction is committed, so it can briefly point at a fragment that is not yet added.
     */
    private BaseFragment mCurrentFragment;

    private DialogBaseView mDialogView;
    private MessageView mMessageView;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread after the
     * current callback returns.
     */
    private final Handler mUIMsgHandler = new Handler(Looper.getMainLooper());
    /**
     * May stay null; setCurrentFragment checks for null before notifying it.
     */
    private FragmentTransactionListener fragmentTransactionListener;
    private Toolbar mNavigationToolbar;
    private ListView mMasterListView;
    /**
     * Created lazily on the first updateMasterListView call and reused afterwards.
     */
    private MasterListViewAdapter mMasterListViewAdapter;
    private CustomIconButton mRightNavItem;
    private CustomIconButton mLeftNavItem;
    private TextView mTxtScreenTitle;

    /**
     * Used only with requestPermissions and matched in onRequestPermissionsResult; it is a
     * separate namespace from the activity-result codes in RequestCodes.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;





    //region Lifecycle

    private static final class RequestCodes {
        /**
         * Request code for the system VPN consent activity, matched in onActivityResult.
         */
        public static final int VPN_CONNECT = 0;
    }

    /**
     * Order matters: views must be looked up in initializeActivity before decorateActivity reads
     * the toolbar, and the navigator is attached only once the views it will drive exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ArubaVia", "Creating main activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tablet);

        initializeActivity();
        decorateActivity();

        ApplicationManager.getInstance().onAttachNavigator(this, getApplicationContext());
        // Runtime permission requests exist only from API 23 on; on older devices the manifest
        // grant is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        }
    }

    /**
     * Asks only when the permission is missing; the answer comes back asynchronously in
     * onRequestPermissionsResult, which only logs it, so the activity continues either way.
     */
    private void checkAndRequestPermissions() {
        int permissionExternalStorageStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionExternalStorageStatus != PackageManager.PERMISSION_GRANTED) {
            Log.i("ArubaVia", "access to external storage is not granted, asking user to provide the access");
            // requesting permission
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Caches the toolbar views through their setters; setNavigationToolbar also installs the
     * toolbar as the support action bar.
     */
    private void initializeActivity() {
        Log.i("ArubaVia", "Initializing activity");

        setLeftNavItem((CustomIconButton)findViewById(R.id.navigation_left_item));
        setRightNavItem((CustomIconButton)findViewById(R.id.navigation_right_item));
        setScreenTitleView((TextView)findViewById(R.id.navigation_screen_title));
        setNavigationToolbar((Toolbar)findViewById(R.id.main_toolbar));

        // The banner stays hidden until showMessage makes it visible.
        mMessageView = (MessageView)findViewById(R.id.messageView);
        mMessageView.setVisibility(View.INVISIBLE);

        mMasterListView = (ListView)findViewById(R.id.masterListView);

        Log.i("ArubaVia", "Setting callback for fragment backstack change");
        // Every back stack change, including pops from the Back key and tab switches, re-derives
        // the current fragment so the toolbar follows what is actually on screen.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                performActivityStateValidation();
            }
        });
    }

    /**
     * Recomputes mCurrentFragment from the fragment manager after a back stack change and, only if
     * it differs, posts a UI refresh; each early return leaves the current fragment unchanged.
     */
    private void performActivityStateValidation() {
        Log.e("ArubaVia", "Performing activity state validation");

        Fragment newTopFragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getFragments().isEmpty()) {
            Log.e("ArubaVia", "No fragment in fragment manager");
            return;
        } else {
            // With an empty back stack the visible fragment is one that was added by replace, so
            // it is searched for among all fragments instead.
            boolean backStackEmpty = (fragmentManager.getBackStackEntryCount() == 0);

            if (backStackEmpty) {
                // Take the first fragment that is not null and added
                Log.d("ArubaVia", "Backstack is empty taking top fragment from fragments. Total fragment count " + fragmentManager.getFragments().size());

                // Picks the first non-null, added fragment in the manager's list order; if none
                // qualifies, newTopFragment stays null and the null check below stops the method.
                ListIterator li = fragmentManager.getFragments().listIterator();
                while( li.hasNext()) {
                    Fragment tmpFragment = (Fragment)li.next();
                    if ((tmpFragment != null) && (tmpFragment.isAdded())) {
                        newTopFragment = tmpFragment;
                        break;
                    }
                }

            } else {
                // Backstack entry names hold the fragment id
                Log.d("ArubaVia", "Taking top fragment from backstack. Total backstack fragment count " + fragmentManager.getBackStackEntryCount());
                // The entry name must be a decimal fragment id, as written by addToBackStack in
                // performFragmentTransition; a non-numeric name would make parseInt throw here.
                FragmentManager.BackStackEntry topFragmentEntry = fragmentManager.getBackStackEntryAt(0);
                newTopFragment = fragmentManager.findFragmentById(Integer.parseInt(topFragmentEntry.getName()));
            }

            if (newTopFragment == null) {
                // Did not receive any valid fragment from stack or fragments
                Log.e("ArubaVia", "Can't perform activity state validation. Null fragment retrieved");
                return;
            }

            // Only interaction-capable fragments can become current, since the toolbar relies on
            // their title and navigation item info.
            if (!(newTopFragment instanceof IFragmentInteraction)) {
                // Must be associated with a protocol implementing IFragmentInteraction interface
                Log.e("ArubaVia", "Can't perform activity state validation. Retrieved fragment " + newTopFragment.getId() + "(id) doesn't implement IFragmentInteraction");
                return;
            }

            // Comparison is by reference, so the same fragment instance reappearing does not cause
            // a redundant refresh.
            if (getCurrentFragment() != newTopFragment) {
                Log.d("ArubaVia", "Updating current fragment from " + ((getCurrentFragment() != null) ? getCurrentFragment().toString() : "NoFragment") + " to " + newTopFragment.toString());
                // Make the acquired fragment the current fragment.

                setCurrentFragment((BaseFragment)newTopFragment);
                // Posted rather than called directly so the refresh runs after the back stack
                // change has completed.
                postUIUpdate();

            } else {
                Log.e("ArubaVia", "Ignoring backstack change. Current and new fragments are same");
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.i("ArubaVia", "onAttachFragment - " + fragment.toString());

        super.onAttachFragment(fragment);
    }

    /**
     * Refreshes after resume so the toolbar and tab list reflect any state that changed while the
     * activity was in the background.
     */
    @Override
    public void onResume() {
        Log.i("ArubaVia", "Activity resumed. Current fragment " + (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment"));
        super.onResume();
        updateUI();
    }

    /**
     * Detaches the navigator after the superclass teardown so the application manager stops
     * sending navigation calls to this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Log.i("ArubaVia", "Main activity destroyed");
        super.onDestroy();
        ApplicationManager.getInstance().onDetachNavigator();
    }

    //endregion

    //region onBackPressed

    @Override
    public void onBackPressed() {
        // An open dialog takes priority: its callback receives Cancel before the dialog is closed,
        // and no fragment navigation happens on that press.
        if (mDialogView != null && mDialogView.isDialogShowing()) {
            mDialogView.getCallback().onResult(DialogResult.Cancel, null);
            mDialogView.closeDialog();
        } else {
            // The fragment is notified first but cannot veto the navigation below; it always
            // proceeds.
            if (getCurrentFragment() != null) {
                this.getCurrentFragment().onBackPressed();
            }

            FragmentManager fragmentManager = getSupportFragmentManager();

            // With an empty back stack the activity is not finished; launching the home intent
            // sends the app to the background so the current screen is kept.
            if (!fragmentManager.getFragments().isEmpty()) {
                // Something is there. But if something is in backstack go back normally
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    // Nothing in backstack! We have to instruct Android to move the application to background
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    // CATEGORY_HOME with ACTION_MAIN resolves to the launcher.
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Show the home screen
                    startActivity(startMain);
                } else {
                    // Handle it at Android's discretion
                    super.onBackPressed();
                }
            } else {
                // No fragments at all: move the application to background as well
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                // Same home-screen launch as above, used when the manager holds no fragments at
                // all.
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
            }
        }
    }

    /**
     * Passing true sets the right button, title and tab list to AUTO, so accessibility services
     * can reach them; passing false hides them and their descendants from accessibility. The left
     * button is not touched.
     */
    public void disableNavItemsAccessibility(Boolean disableAccessibility){
        if(disableAccessibility){
            ViewCompat.setImportantForAccessibility(getRightNavItem(), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            ViewCompat.setImportantForAccessibility(mTxtScreenTitle,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            ViewCompat.setImportantForAccessibility(mMasterListView,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            ViewCompat.setImportantForAccessibility(getRightNavItem(),ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ViewCompat.setImportantForAccessibility(mTxtScreenTitle,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ViewCompat.setImportantForAccessibility(mMasterListView,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

    }



    //endregion

    //region Decorate

    private void decorateActivity() {
        // Depends on initializeActivity having stored the toolbar; called before that,
        // getNavigationToolbar returns null.
        getNavigationToolbar().setBackgroundColor(CommonSDKUtils.getColor(R.color.window_background, getBaseContext()));
    }

    //endregion

    //region Fragment lifecycle

    @Override
    public void onReadyFragment(BaseFragment fragmentInteraction) {
        // Called once a fragment is ready; the UI is refreshed only if the fragment is already
        // added, because updateUI bails out on a fragment that is not.
        if (fragmentInteraction == null) {
            Log.e("ArubaVia", "onReadyFragment called with null fragment");
        } else {
            if (!fragmentInteraction.isAdded()) {
                Log.e("ArubaVia", "onReadyFragment called for " + fragmentInteraction.toString() + ", but fragment is not added to activity yet");
                return;
            }

            Log.i("ArubaVia", "onReadyFragment " + fragmentInteraction.toString());
            updateUI();
        }
    }

    @Override
    public void onFragmentCreateView(BaseFragment fragmentInteraction) {
        if (fragmentInteraction == null) {
            Log.e("ArubaVia", "onFragmentCreateView called with null fragment");
        }
        else {
            Log.i("ArubaVia", "onFragmentCreateView " + fragmentInteraction.toString());
        }
    }

    @Override
    public void onDestroyFragment(BaseFragment fragmentInteraction) {
        if (fragmentInteraction == null) {
            Log.e("ArubaVia", "onDestroyFragment called with null fragment");
        } else {
            Log.i("ArubaVia", "onDestroyFragment " + fragmentInteraction.toString());
        }
    }

    @Override
    public void onDetachFragment(BaseFragment fragmentInteraction) {
        if (fragmentInteraction == null) {
            Log.e("ArubaVia", "onDetachFragment called with null fragment");
        } else {
            Log.i("ArubaVia", "onDetachFragment " + fragmentInteraction.toString());
            // A detach may uncover another fragment, so the toolbar and tab list are refreshed.
            updateUI();
        }
    }

    //endregion

    //region Ui update

    @Override
    public void updateUI() {
        // Any exception is caught and logged, so a failure while refreshing never crashes the
        // activity.
        try {
            if (getCurrentFragment() == null) {
                Log.e("ArubaVia", "Can't update ui. Current fragment is null");
                return;
            }

            if (!getCurrentFragment().isAdded()) {
                Log.e("ArubaVia", "Can't update ui. Fragment " + getCurrentFragment().getClass().toString() + " is not added to activity");
                return;
            }

            // Order: toolbar first, then the fragment's own refresh, then the tab list, whose rows
            // depend on application state.
            updateNavigationBar();
            getCurrentFragment().updateFragment();
            updateMasterListView();


        } catch (Exception e) {
            Log.e("ArubaVia", "Failed to update UI. Error - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the adapter and wires it as both data source and click listener;
     * later calls only ask the list to rebind its rows.
     */
    private void updateMasterListView() {
        if (mMasterListViewAdapter == null) {
            mMasterListViewAdapter = new MasterListViewAdapter(MainActivityTablet.this, R.id.mainFrameLayout);
            mMasterListView.setAdapter(mMasterListViewAdapter);
            mMasterListView.setOnItemClickListener(mMasterListViewAdapter);
        } else {
            mMasterListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the current fragment's title and left/right item info into the toolbar; a null title
     * or item info hides that view instead of clearing its content.
     */
    private void updateNavigationBar() {
        BaseFragment currentFragment = getCurrentFragment();

        if (currentFragment == null) {
            Log.e("ArubaVia", "Can't update activity navigation bar. Current fragment is null");
            return;
        }

        if (!currentFragment.isAdded()) {
            Log.e("ArubaVia", "Can't update activity navigation bar. Current fragment " + currentFragment.toString() + " is not attached to activity");
            return;
        }

        getScreenTitleView().setVisibility((currentFragment.getTitle() != null) ? View.VISIBLE : View.INVISIBLE);
        if (currentFragment.getTitle() != null) {
            getScreenTitleView().setVisibility(View.VISIBLE);
            getScreenTitleView().setText(currentFragment.getTitle());
        }

        INavigationItemInteraction leftNavItemInfo = currentFragment.getLeftNavigationItemInfo();
        INavigationItemInteraction rightNavItemInfo = currentFragment.getRightNavigationItemInfo();

        getLeftNavItem().setVisibility((leftNavItemInfo != null) ? View.VISIBLE : View.INVISIBLE);
        getRightNavItem().setVisibility((rightNavItemInfo != null) ? View.VISIBLE : View.INVISIBLE);

        if (leftNavItemInfo != null) {
            // A one-character title is rendered as an icon-font glyph, so "X" of length 1 switches
            // to the icon typeface while "Back" of length 4 keeps the normal one; the content
            // description spells out the glyph for accessibility.
            getLeftNavItem().setFontIconTypeface(leftNavItemInfo.getNavItemTitle().length() == 1);
            getLeftNavItem().setEnabled(leftNavItemInfo.getNavItemEnable());
            String leftNavItemTitle = leftNavItemInfo.getNavItemTitle();
            getLeftNavItem().setText(leftNavItemTitle);
            getLeftNavItem().setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(leftNavItemTitle));
            // The item info object itself is the click listener, so the fragment handles the tap.
            getLeftNavItem().setOnClickListener(leftNavItemInfo);
        }

        // Same handling as the left item, applied to the right button.
        if (rightNavItemInfo != null) {
            getRightNavItem().setFontIconTypeface(rightNavItemInfo.getNavItemTitle().length() == 1);
            getRightNavItem().setEnabled(rightNavItemInfo.getNavItemEnable());
            String rightNavItemTitle = rightNavItemInfo.getNavItemTitle();
            getRightNavItem().setText(rightNavItemTitle);
            getRightNavItem().setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(rightNavItemTitle));
            getRightNavItem().setOnClickListener(rightNavItemInfo);
        }

    }
    /**
     * Sends a focus event to the title view so screen readers move to it.
     */
    @Override
    public void focusScreenTitle() {
        mTxtScreenTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }


    //endregion

    //region Fragment transition preparation

    public void performFragmentTransition(String fragmentName, ObjectMap inputArguments, @Nullable UICallback dismissCallback, boolean addToBackStack, @AnimRes int enterAnimation, @AnimRes int exitAnimation, @AnimRes int popEnterAnimation, @AnimRes int popExitAnimation) {
        // Shared by presentFragment, presentFragmentWithoutAnimation and pushFragment; every
        // failure is logged and swallowed, so callers get no error signal.
        try {
            // Verify validity of thread
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                Log.e("ArubaVia", "UI operations performed on background thread");
                // Thrown only to reach the outer catch, so calls from a background thread log and
                // do nothing.
                throw new Exception("UI operations performed on background thread");
            }

            Log.d("ArubaVia", "Performing fragment navigation from " + ((getCurrentFragment() != null) ? getCurrentFragment().toString() : "NoFragment") + " to " + fragmentName);

            // Try instantiating new fragment
            IFragmentInteraction nextFragmentInteraction;
            BaseFragment nextFragment;
            try {
                Log.d("ArubaVia", "Instantiating " + fragmentName + " object");
                // The factory may reject an unknown name with IllegalArgumentException, which ends
                // the transition quietly; the dismiss callback and arguments are attached before
                // the fragment is added.
                nextFragment = (BaseFragment)UIFactory.getInstance().instantiateFragment(fragmentName);
                nextFragment.setDismissCallback(dismissCallback);
                nextFragment.setInputArguments(inputArguments);
                nextFragmentInteraction = (IFragmentInteraction)nextFragment;
            } catch (IllegalArgumentException e) {
                Log.e("ArubaVia", "Failed to create fragment " + fragmentName + ". Error - " + e.toString());
                return;
            }

            // The check compares the current class's simple name with fragmentName, so it only
            // matches when names equal simple class names; the fragment instantiated above is then
            // discarded.
            if (getCurrentFragment() != null && getCurrentFragment().getClass().getSimpleName().equals(fragmentName)) {
                Log.e("ArubaVia", "Fragment with same class pushed/presented " + fragmentName);
                // Ignore navigation to a fragment of the class already shown
                return;
            }

            boolean startFresh = !addToBackStack;

            FragmentManager fragmentManager = getSupportFragmentManager();

            // Without a back stack entry the new fragment becomes the base screen, so every
            // existing entry is popped synchronously before the replace is built.
            if (startFresh) {
                // Start fresh with new fragment.
                Log.d("ArubaVia", "Removing all fragments from backstack. Backstack count - " + getSupportFragmentManager().getBackStackEntryCount());

                // Pop the whole backstack before adding the new fragment
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // Set before the commit so that onReadyFragment, which runs once the fragment is
            // added, finds it as current; it also notifies the transaction listener for the four
            // listed fragment types.
            setCurrentFragment(nextFragment);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction == null) {
                Log.e("ArubaVia", "Can't perform fragment transaction. Failed to create transaction object");
                return;
            }

            // Zero for all four values means no animation, as presentFragmentWithoutAnimation
            // passes.
            transaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);

            if (addToBackStack) {
                // Added on top of the existing fragment and recorded on the back stack under its
                // id, which performActivityStateValidation parses back into a fragment lookup.
                transaction.add(R.id.fragment_placeholder, (Fragment) nextFragmentInteraction);
                transaction.addToBackStack(Integer.toString(nextFragment.getId()));
            } else {
                // Replace removes whatever is in the placeholder, so after the pop above this
                // fragment is the only one.
                transaction.replace(R.id.fragment_placeholder, (Fragment) nextFragmentInteraction);
                // No backstack!!
            }

            // commit is asynchronous; the returned value is the back stack entry id when
            // addToBackStack was called, otherwise a negative number.
            int commitStatus = transaction.commit();
            Log.d("ArubaVia", "Fragment transaction commit status - " + commitStatus);

        } catch (Exception e) {
            Log.e("ArubaVia", "Exception caught. Failed to perform fragment navigation. Error - " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Pops one back stack entry asynchronously; the resulting back stack change then triggers
     * performActivityStateValidation.
     */
    private void performRemoveTopFragment(@AnimRes int popAnimation) {
        try {
            Log.d("ArubaVia", "UIEvent - Remove top fragment with animation - " + popAnimation);

            // Pop the top backstack entry
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();

        } catch (Exception e) {
            Log.e("ArubaVia", "Exception caught. Failed to remove top fragment. Error - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Defers updateUI to the main looper so it runs after the current callback finishes.
     */
    private void postUIUpdate() {
        Log.d("ArubaVia", "Posting ui update");

        getUIMsgHandler().post(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    //endregion

    //region UI Message

    @Override
    public void updateError(final Message errorMessage) {
        // A null message is ignored.
        if (errorMessage != null) {
            // Only the what code 8 is handled; it builds the details map expected by showMessage
            // and shows an error banner, while any other code is dropped silently.
            switch (errorMessage.what) {
                case 8:
                    StringMap maxConnDetails = new StringMap();
                    maxConnDetails.put("description", getString(R.string.via_max_connection_error_detail_text));
                    maxConnDetails.put("suggestion", "");

                    showMessage(Status.Error, getString(R.string.via_max_connection_error_text), maxConnDetails);
            }
        }
    }

    @Override
    public void showMessage(Status status, String errorMessage, StringMap details) {
        // The same status, message and details are first announced to accessibility services, then
        // shown in the banner view.
        String announceMsg = AccessibilityUtils.buildBannerAnnouncement(status.getText(), errorMessage, details);
        AccessibilityUtils.sendAccessibilityAnnouncement(announceMsg, getApplicationContext());
        mMessageView.showMessage(status, errorMessage, details);
    }

    //endregion

    //region Fragment transaction listener

    public void setFragmentTransactionListener(FragmentTransactionListener fragmentTransactionListener) {
        this.fragmentTransactionListener = fragmentTransactionListener;
    }

    //endregion

    //region Properties

    private BaseFragment getCurrentFragment() { return mCurrentFragment; }
    /**
     * A null fragment is rejected with an exception; inside performFragmentTransition that
     * exception lands in its outer catch.
     */
    private void setCurrentFragment(BaseFragment fragment) {
        if (fragment == null) {
            Log.e("ArubaVia", "UIEvent: Can't set current fragment. Null fragment object provided");
            throw new IllegalArgumentException("Provided fragment is null");
        }


        Log.d("ArubaVia", "UIEvent: Setting current fragment " + fragment.toString());

        mCurrentFragment = fragment;

        // Only these four fragment types notify the transaction listener; other fragments become
        // current silently.
        if (mCurrentFragment instanceof AboutFragment
                || mCurrentFragment instanceof LogsFragment
                || mCurrentFragment instanceof NetworkInfoFragment
                || mCurrentFragment instanceof ProfileInfoFragment) {

            if (fragmentTransactionListener != null) {
                fragmentTransactionListener.onFragmentTransaction();
            }
        }
    }

    private CustomIconButton getLeftNavItem() { return mLeftNavItem; }
    private void setLeftNavItem(CustomIconButton leftNavItem) { mLeftNavItem = leftNavItem; }

    public Toolbar getNavigationToolbar() { return mNavigationToolbar; }
    /**
     * Also installs the toolbar as the support action bar, so this setter must run after
     * setContentView has created the toolbar.
     */
    public void setNavigationToolbar(Toolbar navigationToolbar) {mNavigationToolbar = navigationToolbar; setSupportActionBar(mNavigationToolbar);}

    private CustomIconButton getRightNavItem() { return mRightNavItem; }
    private void setRightNavItem(CustomIconButton rightNavItem) {mRightNavItem = rightNavItem;}

    private TextView getScreenTitleView() { return mTxtScreenTitle; }
    private void setScreenTitleView(TextView screenTitleView) { mTxtScreenTitle = screenTitleView; }

    private Handler getUIMsgHandler() {
        return mUIMsgHandler;
    }

    //endregion

    //region Fragment transitions

    @Override
    public void presentFragment(String fragmentName, ObjectMap inputArguments, UICallback dismissCallback) {
        // Presenting keeps the previous screen on the back stack and slides the new one up.
        performFragmentTransition(fragmentName, inputArguments, dismissCallback, true, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public void presentFragmentWithoutAnimation(String fragmentName, ObjectMap inputArguments, UICallback dismissCallback) {
        // Same as presentFragment with all animations set to zero; used by the tab list.
        performFragmentTransition(fragmentName, inputArguments, dismissCallback, true, 0, 0, 0, 0);
    }

    @Override
    public void pushFragment(String fragmentName, ObjectMap inputArguments) {
        // Pushing passes no dismiss callback and does not use the back stack, so it clears every
        // back stack entry and replaces the base screen.
        performFragmentTransition(fragmentName, inputArguments, null, false, R.anim.slide_push_in, R.anim.slide_push_out, R.anim.slide_push_in, R.anim.slide_push_out);
    }

    @Override
    public void removeTopFragment() {
        // The animation resource is handed on to performRemoveTopFragment.
        performRemoveTopFragment(R.anim.default_fragment_animation);
    }

    @Override
    public void removeTopFragment(@AnimRes int popAnimation) {
        performRemoveTopFragment(popAnimation);
    }

    @Override
    public void removeTopFragment(Animator animationListener) {
    }

    /**
     * popBackStack is asynchronous, so the count re-read in the condition does not drop while
     * looping, and one pop is queued for each entry that existed at the start.
     */
    private void removeAllTopFragments() {
        for(int i=0; i<getSupportFragmentManager().getBackStackEntryCount(); i++){
            removeTopFragment(0);
        }
    }

    //endregion

    //region Navigation handlers


    public void goToHomeScreen(){
        // Position 0 is the Home tab in each of the three tab lists, so this simulates a Home tap
        // through the adapter's click handling.
        if(mMasterListView != null){
            // A fresh row view is built only to satisfy performItemClick's view argument.
            View view = mMasterListView.getAdapter().getView(0,null,null);
            mMasterListView.performItemClick(view, 0, 0);
        }
    }

    /**
     * Drives the side tab list: rows and clicks are mapped through getTabIds, so the
     * ArrayAdapter's own item list is never used.
     */
    private class MasterListViewAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {
        /**
         * Tab ids are fixed keys that do not equal list positions once tabs are hidden; for
         * example, About has id 4 but sits at position 2 in the three-tab list.
         */
        private static final int ID_HOME_TAB = 0;
        private static final int ID_NETWORK_TAB = 1;
        private static final int ID_PROFILES_TAB = 2;
        private static final int ID_LOGS_TAB = 3;
        private static final int ID_ABOUT_TAB = 4;
        private static final int ID_CERTIFICATE_TAB = 5;

        /**
         * Holds the selected tab id, not a list position, and starts on the Home id; with the
         * three-tab list, tapping Logs at position 1 stores 3.
         */
        private int selectedIndex = 0;

        /**
         * The resource id is passed straight to ArrayAdapter, but rows are inflated in getView, so
         * it is never used for layout.
         */
        public MasterListViewAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Rebuilt on every call from current application state, so the visible tabs change as soon
         * as the list is rebound.
         */
        private ArrayList<Integer> getTabIds() {
            Integer[] tabIdsArray;
            ArrayList<Integer> list;
            // Network and Profiles tabs appear only once the application is initiated and a VPN
            // profile exists; the Certificates tab also needs the private certificate store.
            if (UIApplicationStateInfo.isApplicationInitiated() && UIApplicationStateInfo.isVPNProfileAvailable()) {
                if (ApplicationManager.getInstance().isPrivateCertStoreNeeded()) {
                    tabIdsArray = new Integer[]{ID_HOME_TAB, ID_NETWORK_TAB, ID_PROFILES_TAB, ID_LOGS_TAB, ID_CERTIFICATE_TAB, ID_ABOUT_TAB};
                    list = new ArrayList<>(Arrays.asList(tabIdsArray));
                } else {
                    tabIdsArray = new Integer[]{ID_HOME_TAB, ID_NETWORK_TAB, ID_PROFILES_TAB, ID_LOGS_TAB, ID_ABOUT_TAB};
                    list = new ArrayList<>(Arrays.asList(tabIdsArray));
                }
            }
            else {
                // Fallback list before initiation or without a profile: Home, Logs and About at
                // positions 0 to 2.
                tabIdsArray = new Integer[]{ID_HOME_TAB, ID_LOGS_TAB, ID_ABOUT_TAB};
                list = new ArrayList<>(Arrays.asList(tabIdsArray));
            }
            return list;
        }

        /**
         * Reuses a recycled row when one is given, then fills its icon, title and highlight from
         * the tab id at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;

            // New rows cache their three text views in a ViewHolder tag so recycled rows skip the
            // lookups.
            if(rowView == null) {
                rowView = getLayoutInflater().inflate(R.layout.master_list_row_item, parent, false);

                holder = new ViewHolder();
                holder.txtIcon = (TextView) rowView.findViewById(R.id.txtIconView);
                holder.txtTitle = (TextView) rowView.findViewById(R.id.txtTitleView);
                holder.txtHiLight = (TextView) rowView.findViewById(R.id.masterListSelectionView);

                rowView.setTag(holder);
            } else  {
                holder = (ViewHolder)rowView.getTag();
            }
            // Used in content descriptions such as "Tab 4 of 6"; for example, Logs in the six-tab
            // list is at index 3, giving "Logs Tab 4 of 6", and in the three-tab list "Tab 2 of
            // 3".
            int count= getTabIds().size();
            switch(getTabIds().get(position)) {
                case ID_HOME_TAB: {
                    String homeIcon = getString(R.string.FontIconVIAHome);
                    holder.txtIcon.setText(homeIcon);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(homeIcon));

                    holder.txtTitle.setText("Home");
                    holder.txtTitle.setContentDescription(String.format("Home \n Tab %d of %d", getTabIds().indexOf(ID_HOME_TAB) + 1, count));
                    break;
                }

                case ID_NETWORK_TAB: {
                    String infoIcon = getString(R.string.FontIconNetwork);
                    holder.txtIcon.setText(infoIcon);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(infoIcon));

                    holder.txtTitle.setText("Network");
                    holder.txtTitle.setContentDescription(String.format("Network \n Tab %d of %d", getTabIds().indexOf(ID_NETWORK_TAB) + 1, count));
                    break;
                }

                case ID_PROFILES_TAB: {
                    String detailsIcon = getString(R.string.FontIconVPNProfiles);
                    holder.txtIcon.setText(detailsIcon);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(detailsIcon));

                    holder.txtTitle.setText("VPN Profiles");
                    holder.txtTitle.setContentDescription(String.format("VPN Profiles \n Tab %d of %d", getTabIds().indexOf(ID_PROFILES_TAB) + 1, count));
                    break;
                }

                case ID_LOGS_TAB: {
                    String logIcon = getString(R.string.FontIconLogs);
                    holder.txtIcon.setText(logIcon);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(logIcon));

                    holder.txtTitle.setText("Logs");
                    holder.txtTitle.setContentDescription(String.format("Logs \n Tab %d of %d", getTabIds().indexOf(ID_LOGS_TAB) + 1, count));
                    break;
                }

                case ID_CERTIFICATE_TAB: {
                    String logIcon = getString(R.string.FontIconCertificates);
                    holder.txtIcon.setText(logIcon);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(logIcon));

                    holder.txtTitle.setText("Certificates");
                    holder.txtTitle.setContentDescription(String.format("Certificate \n Tab %d of %d", getTabIds().indexOf(ID_CERTIFICATE_TAB) + 1, count));
                    break;
                }

                case ID_ABOUT_TAB: {
                    String aboutIcon = getString(R.string.FontIconAbout);
                    holder.txtIcon.setText(aboutIcon);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(aboutIcon));

                    holder.txtTitle.setText("About");
                    holder.txtTitle.setContentDescription(String.format("About \n Tab %d of %d", getTabIds().indexOf(ID_ABOUT_TAB) + 1, count));
                    break;
                }
                default: {
                }
            }

            // Integer-to-int comparison unboxes, so the row is highlighted when its tab id equals
            // selectedIndex.
            if(getTabIds().get(position) == selectedIndex) {
                holder.txtHiLight.setBackgroundResource(R.color.orange);
            }
            else {
                holder.txtHiLight.setBackgroundResource(R.color.window_background);
            }
            return rowView;
        }

        @Override
        public int getCount() {
            // The row count tracks the current tab list, so it changes from 3 to 5 or 6 once the
            // application state allows it.
            return getTabIds().size();
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the item id.
            return position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignore clicks on the already selected tab
            if ( getTabIds().get(position) == selectedIndex) {
                return;
            }
            else {
                // The new tab is marked and rows are rebound before navigation so the highlight
                // moves immediately.
                selectedIndex = getTabIds().get(position);
                notifyDataSetChanged();

                // Pops are queued ahead of the presentation below, so the previous tab's fragments
                // are removed before the new one is added.
                removeAllTopFragments();

                switch(getTabIds().get(position)) {
                    // Home only announces; clearing the back stack above is what returns to the
                    // base screen.
                    case ID_HOME_TAB: {
                        AccessibilityUtils.sendAccessibilityAnnouncement("Home Tab " + " Selected", getContext());
                        break;
                    }

                    case ID_NETWORK_TAB: {
                        AccessibilityUtils.sendAccessibilityAnnouncement("Network Tab " + " Selected", getContext());
                        presentFragmentWithoutAnimation("NetworkInfoFragment", null, null);
                        break;
                    }

                    case ID_PROFILES_TAB: {
                        AccessibilityUtils.sendAccessibilityAnnouncement("Profile Tab " + " Selected", getContext());
                        presentFragmentWithoutAnimation("ProfileInfoFragment", null, null);
                        break;
                    }

                    case ID_LOGS_TAB: {
                        AccessibilityUtils.sendAccessibilityAnnouncement("Logs Tab " + " Selected", getContext());
                        presentFragmentWithoutAnimation("LogsFragment", null, null);
                        break;
                    }

                    case ID_CERTIFICATE_TAB: {
                        AccessibilityUtils.sendAccessibilityAnnouncement("Certificate Tab " + " Selected", getContext());
                        presentFragmentWithoutAnimation("CertificateFragment", null, null);
                        break;
                    }

                    case ID_ABOUT_TAB: {
                        AccessibilityUtils.sendAccessibilityAnnouncement("About Tab " + " Selected", getContext());
                        presentFragmentWithoutAnimation("AboutFragment", null, null);
                        break;
                    }
                    default: {}
                }
            }
        }

        /**
         * Per-row cache of the icon, title and selection-highlight views, stored as the row's tag.
         */
        private class ViewHolder {
            TextView txtIcon, txtTitle, txtHiLight;
        }
    }
    //endregion

    //region IUINavigator

    @Override
    public void showDialog(DialogType dialogType, String title, StringMap details, UICallback dismissCallback) {
        // Each call replaces the stored dialog, so onBackPressed and closeDialog act only on the
        // most recent one.
        mDialogView = UIFactory.getInstance().instantiateDialog(dialogType);
        FrameLayout outerFrameLayout = (FrameLayout) findViewById(R.id.placeholder_outer_frame_layout);
        // The dialog view is attached to the outer frame before it is shown.
        outerFrameLayout.addView(mDialogView);
        mDialogView.showDialog(dialogType, title, details, dismissCallback);
    }

    @Override
    public void closeDialog() {
        if (mDialogView != null) {
            mDialogView.closeDialog();
        }
    }

    @Override
    public void addConnectionLog(StringMap connectionData) {
        // no need for impl
    }

    @Override
    public boolean needsContinuousRefresh() {
        // Defaults to false when no fragment is current.
        boolean refresh = false;
        if (getCurrentFragment() != null) {
            refresh = getCurrentFragment().needsContinuousRefresh();
        }
        return refresh;
    }

    @Override
    public void prepareVPNService() {
        // prepare returns null when VPN consent was already given; otherwise its intent opens the
        // system consent screen.
        Intent networkConnectionIntent = VpnService.prepare(getApplicationContext());
        if (networkConnectionIntent != null) {
            startActivityForResult(networkConnectionIntent, RequestCodes.VPN_CONNECT);
        } else {
            // Skips the consent screen and goes straight to the result path as if the user had
            // approved.
            onActivityResult(RequestCodes.VPN_CONNECT, RESULT_OK, null);
        }
    }

    @Override
    public void showCertChooserUI(int intData, KeyChainAliasCallback certChooserCallback) {
        ViaDialogs.showIkeCertificateChooserDialog(this, intData, certChooserCallback);
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions are logged and swallowed so a failure while starting the VPN does not crash
        // the activity.
        try {
            switch (requestCode) {
                case RequestCodes.VPN_CONNECT:
                    // Only approval starts the connection; a refusal is logged and nothing else
                    // happens.
                    if (resultCode == RESULT_OK) {
                        ApplicationManager.getInstance().startVPNConnection(true);
                    } else {
                        Log.e("ArubaVia", "User Did not provide permission to start VPN service");
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } catch (Exception e) {
            Log.e("ArubaVia", "failed to handle onActivityResult" + e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // if request is cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The outcome is only logged; no feature is enabled or disabled here.
                    Log.i("ArubaVia", "User has provided permission for external storage access");
                }
                else {
                    Log.e("ArubaVia", "User did not give permission for external storage access");
                }
        }
    }

}
