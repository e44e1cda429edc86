/*
 * Hosts the phone layout of the app's screens and acts as the navigator that ApplicationManager
 * calls to switch fragments, show dialogs and message banners, and ask for VPN consent. onCreate
 * may import a shared config, hands tablets off to MainActivityTablet, and otherwise binds the
 * toolbar views, attaches itself to ApplicationManager and loads any VPN profile carried by the
 * start intent. Navigation requests go through performFragmentTransition, which stages the new
 * fragment and its animations in fields and then commits at once or, while the activity is not
 * visible, sets a pending flag that onResumeFragments acts on. Back stack changes feed
 * performActivityStateValidation, which keeps mCurrentFragment in step and posts updateUI, and
 * updateUI redraws the toolbar from the current fragment's title and navigation items before
 * asking that fragment to refresh itself. performFragmentTransition refuses calls made off the
 * main thread.
 */
package com.cytalia.via.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.security.KeyChainAliasCallback;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaDialogs;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.protocols.ui.IFragmentInteraction;
import com.cytalia.via.common.protocols.ui.INavigationItemInteraction;
import com.cytalia.via.common.protocols.ui.IUINavigator;
import com.cytalia.via.common.protocols.ui.UICallback;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.ui.customcontrols.CustomIconButton;
import com.cytalia.via.ui.customcontrols.MessageView;
import com.cytalia.via.ui.dialogs.DialogBaseView;
import com.cytalia.via.ui.factory.UIFactory;
import com.cytalia.via.ui.fragments.BaseFragment;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.ui.utils.EdgeToEdgeHelper;
import com.cytalia.via.ui.utils.VpnProfileFileHandler;

import model.ConfigMap;
import model.DialogResult;
import model.DialogType;
import model.ParamMap;
import model.Status;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ListIterator;

public class MainActivity extends AppCompatActivity implements IUINavigator, BaseFragment.IFragmentStateListener {
    /**
     * Request code passed to startActivityForResult for the VPN consent screen; onActivityResult
     * matches on it, and prepareVPNService also uses it when no consent screen is needed.
     */
    private static final class RequestCodes {
        public static final int VPN_CONNECT = 0;
    }

    /**
     * Animation resources for the next fragment transaction, staged by performFragmentTransition
     * and read by performFragmentTransaction; a value of 0 means no animation for that step.
     */
    @AnimRes
    private int enterAnim;
    @AnimRes
    private int exitAnim;
    @AnimRes
    private int popEnterAnim;
    @AnimRes
    private int popExitAnim;
    /**
     * Value of Message.what that updateError treats as the too-many-connections error; any other
     * code is only logged.
     */
    public static final int MAX_CONNECTION = 8;
    /**
     * Request code for the storage permission prompt, matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;
    private Toolbar mNavigationToolbar;
    private CustomIconButton mLeftNavItem;
    private CustomIconButton mRightNavItem;
    private TextView mTxtScreenTitle;
    /**
     * Bound to the main looper, so work posted by postUIUpdate runs on the UI thread after the
     * current callback has finished.
     */
    private final Handler mUIMsgHandler = new Handler(Looper.getMainLooper());
    /**
     * Chooses add-and-stack versus replace in performFragmentTransaction; set at the start of
     * every performFragmentTransition call.
     */
    private boolean addToBackstack;
    /**
     * When true, performFragmentTransaction pops the whole back stack before committing, so a
     * transition without back stack leaves the new fragment as the only screen.
     */
    private boolean emptyFragmentBackstack;
    /**
     * Fragment whose title and navigation items drive the toolbar; set by
     * performFragmentTransaction and by performActivityStateValidation after back stack changes.
     */
    private BaseFragment mCurrentFragment;
    /**
     * The fragment built by the last performFragmentTransition call, held as its interaction type;
     * baseFragment holds the same object as a BaseFragment, and performFragmentTransaction commits
     * it.
     */
    private IFragmentInteraction iFragment;
    private BaseFragment baseFragment;
    /**
     * Dialog view currently placed in mainFrameLayout, replaced on each showDialog call;
     * performBackPress closes it before any fragment sees the back press.
     */
    private DialogBaseView mDialogView;
    private MessageView mMessageView;
    /**
     * Set when a navigation or back press arrives while the activity is not visible;
     * onResumeFragments clears each flag and runs the deferred action, back press first.
     */
    private boolean pendingFragmentTransaction = false;
    private boolean pendingBackPress = false;
    private Intent mIntent;

    /**
     * Check if external storage access permission is already granted.
     * If not granted, ask user for permission and handle result.
     */
    private void checkAndRequestPermissions() {
        // Check if permission to access external storage is already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted, ask user for permission
            Log.i("NorthwindVia", "access to external storage is not granted, asking user to provide the access");
            // The user's answer arrives in onRequestPermissionsResult under REQUEST_WRITE_STORAGE;
            // nothing is requested when the permission is already granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Reads the toolbar that initializeActivity binds, so onCreate calls it afterwards.
     */
    private void decorateActivity() {
        // Customize action bar appearance
        getNavigationToolbar().setBackgroundColor(CommonSDKUtils.getColor(R.color.window_background, getBaseContext()));
    }

    /**
     * Util method to return reference of current fragment.
     */
    private BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    private CustomIconButton getLeftNavItem() {
        return mLeftNavItem;
    }

    private CustomIconButton getRightNavItem() {
        return mRightNavItem;
    }

    private TextView getScreenTitleView() {
        return mTxtScreenTitle;
    }

    private Handler getUIMsgHandler() {
        return mUIMsgHandler;
    }

    /**
     * Binds the toolbar views that updateNavigationBar and decorateActivity read, hides the
     * message banner until showMessage is called, and registers the back stack listener; it must
     * run after setContentView because every lookup uses findViewById.
     */
    private void initializeActivity() {
        Log.i("NorthwindVia", "Initializing activity");
        setLeftNavItem(findViewById(R.id.navigation_left_item));
        setRightNavItem(findViewById(R.id.navigation_right_item));
        setScreenTitleView(findViewById(R.id.navigation_screen_title));
        setNavigationToolbar(findViewById(R.id.main_toolbar));

        mMessageView = findViewById(R.id.messageView);
        mMessageView.setVisibility(View.INVISIBLE);

        Log.i("NorthwindVia", "Setting callback for fragment backstack change");
        // Fires after every back stack change, including pops from the back button and from
        // removeTopFragment, so mCurrentFragment follows the screen that is now showing.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                MainActivity.this.performActivityStateValidation();
            }
        });
    }

    /**
     * Method to perform activity state validation when fragment backstack changes.
     */
    private void performActivityStateValidation() {
        // Finds the fragment that should own the toolbar after a back stack change and, if it is
        // not mCurrentFragment, makes it current and posts a UI refresh; a null fragment, one that
        // lacks IFragmentInteraction, or the same instance leaves the state as it is.
        Log.e("NorthwindVia", "Performing activity state validation");
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getFragments().isEmpty()) {
            Log.e("NorthwindVia", "No fragment in fragment manager");
            return;
        }

        Fragment topFragment = null;

        // With no back stack entries only replace-committed fragments remain, so the first added
        // fragment in the manager's list is taken.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            // Backstack is empty, take the first fragment that is added to the activity.
            Log.d("NorthwindVia", "Backstack is empty taking top fragment from fragments. Total fragment count " +
                    fragmentManager.getFragments().size());
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null && fragment.isAdded()) {
                    topFragment = fragment;
                    break;
                }
            }
        } else {
            // Backstack is not empty, find out top fragment from via backstack
            Log.d("NorthwindVia", "Taking top fragment from backstack. Total backstack fragment count " +
                    fragmentManager.getBackStackEntryCount());
            // performFragmentTransaction names each back stack entry with Integer.toString of a
            // fragment id, so the name of the entry at index 0 is parsed back to an int and looked
            // up with findFragmentById.
            topFragment = fragmentManager.findFragmentById(Integer.parseInt(fragmentManager.getBackStackEntryAt(0).getName()));
        }

        if (topFragment == null) {
            Log.e("NorthwindVia", "Can't perform activity state validation. Null fragment retrieved");
            return;
        } else if (!(topFragment instanceof IFragmentInteraction)) {
            Log.e("NorthwindVia", "Can't perform activity state validation. Retrieved fragment " + topFragment.getId() +
                    "(id) doesn't implement IFragmentInteraction");
            return;
        } else if (getCurrentFragment() != topFragment) {
            Log.d("NorthwindVia", "Updating current fragment from " +
                    (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment") +
                    " to " + topFragment.toString());
            setCurrentFragment((BaseFragment) topFragment);
            // Posted rather than called directly, so the redraw runs after the back stack change
            // has finished dispatching.
            postUIUpdate();
        } else {
            Log.e("NorthwindVia", "Ignoring backstack change. Current and new fragments are same");
        }
    }

    /**
     * An open dialog consumes the back press: its callback gets DialogResult.Cancel with no data
     * and the dialog closes, while the fragment and back stack stay untouched. Otherwise the
     * current fragment is told first, and then the default handling pops the back stack or
     * finishes the activity when it is empty.
     */
    private void performBackPress() {
        if (mDialogView != null && mDialogView.isDialogShowing()) {
            if (mDialogView.getCallback() != null) {
                mDialogView.getCallback().onResult(DialogResult.Cancel, null);
            }
            mDialogView.closeDialog();
            return;
        }
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        }
        super.onBackPressed();
    }

    /**
     * Method to perform actual fragment transaction on activity.
     */
    private void performFragmentTransaction() {
        // Commits the fragment staged in baseFragment using the flags and animations stored by
        // performFragmentTransition; any exception is logged and the transaction is dropped.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (emptyFragmentBackstack) {
                Log.d("NorthwindVia", "Removing all fragments from backstack. Backstack count - " +
                        getSupportFragmentManager().getBackStackEntryCount());
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry synchronously, so the
                // replace below lands on an empty stack.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // Update current fragment.
            setCurrentFragment((BaseFragment) iFragment);

            // Proceed with fragment transaction
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (transaction == null) {
                Log.e("NorthwindVia", "Can't perform fragment transaction. Failed to create transaction object");
                return;
            }

            transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);

            // Stacked transactions add over the existing fragment and record an entry named by the
            // fragment id, which performActivityStateValidation reads back; otherwise the
            // container's contents are replaced and no entry is recorded.
            if (addToBackstack) {
                transaction.add(R.id.fragment_placeholder, baseFragment);
                transaction.addToBackStack(Integer.toString(baseFragment.getId()));
            } else {
                transaction.replace(R.id.fragment_placeholder, baseFragment);
            }
            // commit returns the back stack entry id when addToBackStack was called and a negative
            // number otherwise; the transaction itself runs asynchronously.
            int result = transaction.commit();
            Log.d("NorthwindVia", "Fragment transaction commit status - " + result);
        } catch (Exception exp) {
            Log.e("NorthwindVia", "Exception caught. Failed to perform fragment navigation. Error - " + exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Pops the top back stack entry asynchronously; the animation id is only logged, and the back
     * stack listener then updates mCurrentFragment and the toolbar. With an empty back stack the
     * pop does nothing.
     */
    private void performRemoveTopFragment(@AnimRes int exitAnimResId) {
        try {
            Log.d("NorthwindVia", "UIEvent - Remove top fragment" +
                    " with animation - " + exitAnimResId);
            getSupportFragmentManager().popBackStack();
        } catch (Exception exp) {
            Log.e("NorthwindVia", "Exception caught. Failed to remove top fragment. Error - " + exp.getMessage());
            exp.printStackTrace();
        }
    }

    private void postUIUpdate() {
        Log.d("NorthwindVia", "Posting ui update");
        getUIMsgHandler().post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.updateUI();
            }
        });
    }

    /**
     * Util method to set current fragment.
     */
    private void setCurrentFragment(BaseFragment fragment) {
        // A null fragment throws IllegalArgumentException; inside performFragmentTransaction that
        // exception is caught and logged, so the transaction is skipped.
        if (fragment == null) {
            Log.e("NorthwindVia", "UIEvent: Can't set current fragment. Null fragment object provided");
            throw new IllegalArgumentException("Provided fragment is null");
        }
        Log.d("NorthwindVia", "UIEvent: Setting current fragment " + fragment.toString());
        mCurrentFragment = fragment;
    }

    private void setLeftNavItem(CustomIconButton item) {
        mLeftNavItem = item;
    }

    private void setRightNavItem(CustomIconButton item) {
        mRightNavItem = item;
    }

    private void setScreenTitleView(TextView view) {
        mTxtScreenTitle = view;
    }

    /**
     * Redraws the toolbar from the current fragment; it returns early if there is none or it is
     * not attached, so the fragment's getters are only read on an attached fragment.
     */
    private void updateNavigationBar() {
        BaseFragment fragment = getCurrentFragment();
        if (fragment == null) {
            Log.e("NorthwindVia", "Can't update activity navigation bar. Current fragment is null");
            return;
        } else if (!fragment.isAdded()) {
            Log.e("NorthwindVia", "Can't update activity navigation bar. Current fragment " + fragment.toString() +
                    " is not attached to activity");
            return;
        }
        // When the fragment has no title the view is hidden but keeps its previous text.
        getScreenTitleView().setVisibility((fragment.getTitle() != null) ? View.VISIBLE : View.INVISIBLE);
        if (fragment.getTitle() != null) {
            getScreenTitleView().setVisibility(View.VISIBLE);
            getScreenTitleView().setText(fragment.getTitle());
        }
        INavigationItemInteraction leftNavItem = fragment.getLeftNavigationItemInfo();
        INavigationItemInteraction rightNavItem = fragment.getRightNavigationItemInfo();

        // A side with no navigation item is hidden, though the button keeps its last text and
        // listener.
        getLeftNavItem().setVisibility((leftNavItem != null) ? View.VISIBLE : View.INVISIBLE);
        getRightNavItem().setVisibility((rightNavItem != null) ? View.VISIBLE : View.INVISIBLE);

        if (leftNavItem != null) {
            // A one-character title is treated as an icon-font glyph and gets the icon typeface,
            // while longer titles use normal text; for example a title of "Back" has length 4 and
            // gets the text typeface.
            getLeftNavItem().setFontIconTypeface(leftNavItem.getNavItemTitle().length() == 1);
            getLeftNavItem().setEnabled(leftNavItem.getNavItemEnable());
            String navItem = leftNavItem.getNavItemTitle();
            getLeftNavItem().setText(navItem);
            // A glyph carries no readable words, so the content description comes from
            // AccessibilityUtils for screen readers.
            getLeftNavItem().setContentDescription(
                    AccessibilityUtils.getAccessibilityStringForFontIcon(navItem));
            // The navigation item object itself is the click listener, so taps go straight to the
            // fragment's item.
            getLeftNavItem().setOnClickListener(leftNavItem);

        }
        if (rightNavItem != null) {
            getRightNavItem().setFontIconTypeface(rightNavItem.getNavItemTitle().length() == 1);
            getRightNavItem().setEnabled(rightNavItem.getNavItemEnable());
            String navItem = rightNavItem.getNavItemTitle();
            getRightNavItem().setText(navItem);
            getRightNavItem().setContentDescription(
                    AccessibilityUtils.getAccessibilityStringForFontIcon(navItem));
            getRightNavItem().setOnClickListener(rightNavItem);

        }
    }

    @Override
    public void addConnectionLog(ParamMap logInfo) {
        // Do nothing in MainActivity
    }

    @Override
    public void closeDialog() {
        if (mDialogView != null) {
            mDialogView.closeDialog();
        }
    }

    public void disableNavItemsAccessibility(Boolean disable) {
        if (disable) {
            ViewCompat.setImportantForAccessibility(getRightNavItem(), View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            ViewCompat.setImportantForAccessibility(getScreenTitleView(), View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            ViewCompat.setImportantForAccessibility(getRightNavItem(), View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ViewCompat.setImportantForAccessibility(getScreenTitleView(), View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    @Override
    public void focusScreenTitle() {
        // Sends a focus event so accessibility services move to the screen title.
        getScreenTitleView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    public Toolbar getNavigationToolbar() {
        return mNavigationToolbar;
    }

    @Override
    public boolean needsContinuousRefresh() {
        // Delegates to the current fragment and answers false when there is none.
        if (getCurrentFragment() != null) {
            return getCurrentFragment().needsContinuousRefresh();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        try {
            switch (requestCode) {
                // Reached both from the system consent screen and directly from prepareVPNService
                // when consent already exists; only RESULT_OK starts the connection.
                case RequestCodes.VPN_CONNECT: {
                    super.onActivityResult(requestCode, resultCode, data);
                    if (resultCode == Activity.RESULT_OK) {
                        ApplicationManager.getInstance().startVPNConnection(true);
                    } else {
                        Log.e("NorthwindVia", "User Did not provide permission to start VPN service");
                    }
                }
                break;
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception exp) {
            // Any exception, including one from starting the VPN connection, is logged and not
            // rethrown.
            Log.e("NorthwindVia", "failed to handle onActivityResult" + exp.toString());
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        Log.i("NorthwindVia", "onAttachFragment" + " - " + fragment.toString());
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // While the activity is not visible the press is stored and replayed by onResumeFragments
        // instead of being handled now.
        if (ViaApplication.isActivityVisible()) {
            performBackPress();
        } else {
            pendingBackPress = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("NorthwindVia", "Creating main activity");
        super.onCreate(savedInstanceState);

        // Import the shared config file if access to it is granted
        String permission = "com.northwind.via.permission.ACCESS_FILE";
        // The shared config is imported only when the app holds this permission; otherwise startup
        // goes on without it.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            Log.e("NorthwindVia", "Permission not granted");
        }else{
            Uri uri = Uri.parse("content://via.fileprovider.northwind.example/files/via_config.xml");
            // try-with-resources closes the provider stream; a missing provider or file surfaces
            // as FileNotFoundException, which is an IOException and is logged below.
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                File outputFile = new File(getFilesDir(), "via_config.xml");

                // save the config only if none is stored yet
                if(!ConfigStorage.existsConfigFile(this)){
                    ConfigStorage.saveConfig(this, is);
                }
                Log.d("NorthwindVia", "File copied to: " + outputFile.getAbsolutePath());
            } catch (IOException e) {
                Log.e("NorthwindVia", String.format("Failed to copy config from northwind app: %s", e.toString()));
                e.printStackTrace();
            }
        }


        // check if the client is running on a tablet
        boolean isTablet = CommonSDKUtils.isTablet(this.getApplicationContext());
        // If it's a tablet, redirect to tablet-specific activity
        if (isTablet) {
            // Only the data URI of the start intent is forwarded to the tablet activity; its
            // action and extras are not copied.
            Intent intent = new Intent(this, MainActivityTablet.class);

            // check for a start intent
            Intent receivedIntent = getIntent();
            if (receivedIntent != null && receivedIntent.getData() != null) {
                // forward the intent data to tablet activity
                intent.setData(receivedIntent.getData());
                Log.i("NorthwindVia", "Forwarding file URI to tablet activity: " + receivedIntent.getData());
            }

            startActivity(intent);
            // The tablet activity is the navigator from here on: this one leaves without binding
            // views, attaching or loading the profile file.
            finish();
            return;
        }

        // The layout must exist before the insets helper and initializeActivity look up views by
        // id.
        setContentView(R.layout.activity_main);

        // Enable edge-to-edge display and handle window insets for proper layout
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        // Insets are applied to the toolbar, the main frame and the message banner, the three
        // views this layout positions.
        EdgeToEdgeHelper.handleWindowInsets(this,
            R.id.main_toolbar,
            R.id.mainFrameLayout,
            R.id.messageView
        );

        initializeActivity();
        decorateActivity();
        Log.i("NorthwindVia", "Attaching activity as ui navigator");
        // From here ApplicationManager can call back into this activity through IUINavigator, for
        // example presentFragment or prepareVPNService.
        ApplicationManager.getInstance().onAttachNavigator(this, getApplicationContext());

        // check Android version here
        int apiLevel = Build.VERSION.SDK_INT;

        // check and request for external storage permission
        checkAndRequestPermissions();

        // grab the start intent and load the VPN profile file it carries
        mIntent = getIntent();
        // The profile file is loaded only on API 26 or above; an IOException while reading it is
        // printed and startup continues.
        if (mIntent != null) {
            // only on Android 8 (API 26) or above
            if (apiLevel >= 26) {
                try {
                    VpnProfileFileHandler.loadFileFromIntent(this, mIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        Log.i("NorthwindVia", "Main activity destroyed");
        super.onDestroy();

        // Detach navigator from application manager, unless the tablet activity took over.
        if (mMessageView != null) {
            // mMessageView is set only in initializeActivity, which the tablet branch of onCreate
            // never reaches, so only an instance that attached itself detaches.
            ApplicationManager.getInstance().onDetachNavigator();
        }
    }

    @Override
    public void onDestroyFragment(BaseFragment fragment) {
        if (fragment == null) {
            Log.e("NorthwindVia", "onDestroyFragment called with null fragment");
            return;
        }

        Log.i("NorthwindVia", "onDestroyFragment" + " " + fragment.toString());

    }

    @Override
    public void onDetachFragment(BaseFragment fragment) {
        if (fragment == null) {
            Log.e("NorthwindVia", "onDetachFragment called with null fragment");
            return;
        }

        Log.i("NorthwindVia", "onDetachFragment" + " " + fragment.toString());
        // The detached fragment may be the one on screen, so the toolbar and the current fragment
        // are refreshed.
        updateUI();
    }

    @Override
    public void onFragmentCreateView(BaseFragment fragment) {
        if (fragment == null) {
            Log.e("NorthwindVia", "onFragmentCreateView called with null fragment");
            return;
        }

        Log.i("NorthwindVia", "onFragmentCreateView" + " " + fragment.toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to ViaApplication, whose isActivityVisible answer decides
        // whether back presses and transactions run at once or wait for onResumeFragments.
        ViaApplication.activityPaused();
    }

    @Override
    public void onReadyFragment(BaseFragment fragment) {
        // Refreshes only once the fragment is added, since updateUI skips fragments that are not
        // attached.
        if (fragment == null) {
            Log.e("NorthwindVia", "onReadyFragment called with null fragment");
            return;
        } else if (!fragment.isAdded()) {
            Log.e("NorthwindVia", "onReadyFragment called for " + fragment.toString() + ", but fragment is not added to activity yet");
            return;
        }

        Log.i("NorthwindVia", "onReadyFragment" + " " + fragment.toString());
        updateUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // check if user has granted permission or not
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("NorthwindVia", "User has provided permission for external storage access");
                } else {
                    Log.e("NorthwindVia", "User did not give permission for external storage access");
                }
                break;
        }
    }

    @Override
    public void onResume() {
        Log.i("NorthwindVia", "Activity resumed" +
                ". Current fragment " +
                (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment"));
        super.onResume();
        ViaApplication.activityResumed();
        // Resuming redraws the toolbar and the current fragment, picking up any state that changed
        // while paused.
        updateUI();
    }

    @Override
    protected void onResumeFragments() {
        // Deferred work runs here, after the fragments are resumed, with the back press replayed
        // before the staged transaction so it acts on the screen that was showing when it was
        // pressed.
        super.onResumeFragments();

        if (pendingBackPress) {
            // process back press
            pendingBackPress = false;
            performBackPress();
        }

        if (pendingFragmentTransaction) {
            // perform pending fragment transition
            pendingFragmentTransaction = false;
            performFragmentTransaction();
        }
    }

    /**
     * Method to perform fragment transitions for navigation.
     */
    public void performFragmentTransition(String fragmentName,
                                          ConfigMap fragmentArguments,
                                          UICallback dismissCallback,
                                          boolean addToBackstack,
                                          @AnimRes int enterAnim,
                                          @AnimRes int exitAnim,
                                          @AnimRes int popEnterAnim,
                                          @AnimRes int popExitAnim) {

        // A call off the main thread throws into the outer catch, which only logs, so no
        // navigation happens. The new fragment is built before the same-class check, so a request
        // for the class already shown creates an instance that is then dropped.
        try {
            // All UI operations must be invoked on main thread.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                Log.e("NorthwindVia", "UI operations performed on background thread");
                throw new Exception("UI operations performed on background thread");
            }

            this.addToBackstack = addToBackstack;

            Log.d("NorthwindVia", "Performing fragment navigation from " +
                    (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment") +
                    " to " + fragmentName);
            // Try instantiating fragment to be navigated
            try {
                Log.d("NorthwindVia", "Instantiating " + fragmentName + " object");
                // UIFactory resolves the name; an unknown name surfaces as
                // IllegalArgumentException and ends the call without a transaction.
                iFragment = UIFactory.getInstance().instantiateFragment(fragmentName);
                baseFragment = (BaseFragment) iFragment;
                baseFragment.setDismissCallback(dismissCallback);
                baseFragment.setInputArguments(fragmentArguments);
            } catch (IllegalArgumentException error) {
                Log.e("NorthwindVia", "Failed to create fragment " + fragmentName + ". Error - " + error.toString());
                return;
            }

            // check if the intent is to move to the same fragment
            if (getCurrentFragment() != null && getCurrentFragment().getClass().getSimpleName().equals(fragmentName)) {
                Log.e("NorthwindVia", "Fragment with same class pushed/presented " + fragmentName);
                return;
            }

            // Transitions without back stack start from an empty stack; stacked ones keep what is
            // already there.
            emptyFragmentBackstack = !this.addToBackstack;
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            this.popEnterAnim = popEnterAnim;
            this.popExitAnim = popExitAnim;

            // check for pending activity lifecycle operation
            if (!ViaApplication.isActivityVisible()) {
                // activity is not visible, postpone the fragment transaction
                pendingFragmentTransaction = true;
            } else {
                // A visible activity commits now; otherwise onResumeFragments commits the staged
                // fragment later, and another call before then overwrites what is staged.
                performFragmentTransaction();
            }
        } catch (Exception exp) {
            Log.e("NorthwindVia", "Exception caught. Failed to perform fragment navigation. Error - " + exp.getMessage());
            exp.printStackTrace();
        }
    }

    @Override
    public void prepareVPNService() {
        // VpnService.prepare returns null when this app already holds VPN consent; then the result
        // path is entered directly with RESULT_OK, so both cases start the connection through
        // onActivityResult.
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            startActivityForResult(intent, RequestCodes.VPN_CONNECT);
        } else {
            onActivityResult(RequestCodes.VPN_CONNECT, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void presentFragment(String fragmentName, ConfigMap fragmentArguments, UICallback dismissCallback) {
        // Presents over the current screen with a back stack entry and slide up and down
        // animations, so back or removeTopFragment returns to the screen below.
        performFragmentTransition(fragmentName,
                fragmentArguments,
                dismissCallback,
                true,
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down);
    }

    @Override
    public void presentFragmentWithoutAnimation(String fragmentName, ConfigMap fragmentArguments, UICallback dismissCallback) {
        // The same stacked presentation with every animation id 0, which setCustomAnimations
        // treats as no animation.
        performFragmentTransition(fragmentName, fragmentArguments, dismissCallback, true, 0, 0, 0, 0);
    }

    @Override
    public void pushFragment(String fragmentName, ConfigMap fragmentArguments) {
        // Pushes by clearing the back stack and replacing the container, so the pushed fragment
        // becomes the root and back from it goes to the default handling, which finishes the
        // activity when no entries remain.
        performFragmentTransition(fragmentName,
                fragmentArguments,
                null,
                false,
                R.anim.slide_push_in,
                R.anim.slide_push_out,
                R.anim.slide_push_in,
                R.anim.slide_push_out);
    }

    /**
     * This overload ignores its Animator and does nothing.
     */
    @Override
    public void removeTopFragment(Animator exitAnimation) {
    }

    public void setNavigationToolbar(Toolbar view) {
        // The toolbar also becomes the support action bar.
        mNavigationToolbar = view;
        setSupportActionBar(mNavigationToolbar);
    }

    @Override
    public void showCertChooserUI(int profileID, KeyChainAliasCallback callback) {
        ViaDialogs.showIkeCertificateChooserDialog(this, profileID, callback);
    }

    @Override
    public void showDialog(DialogType type, String tag, ParamMap fragmentArguments, UICallback dismissCallback) {
        // Each call builds a new dialog view through UIFactory and swaps it into mainFrameLayout
        // in place of the previous one, so this method keeps at most one of its dialog views
        // attached.
        DialogBaseView previous = mDialogView;
        mDialogView = UIFactory.getInstance().instantiateDialog(type);
        FrameLayout mainLayout = findViewById(R.id.mainFrameLayout);
        // The newest dialog view takes the place of the one before.
        mainLayout.removeView(previous);
        mainLayout.addView(mDialogView);
        mDialogView.showDialog(type, tag, fragmentArguments, dismissCallback);
    }

    @Override
    public void showMessage(Status status, String primaryText, ParamMap extraParams) {
        // The banner text is announced to accessibility services before it is shown, so screen
        // reader users hear it without moving focus.
        AccessibilityUtils.sendAccessibilityAnnouncement(
                AccessibilityUtils.buildBannerAnnouncement(status.getLabel(), primaryText, extraParams),
                getApplicationContext()
        );
        mMessageView.showMessage(status, primaryText, extraParams);
    }

    @Override
    public void updateError(Message msg) {
        if (msg != null) {
            Log.i("NorthwindVia", " Error occurred : " + msg.what);
            if (msg.what == MAX_CONNECTION) {
                // show the max connection error banner
                ParamMap extraParams = new ParamMap();
                // The banner gets a detail description and an empty suggestion.
                extraParams.put("description", getString(R.string.via_max_connection_error_detail_text));
                extraParams.put("suggestion", "");
                showMessage(Status.Error, getString(R.string.via_max_connection_error_text), extraParams);
            }
        } else {
            Log.i("NorthwindVia", " Error occurred: msg is null");
        }
    }

    @Override
    public void updateUI() {
        // Guarded against a missing or detached current fragment; any exception from the toolbar
        // or the fragment refresh is logged and not rethrown, since this runs from lifecycle and
        // posted callbacks.
        try {
            if (getCurrentFragment() == null) {
                Log.e("NorthwindVia", "Can't update ui. Current fragment is null");
                return;
            } else if (!getCurrentFragment().isAdded()) {
                Log.e("NorthwindVia", "Can't update ui. Fragment " + getCurrentFragment().getClass().toString() +
                        " is not added to activity");
                return;
            }

            updateNavigationBar();
            getCurrentFragment().updateFragment();
        } catch (Exception exp) {
            Log.e("NorthwindVia", "Failed to update UI. Error - " + exp.getMessage());
            exp.printStackTrace();
        }
    }

    @Override
    public void removeTopFragment(@AnimRes int exitAnimResId) {
        // The animation id is only logged; the pop plays the pop animations recorded when the
        // entry was added.
        performRemoveTopFragment(exitAnimResId);
    }

    @Override
    public void removeTopFragment() {
        // Passes the default animation id, which performRemoveTopFragment only logs.
        performRemoveTopFragment(R.anim.default_fragment_animation);
    }
}
