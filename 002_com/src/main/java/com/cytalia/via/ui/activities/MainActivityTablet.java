/*
 * Hosts the tablet main screen: a master list of tabs on one side and a fragment area that the
 * application manager drives through the navigator interface. Navigation calls go through
 * performFragmentTransition, which either clears the back stack and replaces the fragment or adds
 * one on top and records its id as the back-stack entry name. A back-stack listener reads that
 * entry back to pick the current fragment and posts updateUI. updateUI then refreshes the toolbar
 * title and buttons, the fragment and the master list. Tab clicks in the inner adapter empty the
 * back stack before presenting the chosen tab's fragment without animation.
 */
package com.cytalia.via.ui.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChainAliasCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.AnimRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.ViaDialogs;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.protocols.ui.IFragmentInteraction;
import com.cytalia.via.common.protocols.ui.INavigationItemInteraction;
import com.cytalia.via.common.protocols.ui.IUINavigator;
import com.cytalia.via.common.protocols.ui.UICallback;
import com.cytalia.via.ui.customcontrols.CustomIconButton;
import com.cytalia.via.ui.customcontrols.MessageView;
import com.cytalia.via.ui.dialogs.DialogBaseView;
import com.cytalia.via.ui.factory.UIFactory;
import com.cytalia.via.ui.fragments.AboutFragment;
import com.cytalia.via.ui.fragments.BaseFragment;
import com.cytalia.via.ui.fragments.FragmentTransactionListener;
import com.cytalia.via.ui.fragments.LogsFragment;
import com.cytalia.via.ui.fragments.NetworkInfoFragment;
import com.cytalia.via.ui.fragments.ProfileInfoFragment;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.ui.utils.EdgeToEdgeHelper;
import com.cytalia.via.ui.utils.VpnProfileFileHandler;

import model.ConfigMap;
import model.DialogResult;
import model.DialogType;
import model.ParamMap;
import model.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registered with the application manager in onCreate and removed in onDestroy, so navigator calls
 * only reach a created activity.
 */
public class MainActivityTablet extends AppCompatActivity implements IUINavigator, BaseFragment.IFragmentStateListener {

    /**
     * Request code used both to ask for storage access and to match the answer in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The storage answer is only logged. A denied or cancelled request, including an empty
        // grant array, takes the error branch and nothing else changes.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("VpnClient", "User has provided permission for external storage access");
                } else {
                    Log.e("VpnClient", "User did not give permission for external storage access");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks if storage permission is granted and requests it if not
     */
    private void checkAndRequestPermissions() {
        // Asks only when the permission is missing, so later launches that already hold it show no
        // prompt.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("VpnClient", "access to external storage is not granted, asking user to provide the access");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
    }


    private static final class RequestCodes {
        /**
         * Passed to startActivityForResult by prepareVPNService and checked in onActivityResult to
         * tell the VPN consent result apart from other results.
         */
        public static final int VPN_CONNECT = 0;
    }

    /**
     * Bound to the main looper, so posted runnables always run on the UI thread, whichever thread
     * posts them.
     */
    private final Handler mUIMsgHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Set eagerly by performFragmentTransition before the transaction commits, and later corrected
     * by the back-stack listener. It may name a fragment that is not added yet, which is why
     * readers check isAdded.
     */
    private BaseFragment mCurrentFragment;
    private MessageView mMessageView;
    private DialogBaseView mDialogView;
    private CustomIconButton mLeftNavItem, mRightNavItem;
    private TextView mTxtScreenTitle;
    private ListView mMasterListView;
    private MasterListViewAdapter mMasterListViewAdapter;
    private Toolbar mNavigationToolbar;
    /**
     * Only one listener is held; a later call to the setter replaces the earlier one.
     */
    private FragmentTransactionListener fragmentTransactionListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("VpnClient", "Creating main activity");
        // super.onCreate must run before setContentView and the view lookups that follow.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_tablet);

        // Enable edge-to-edge and configure window insets
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        // Applies insets to the toolbar, the main frame and the message banner so they are not
        // drawn under the system bars.
        EdgeToEdgeHelper.handleWindowInsets(this,
                R.id.main_toolbar,
                R.id.mainFrameLayout,
                R.id.messageView);

        // Order matters: initializeActivity binds the toolbar and other views that
        // decorateActivity and the navigator callbacks rely on, so both must come after it.
        initializeActivity();
        decorateActivity();
        // From here on the application manager can call back into this activity, for example to
        // present the first fragment.
        ApplicationManager.getInstance().onAttachNavigator(this, getApplicationContext());
        final int currentApiVersion = Build.VERSION.SDK_INT;
        checkAndRequestPermissions();
        Intent intent = getIntent();
        // A profile file passed in the launch intent is only loaded on API 26 and above. A read
        // failure is printed and the activity starts without it.
        if (intent != null && currentApiVersion >= Build.VERSION_CODES.O) {
            try {
                VpnProfileFileHandler.loadFileFromIntent(this, intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        Log.i("VpnClient", "Activity resumed. Current fragment " + (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment"));
        super.onResume();

        // Refreshes the toolbar, fragment and master list in case state changed while the activity
        // was paused.
        updateUI();
    }

    @Override
    protected void onDestroy() {
        Log.i("VpnClient", "Main activity destroyed");
        super.onDestroy();
        // Detaches after super.onDestroy so the application manager stops sending navigation calls
        // to a destroyed activity.
        ApplicationManager.getInstance().onDetachNavigator();
    }

    private void decorateActivity() {
        final Toolbar toolbar = getNavigationToolbar();
        // The color is read from resources through the base context and applied to the toolbar
        // bound in initializeActivity.
        final int color = CommonSDKUtils.getColor(R.color.window_background, getBaseContext());
        toolbar.setBackgroundColor(color);
    }

    private void initializeActivity() {
        Log.i("VpnClient", "Initializing activity");
        setLeftNavItem((CustomIconButton) findViewById(R.id.navigation_left_item));
        setRightNavItem((CustomIconButton) findViewById(R.id.navigation_right_item));
        setScreenTitleView((TextView) findViewById(R.id.navigation_screen_title));
        setNavigationToolbar((Toolbar) findViewById(R.id.main_toolbar));
        mMessageView = (MessageView) findViewById(R.id.messageView);
        // The banner starts hidden; showMessage is what makes it appear.
        mMessageView.setVisibility(View.INVISIBLE);
        mMasterListView = (ListView) findViewById(R.id.masterListView);
        Log.i("VpnClient", "Setting callback for fragment backstack change");
        // Every back-stack change, whether from push, pop or clearing, re-derives the current
        // fragment in performActivityStateValidation.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                performActivityStateValidation();
            }
        });
    }

    private void performActivityStateValidation() {
        Log.e("VpnClient", "Performing activity state validation");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs before any fragment exists only during early changes; with nothing added there is
        // nothing to validate.
        if (fragmentManager.getFragments().isEmpty()) {
            Log.e("VpnClient", "No fragment in fragment manager");
            return;
        }

        boolean isBackStackEmpty = (fragmentManager.getBackStackEntryCount() == 0);
        Fragment currentFragment = null;

        // if backstack is empty, take the first fragment that is still added
        if (isBackStackEmpty) {
            Log.d("VpnClient", "Backstack is empty taking top fragment from fragments. Total fragment count " + fragmentManager.getFragments().size() );
            // The first fragment that is still added wins; null slots and removed fragments are
            // skipped.
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null && fragment.isAdded()) {
                    currentFragment = fragment;
                    break;
                }
            }
        } else {
            Log.d("VpnClient", "Taking top fragment from backstack. Total backstack fragment count " + fragmentManager.getBackStackEntryCount() );
            // Reads the entry at index 0. Its name is the string form of a fragment id set by
            // performFragmentTransition, so parseInt relies on entries being added only there.
            FragmentManager.BackStackEntry topBackStackEntry = fragmentManager.getBackStackEntryAt(0);
            currentFragment = fragmentManager.findFragmentById(Integer.parseInt(topBackStackEntry.getName()));
        }

        if (currentFragment == null) {
            Log.e("VpnClient", "Can't perform activity state validation. Null fragment retrieved");
            return;
        }
        // The current fragment must implement IFragmentInteraction, since it is later cast to
        // BaseFragment and asked for its title and navigation items.
        if (!(currentFragment instanceof IFragmentInteraction)) {
            Log.e("VpnClient", "Can't perform activity state validation. Retrieved fragment " + currentFragment.getId() + "(id) doesn't implement IFragmentInteraction");
            return;
        }
        // A reference comparison: if performFragmentTransition already set this same instance, no
        // extra UI update is posted.
        if (getCurrentFragment() != currentFragment) {
            Log.d("VpnClient", "Updating current fragment from " + (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment") + " to "
                    + currentFragment.toString());
            setCurrentFragment((BaseFragment) currentFragment);
            // The update is posted, not run directly, so it runs after this back-stack callback
            // returns.
            postUIUpdate();
        } else {
            Log.e("VpnClient", "Ignoring backstack change. Current and new fragments are same");
        }
    }

    private void performRemoveTopFragment(@AnimRes int tabletExitAnimation) {
        try {
            Log.d("VpnClient", "UIEvent - Remove top fragment with animation - " + tabletExitAnimation);

            // popBackStack only queues the pop; the back-stack listener then picks the new current
            // fragment. The animation argument is logged here and not passed to the fragment
            // manager.
            getSupportFragmentManager().popBackStack();
        } catch (Exception ex) {
            Log.e("VpnClient", "Exception caught. Failed to remove top fragment. Error - " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * Notified by setCurrentFragment whenever an about, logs, network info or profile info
     * fragment becomes current.
     */
    public void setFragmentTransactionListener (FragmentTransactionListener listener) {
        this.fragmentTransactionListener = listener;
    }

    private void postUIUpdate() {
        Log.d("VpnClient", "Posting ui update");
        getUIMsgHandler().post(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    private void removeAllTopFragments() {
        // popBackStack is asynchronous, so the count read each time does not drop during the loop
        // and one pop is queued per entry. For example, two entries queue two pops.
        for (int counter = 0; counter < getSupportFragmentManager().getBackStackEntryCount(); counter++) {
            removeTopFragment(0);
        }
    }

    private void setCurrentFragment(BaseFragment fragment) {
        // A null fragment is rejected with IllegalArgumentException rather than stored, so
        // mCurrentFragment is never reset to null once set.
        if (fragment == null) {
            Log.e("VpnClient", "UIEvent: Can't set current fragment. Null fragment object provided");
            throw new IllegalArgumentException("Provided fragment is null");
        }
        Log.d("VpnClient", "UIEvent: Setting current fragment " + fragment.toString());
        mCurrentFragment = fragment;
        // Only these four fragment classes trigger the listener; other fragments become current
        // silently.
        if (fragment instanceof AboutFragment || fragment instanceof LogsFragment || fragment instanceof NetworkInfoFragment || fragment instanceof ProfileInfoFragment) {
            if (fragmentTransactionListener != null) {
                fragmentTransactionListener.onFragmentTransaction();
            }
        }
    }

    private BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    private CustomIconButton getLeftNavItem() {
        return mLeftNavItem;
    }

    private void setLeftNavItem(CustomIconButton button) {
        mLeftNavItem = button;
    }

    private CustomIconButton getRightNavItem() {
        return mRightNavItem;
    }

    private TextView getScreenTitleView() {
        return mTxtScreenTitle;
    }

    private void setRightNavItem(CustomIconButton item) {
        mRightNavItem = item;
    }

    private void setScreenTitleView(TextView view) {
        mTxtScreenTitle = view;
    }

    private Handler getUIMsgHandler() {
        return mUIMsgHandler;
    }

    private void updateMasterListView() {
        // The adapter is created on the first updateUI that gets past its checks, so the master
        // list stays empty until a current fragment is added. Later calls just re-run getTabIds
        // through notifyDataSetChanged.
        if (mMasterListViewAdapter == null) {
            mMasterListViewAdapter = new MasterListViewAdapter(this, R.id.mainFrameLayout);
            mMasterListView.setAdapter(mMasterListViewAdapter);
            mMasterListView.setOnItemClickListener(mMasterListViewAdapter);
        } else {
            mMasterListViewAdapter.notifyDataSetChanged();
        }

    }

    private void updateNavigationBar() {
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            Log.e("VpnClient", "Can't update activity navigation bar. Current fragment is null");
            return;
        }
        // A fragment set by performFragmentTransition is not added until its transaction runs, so
        // its title and items are not read before then.
        if (!currentFragment.isAdded()) {
            Log.e("VpnClient", "Can't update activity navigation bar. Current fragment " + currentFragment.toString() + " is not attached to activity");
            return;
        }
        // A fragment with a null title hides the title view instead of keeping the previous
        // screen's title.
        getScreenTitleView().setVisibility((currentFragment.getTitle() != null ? View.VISIBLE : View.INVISIBLE));
        if (currentFragment.getTitle() != null) {
            getScreenTitleView().setVisibility(View.VISIBLE);
            getScreenTitleView().setText(currentFragment.getTitle());
        }

        // A null item hides that toolbar button; a non-null one sets its text, state, description
        // and click handler.
        INavigationItemInteraction leftNavItemInfo = currentFragment.getLeftNavigationItemInfo();
        INavigationItemInteraction rightNavItemInfo = currentFragment.getRightNavigationItemInfo();
        getLeftNavItem().setVisibility(leftNavItemInfo != null ? View.VISIBLE : View.INVISIBLE);
        getRightNavItem().setVisibility(rightNavItemInfo != null ? View.VISIBLE : View.INVISIBLE);

        if (leftNavItemInfo != null) {
            // A single-character title is treated as a font icon glyph and gets the icon typeface.
            // A longer title is shown as plain text. The title must not be null, or the length
            // call throws and updateUI's catch skips the rest of the update.
            getLeftNavItem().setFontIconTypeface(leftNavItemInfo.getNavItemTitle().length() == 1);
            getLeftNavItem().setEnabled(leftNavItemInfo.getNavItemEnable());
            String title = leftNavItemInfo.getNavItemTitle();
            getLeftNavItem().setText(title);
            getLeftNavItem().setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(title));
            // The navigation item object itself is the click handler, so each updateNavigationBar
            // call rebinds clicks to the current fragment's items.
            getLeftNavItem().setOnClickListener(leftNavItemInfo);
        }

        if (rightNavItemInfo != null) {
            getRightNavItem().setFontIconTypeface(rightNavItemInfo.getNavItemTitle().length() == 1);
            getRightNavItem().setEnabled(rightNavItemInfo.getNavItemEnable());
            String title = rightNavItemInfo.getNavItemTitle();
            getRightNavItem().setText(title);
            getRightNavItem().setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(title));
            getRightNavItem().setOnClickListener(rightNavItemInfo);
        }
    }

    /**
     * pushFragment true adds the fragment on top and records a back-stack entry. False first pops
     * every entry and then replaces the placeholder's content. The four animation ids map to the
     * transaction's enter, exit, pop-enter and pop-exit animations.
     */
    public void performFragmentTransition(String fragmentClassName,
                                           ConfigMap paramMap,
                                           UICallback callback,
                                           boolean pushFragment,
                                           @AnimRes int enterAnimation,
                                           @AnimRes int exitAnimation,
                                           @AnimRes int popEnterAnimation,
                                           @AnimRes int popExitAnimation) {
        try {
            // A call from a background thread throws here, and the outer catch only logs it, so
            // the call does nothing.
            if (android.os.Looper.getMainLooper().getThread() != Thread.currentThread()) {
                Log.e("VpnClient", "UI operations performed on background thread");
                throw new Exception("UI operations performed on background thread");
            }
            Log.d("VpnClient", "Performing fragment navigation from " + (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment") + " to " + fragmentClassName);

            IFragmentInteraction newFragment = null;
            BaseFragment fragment;
            try {
                Log.d("VpnClient", "Instantiating " + fragmentClassName + " object");
                // The fragment is built by class name through the factory. An unknown name yields
                // IllegalArgumentException, and the method returns with no change.
                newFragment = UIFactory.getInstance().instantiateFragment(fragmentClassName);
                fragment = (BaseFragment) newFragment;
                fragment.setDismissCallback(callback);
                fragment.setInputArguments(paramMap);
            } catch (IllegalArgumentException ex) {
                Log.e("VpnClient", "Failed to create fragment " + fragmentClassName + ". Error - " + ex.toString());
                return;
            }
            // The new instance is dropped when the current fragment has the same simple class
            // name, so pressing the same screen twice adds no duplicate. The check compares
            // against the plain class name passed in.
            if (getCurrentFragment() != null && (getCurrentFragment().getClass().getSimpleName().equals(fragmentClassName))) {
                Log.e("VpnClient", "Fragment with same class pushed/presented " + fragmentClassName);
                return;
            }

            final FragmentManager supportFragmentManager = getSupportFragmentManager();
            // Clear the backstack unless the new fragment is added on top of it
            if (!pushFragment) {
                Log.d("VpnClient", "Removing all fragments from backstack. Backstack count - " + (getSupportFragmentManager().getBackStackEntryCount()));

                // With a null name and POP_BACK_STACK_INCLUSIVE, every entry is popped at once,
                // before the replace below.
                supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Set before commit so that getCurrentFragment and later navigation calls already see
            // the new fragment while the transaction is still pending.
            setCurrentFragment((BaseFragment) newFragment);
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            if (transaction == null) {
                Log.e("VpnClient", "Can't perform fragment transaction. Failed to create transaction object");
                return;
            }
            transaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
            if (pushFragment)  {
                // adds fragment to fragment container and records it in the backstack
                transaction.add(R.id.fragment_placeholder, fragment);
                // The entry name is the fragment's id as a string; performActivityStateValidation
                // parses it back with Integer.parseInt.
                transaction.addToBackStack(Integer.toString(fragment.getId()));
            } else {
                // Replace records no back-stack entry, so after this the back stack is empty and
                // onBackPressed sends the user to the home screen.
                transaction.replace(R.id.fragment_placeholder, fragment);
            }
            // commit queues the transaction and returns an identifier that is only logged; the
            // fragment is added later on the main thread.
            Log.d("VpnClient", "Fragment transaction commit status - " + transaction.commit());
        } catch (Exception ex) {
            Log.e("VpnClient", "Exception caught. Failed to perform fragment navigation. Error - " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void updateUI() {
        try {
            // Nothing is drawn until a current fragment exists and is added, so calls made between
            // commit and attachment return early.
            if (getCurrentFragment() == null) {
                Log.e("VpnClient", "Can't update ui. Current fragment is null");
                return;
            }
            if (!getCurrentFragment().isAdded()) {
                Log.e("VpnClient", "Can't update ui. Fragment " + getCurrentFragment().getClass().toString() + " is not added to activity");
                return;
            }
            // The toolbar is refreshed first, then the fragment, then the master list; a failure
            // in any step is logged and stops the steps after it.
            updateNavigationBar();
            getCurrentFragment().updateFragment();
            updateMasterListView();
        } catch (Exception ex) {
            Log.e("VpnClient", "Failed to update UI. Error - " + ex.getMessage());
            ex.printStackTrace();
        }

    }

    @Override
    public void onFragmentCreateView(BaseFragment fragment) {
        if (fragment == null) {
            Log.e("VpnClient", "onFragmentCreateView called with null fragment");
            return;
        }
        Log.i("VpnClient", "onFragmentCreateView " + fragment.toString());
    }

    @Override
    public void onBackPressed() {
        // close dialog first on backpress
        if (mDialogView != null && mDialogView.isDialogShowing()) {
            // The dialog's callback is told Cancel before the dialog closes, so back acts like
            // cancelling the dialog; nothing else on the back press happens.
            if(mDialogView.getCallback() != null)
                mDialogView.getCallback().onResult(DialogResult.Cancel, null);
            mDialogView.closeDialog();
            return;
        }

        // navigate back
        BaseFragment fragment = getCurrentFragment();
        // The fragment's own back handler runs first, even when the checks below then leave the
        // app instead of popping.
        if(fragment != null){
            fragment.onBackPressed();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With no fragments or an empty back stack the app launches the home intent instead of
        // finishing, so the activity and its state stay alive in the background.
        if (fragmentManager.getFragments().isEmpty() || fragmentManager.getBackStackEntryCount() == 0) {
            // Go to the home screen
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            return;
        }
        // One entry means the pop will reveal the base fragment, which only the Home tab shows, so
        // the highlight moves there.
        if (fragmentManager.getBackStackEntryCount() == 1 && mMasterListViewAdapter != null) {
            // Popping the last entry returns to Home, so the Home tab becomes the selected one.
            mMasterListViewAdapter.selectedIndex = MasterListViewAdapter.ID_HOME_TAB;
            mMasterListViewAdapter.notifyDataSetChanged();
        }
        // The default handling pops the top back-stack entry, and the back-stack listener then
        // updates the current fragment.
        super.onBackPressed();
    }

    @Override
    public void onReadyFragment(BaseFragment fragment) {
        if (fragment == null) {
            Log.e("VpnClient", "onReadyFragment called with null fragment");
            return;
        }
        // A fragment that reports ready before it is attached is ignored; updateUI runs once it is
        // added.
        if(!fragment.isAdded()){
            Log.e("VpnClient", "onReadyFragment called for " + fragment.toString() + ", but fragment is not added to activity yet");
            return;
        }
        Log.i("VpnClient", "onReadyFragment " + fragment.toString());
        updateUI();
    }

    @Override
    public void onDestroyFragment(BaseFragment fragment) {
        if (fragment == null) {
            Log.e("VpnClient", "onDestroyFragment called with null fragment");
            return;
        }
        Log.i("VpnClient", "onDestroyFragment " + fragment.toString());
    }

    @Override
    public void onDetachFragment(BaseFragment fragment) {
        if (fragment == null) {
            Log.e("VpnClient", "onDetachFragment called with null fragment");
            return;
        }
        Log.i("VpnClient", "onDetachFragment " + fragment.toString());
        // The current fragment may be the detached one, in which case updateUI returns at its
        // isAdded check.
        updateUI();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.i("VpnClient", "onAttachFragment - " + fragment.toString());
        super.onAttachFragment(fragment);
    }

    /* IUINavigator Implementation */

    @Override
    public void presentFragment(String fragmentClassName, ConfigMap paramMap, UICallback callback) {
        // Present means adding on top with slide-up and slide-down, keeping the fragment below on
        // the back stack.
        performFragmentTransition(fragmentClassName, paramMap, callback, true, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public void presentFragmentWithoutAnimation(String fragmentClassName, ConfigMap paramMap, UICallback callback) {
        // Same as presentFragment with every animation id set to zero; the master list uses this
        // for its tabs.
        performFragmentTransition(fragmentClassName, paramMap, callback, true, 0, 0, 0, 0);
    }

    @Override
    public void pushFragment(String fragmentClassName, ConfigMap paramMap) {
        // Push here clears the back stack and replaces the content, with no dismiss callback.
        performFragmentTransition(fragmentClassName, paramMap, null, false, R.anim.slide_push_in, R.anim.slide_push_out, R.anim.slide_push_in, R.anim.slide_push_out);
    }

    @Override
    public void removeTopFragment() {
        performRemoveTopFragment(R.anim.default_fragment_animation);
    }

    @Override
    public void removeTopFragment(@AnimRes int tabletExitAnimation) {
        performRemoveTopFragment(tabletExitAnimation);
    }

    @Override
    public void focusScreenTitle() {
        // Sends a focus event on the title view so screen readers move to and read the screen
        // title.
        getScreenTitleView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public void removeTopFragment(Animator above) {
    }

    @Override
    public boolean needsContinuousRefresh() {
        // Delegates to the current fragment and answers false when none is set yet.
        if (getCurrentFragment() != null)
            return getCurrentFragment().needsContinuousRefresh();
        return false;
    }

    @Override
    public void prepareVPNService() {

        // VpnService.prepare returns a consent intent when the user has not yet approved this app
        // as VPN, and null when consent already exists.
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            startActivityForResult(intent, RequestCodes.VPN_CONNECT);
        } else {
            // With consent already given, the result handler is called directly with RESULT_OK, so
            // both paths start the connection the same way.
            onActivityResult(RequestCodes.VPN_CONNECT, Activity.RESULT_OK, null);
        }

    }

    @Override
    public void addConnectionLog(ParamMap log) {

    }

    @Override
    public void updateError(Message message){
        // Only the maximum-connection code shown in the main activity produces a banner; other
        // messages and null are ignored.
        if(message != null && message.what == MainActivity.MAX_CONNECTION) {
            ParamMap paramMap = new ParamMap();
            paramMap.put("description", getString(R.string.via_max_connection_error_detail_text));
            // The suggestion is set to an empty string, so the banner gets a description and no
            // suggestion text.
            paramMap.put("suggestion", "");
            showMessage(Status.Error, getString(R.string.via_max_connection_error_text), paramMap);
        }
    }

    @Override
    public void showMessage(Status status, String message, ParamMap params) {
        // The same status, message and parameters are announced to accessibility services before
        // the banner is shown, so screen reader users hear it too.
        AccessibilityUtils.sendAccessibilityAnnouncement(AccessibilityUtils.buildBannerAnnouncement(status.getLabel(), message, params), getApplicationContext());
        mMessageView.showMessage(status, message, params);
    }

    /**
     * True restores automatic accessibility for the right navigation item, the title and the
     * master list. False hides them and their children from accessibility services. The left
     * navigation item is not changed.
     */
    public void disableNavItemsAccessibility(Boolean enabled) {
        if (enabled) {
            ViewCompat.setImportantForAccessibility(getRightNavItem(), View.IMPORTANT_FOR_ACCESSIBILITY_AUTO );
            ViewCompat.setImportantForAccessibility( mTxtScreenTitle,View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            ViewCompat.setImportantForAccessibility(mMasterListView,View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            ViewCompat.setImportantForAccessibility( getRightNavItem(),View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ViewCompat.setImportantForAccessibility(mTxtScreenTitle,View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ViewCompat.setImportantForAccessibility(mMasterListView,View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public void goToHomeScreen() {

        if (mMasterListView != null) {
            // Simulates a click on row 0, which is always the Home tab in every tab set. The
            // adapter then clears the back stack. A fresh row view is built only to satisfy the
            // click call.
            mMasterListView.performItemClick(mMasterListView.getAdapter().getView(0, null, null), 0, 0);
        }
    }

    @Override
    public void showCertChooserUI(int certSelectionStep, KeyChainAliasCallback callback) {
        // Only forwards to the shared dialog helper; the chosen alias comes back through the
        // callback.
        ViaDialogs.showIkeCertificateChooserDialog(this, certSelectionStep, callback);
    }

    @Override
    public void showDialog(DialogType dialogType, String title, ParamMap errorUserInput, UICallback result) {
        // The newest dialog view takes the place of the one before.
        DialogBaseView previous = mDialogView;
        // Any earlier dialog view is taken out of the outer frame before the new one is added, so
        // only one dialog view is attached at a time.
        mDialogView = UIFactory.getInstance().instantiateDialog(dialogType);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.placeholder_outer_frame_layout);
        frameLayout.removeView(previous);
        frameLayout.addView(mDialogView);
        // The result callback passed here is what onBackPressed later calls with Cancel.
        mDialogView.showDialog(dialogType, title, errorUserInput, result);
    }
    @Override
    public void closeDialog() {
        // With no dialog ever shown, this is a no-op.
        if (mDialogView != null)
            mDialogView.closeDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only the VPN consent code is handled here; any other code goes to the default
            // handling. Exceptions from starting the connection are logged and dropped.
            if (requestCode == RequestCodes.VPN_CONNECT) {
                if (resultCode == Activity.RESULT_OK) {
                    // A declined consent only logs, so the VPN is not started and the user is not
                    // told here.
                    ApplicationManager.getInstance().startVPNConnection(true);
                } else {
                    Log.e("VpnClient", "User Did not provide permission to start VPN service");
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }catch (Exception e){
            Log.e("VpnClient","failed to handle onActivityResult"+e.toString());
        }
    }



    public Toolbar getNavigationToolbar() {
        // Null until initializeActivity has called setNavigationToolbar.
        return mNavigationToolbar;
    }

    public void setNavigationToolbar(Toolbar toolbar) {
        mNavigationToolbar = toolbar;
        // The toolbar also becomes the support action bar, so this must run before anything uses
        // getSupportActionBar.
        setSupportActionBar(mNavigationToolbar);
    }


    /**
     * Maps list positions to tab ids through getTabIds. A position is an index into the current
     * tab set, while selectedIndex holds a tab id, not a position. Rows are built in getView and
     * clicks are handled in onItemClick.
     */
    private class MasterListViewAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {

        /**
         * These ids are fixed tab identifiers, not row positions; for example the Logs tab keeps
         * id 3 even when it shows as the second row.
         */
        private static final int ID_HOME_TAB = 0;
        private static final int ID_NETWORK_TAB = 1;
        private static final int ID_PROFILES_TAB = 2;
        private static final int ID_LOGS_TAB = 3;
        private static final int ID_ABOUT_TAB = 4;
        private static final int ID_CERTIFICATE_TAB = 5;

        /**
         * Starts on Home, matching the base fragment shown when the back stack is empty.
         */
        private int selectedIndex = ID_HOME_TAB;

        public MasterListViewAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            // The row count follows the current application state rather than the adapter's
            // backing list, so notifyDataSetChanged can grow or shrink the list.
            return getTabIds().size();
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is just its position.
            return position;
        }



        private ArrayList<Integer> getTabIds() {
            // Only the Home, Logs and About tabs show until the app is initiated and a VPN profile
            // exists. After that, Network and Profiles are added, and Certificates only when the
            // private certificate store is needed.
            if (UIApplicationStateInfo.isApplicationInitiated() && UIApplicationStateInfo.isVPNProfileAvailable()) {
                if (ApplicationManager.getInstance().isPrivateCertStoreNeeded()) {
                    return new ArrayList<Integer>(Arrays.asList(
                            ID_HOME_TAB,
                            ID_NETWORK_TAB,
                            ID_PROFILES_TAB,
                            ID_LOGS_TAB,
                            ID_CERTIFICATE_TAB,
                            ID_ABOUT_TAB
                    ));
                } else {
                    return new ArrayList<Integer>(Arrays.asList(
                            ID_HOME_TAB,
                            ID_NETWORK_TAB,
                            ID_PROFILES_TAB,
                            ID_LOGS_TAB,
                            ID_ABOUT_TAB
                    ));
                }
            } else {
                return new ArrayList<Integer>(Arrays.asList(
                        ID_HOME_TAB,
                        ID_LOGS_TAB,
                        ID_ABOUT_TAB
                ));
            }

        }

        @Override
        public View getView(int MasterListindex, View view, ViewGroup parent) {
            ViewHolder holder;

            // Standard view-holder reuse: a new row is inflated and its three text views cached in
            // the tag, while a recycled row reuses the cached views.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.master_list_row_item, parent, false);

                holder = new ViewHolder();
                holder.txtIcon = (TextView) view.findViewById(R.id.txtIconView);
                holder.txtTitle = (TextView) view.findViewById(R.id.txtTitleView);
                holder.txtHiLight = (TextView) view.findViewById(R.id.masterListSelectionView);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }


            String tabTitle;
            // count and indexOf give the spoken position. For example, with the three-tab set the
            // Logs row reads as Logs, a line break, then Tab 2 of 3, since %n inserts the platform
            // line separator.
            int count = getTabIds().size();
            switch (getTabIds().get(MasterListindex)) {
                case ID_HOME_TAB:
                    String fontID = getString(R.string.FontIconVIAHome);
                    holder.txtIcon.setText(fontID);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(fontID));
                    tabTitle = "Home";
                    holder.txtTitle.setText(tabTitle);
                    holder.txtTitle.setContentDescription(String.format("%s %n Tab %d of %d",tabTitle
                            ,getTabIds().indexOf(ID_HOME_TAB) + 1,count));
                    break;
                case ID_NETWORK_TAB:
                    fontID = getString(R.string.FontIconNetwork);
                    holder.txtIcon.setText(fontID);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(fontID));
                    tabTitle = "Network";
                    holder.txtTitle.setText(tabTitle);
                    holder.txtTitle.setContentDescription(String.format("%s %n Tab %d of %d",tabTitle
                            ,getTabIds().indexOf(ID_NETWORK_TAB) + 1,count));
                    break;

                case ID_PROFILES_TAB:
                    fontID = getString(R.string.FontIconVPNProfiles);
                    holder.txtIcon.setText(fontID);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(fontID));
                    tabTitle = "VPN Profiles";
                    holder.txtTitle.setText(tabTitle);
                    holder.txtTitle.setContentDescription(String.format("%s %n Tab %d of %d",tabTitle
                            ,getTabIds().indexOf(ID_PROFILES_TAB) + 1,count));
                    break;

                case ID_LOGS_TAB:
                    fontID = getString(R.string.FontIconLogs);
                    holder.txtIcon.setText(fontID);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(fontID));
                    tabTitle = "Logs";
                    holder.txtTitle.setText(tabTitle);
                    holder.txtTitle.setContentDescription(String.format("%s %n Tab %d of %d",tabTitle
                            ,getTabIds().indexOf(ID_LOGS_TAB) + 1,count));
                    break;

                case ID_ABOUT_TAB:
                    fontID = getString(R.string.FontIconAbout);
                    holder.txtIcon.setText(fontID);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(fontID));
                    tabTitle = "About";
                    holder.txtTitle.setText(tabTitle);
                    holder.txtTitle.setContentDescription(String.format("%s %n Tab %d of %d",tabTitle
                            ,getTabIds().indexOf(ID_ABOUT_TAB) + 1,count));
                    break;
                case ID_CERTIFICATE_TAB:
                    fontID = getString(R.string.FontIconCertificates);
                    holder.txtIcon.setText(fontID);
                    holder.txtIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(fontID));
                    tabTitle = "Certificates";
                    holder.txtTitle.setText(tabTitle);
                    // This row's description uses the word Certificate in place of its visible
                    // title.
                    holder.txtTitle.setContentDescription(String.format("Certificate %n Tab %d of %d"
                            ,getTabIds().indexOf(ID_CERTIFICATE_TAB) + 1,count));
                    break;

                default:
                    break;
            }

            // The highlight strip compares the row's tab id with selectedIndex; the selected tab
            // gets orange and the others the window background.
            if (getTabIds().get(MasterListindex) == selectedIndex) {
                holder.txtHiLight.setBackgroundResource(R.color.orange);
            } else {
                holder.txtHiLight.setBackgroundResource(R.color.window_background);
            }


            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int MasterListindex, long id) {
            // A click on the tab that is already selected does nothing, so its fragment is not
            // rebuilt.
            if (getTabIds().get(MasterListindex) == selectedIndex) {
                return;
            }

            selectedIndex = getTabIds().get(MasterListindex);
            notifyDataSetChanged();
            // Every tab switch first queues pops for all back-stack entries, so the tab's fragment
            // ends up on top of the base fragment instead of above the previous tab.
            removeAllTopFragments();

            switch (getTabIds().get(MasterListindex)) {
                case ID_HOME_TAB:
                    // Home presents nothing; clearing the back stack alone reveals the base
                    // fragment.
                    AccessibilityUtils.sendAccessibilityAnnouncement("Home Tab " + " Selected", getContext());

                    break;
                case ID_NETWORK_TAB:
                    AccessibilityUtils.sendAccessibilityAnnouncement("Network Tab " + " Selected", getContext());
                    // Each tab fragment is added by class name without animation, with no
                    // arguments and no dismiss callback.
                    presentFragmentWithoutAnimation("NetworkInfoFragment", null, null);
                    break;
                case ID_PROFILES_TAB:
                    AccessibilityUtils.sendAccessibilityAnnouncement("Profile Tab " + " Selected", getContext());
                    presentFragmentWithoutAnimation("ProfileInfoFragment", null, null);
                    break;
                case ID_LOGS_TAB:
                    AccessibilityUtils.sendAccessibilityAnnouncement("Logs Tab " + " Selected", getContext());
                    presentFragmentWithoutAnimation("LogsFragment", null, null);
                    break;
                case ID_ABOUT_TAB:
                    AccessibilityUtils.sendAccessibilityAnnouncement("About Tab " + " Selected", getContext());
                    presentFragmentWithoutAnimation("AboutFragment", null, null);
                    break;
                case ID_CERTIFICATE_TAB:
                    AccessibilityUtils.sendAccessibilityAnnouncement("Certificate Tab " + " Selected", getContext());
                    presentFragmentWithoutAnimation("CertificateFragment", null, null);
                    break;
                default:
                    break;

            }
        }

        /**
         * Caches the icon, title and highlight views of one row so getView does not search the row
         * again on reuse.
         */
        private class ViewHolder {
            TextView txtIcon;
            TextView txtTitle;
            TextView txtHiLight;
        }
    }

}
