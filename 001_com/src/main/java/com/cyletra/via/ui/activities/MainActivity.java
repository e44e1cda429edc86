/*
 * Hosts the app's screens on a phone as a single activity: it builds each screen's fragment by
 * class name, swaps it into the placeholder container and keeps the toolbar title and left/right
 * buttons in step with whichever fragment is current. Navigation requests arrive through the
 * navigator interface, and they are deferred when the application does not report the activity
 * visible, then replayed from onResumeFragments. Back-stack changes, fragment lifecycle callbacks
 * and onResume all lead to updateUI, which reads the current fragment's title and nav-item info.
 * On tablets it hands its start intent's data to the tablet activity and finishes. On phones it
 * imports a config or PPK file from the start intent and shows dialogs, message banners and the
 * VPN consent prompt.
 */
package com.cyletra.via.ui.activities;

import android.Manifest;
import android.animation.Animator;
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
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.model.DialogResult;
import app.dialog.model.DialogType;
import app.dialog.model.ObjectMap;
import app.dialog.model.Status;
import app.dialog.model.StringMap;

import com.cyletra.via.Log;
import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaDialogs;
import com.cyletra.via.ViaHelper;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.protocols.ui.IFragmentInteraction;
import com.cyletra.via.common.protocols.ui.INavigationItemInteraction;
import com.cyletra.via.common.protocols.ui.IUINavigator;
import com.cyletra.via.common.protocols.ui.UICallback;
import com.cyletra.via.config.ConfigStorage;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.ui.customcontrols.CustomIconButton;
import com.cyletra.via.ui.customcontrols.MessageView;
import com.cyletra.via.ui.dialogs.DialogBaseView;
import com.cyletra.via.ui.factory.UIFactory;
import com.cyletra.via.ui.fragments.BaseFragment;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ListIterator;

/**
 * This is the main activity of the app.
 */
public class MainActivity extends AppCompatActivity implements IUINavigator, BaseFragment.IFragmentStateListener {


    /**
     * Error code compared against Message.what in updateError: a message whose what equals 8
     * raises the max-connection error banner, and any other value is only logged.
     */
    public static final int MAX_CONNECTION = 8;

    /**
     * Request codes for activities started for a result; VPN_CONNECT is shared by
     * prepareVPNService and onActivityResult so the VPN consent reply can be recognised.
     */
    private static final class RequestCodes {
        public static final int VPN_CONNECT = 0;
    }

    /**
     * Navigation state written by performFragmentTransition and read by
     * performFragmentTransaction. Because the transaction may run later from onResumeFragments,
     * these fields, not method arguments, carry the request across that gap.
     */
    private boolean addToBackstack;
    /**
     * Refers to the same object as iFragment, just held as BaseFragment so the transaction can add
     * or replace it in the container.
     */
    private BaseFragment baseFragment;
    private IFragmentInteraction iFragment;

    /**
     * UI Handler for main activity
     */
    private final Handler mUIMsgHandler = new Handler(Looper.getMainLooper());
    /**
     * Set through setNavigationToolbar, which also makes it the support action bar;
     * decorateActivity reads it to apply the background colour.
     */
    private Toolbar mNavigationToolbar;
    private TextView mTxtScreenTitle;

    private CustomIconButton mLeftNavItem;
    private CustomIconButton mRightNavItem;
    /**
     * Fragment the toolbar and updateUI work from. It is assigned only through setCurrentFragment,
     * which rejects null, so once set it never goes back to null.
     */
    private BaseFragment mCurrentFragment;

    /**
     * Animation resources saved for the pending transaction, passed in order enter, exit,
     * pop-enter, pop-exit to setCustomAnimations.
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
     * True when the last request did not ask for a back-stack entry; performFragmentTransaction
     * then pops the whole back stack before replacing the fragment.
     */
    private boolean emptyFragmentBackstack;

    /**
     * Request code matched in onRequestPermissionsResult for the external storage permission.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;

    private Intent mIntent;
    /**
     * Most recently shown dialog, replaced on every showDialog call; back press and closeDialog
     * act only on this one.
     */
    private DialogBaseView mDialogView;
    /**
     * Assigned only in initializeActivity on the phone path, so onDestroy also uses it being
     * non-null to tell whether this activity attached itself as navigator.
     */
    private MessageView mMessageView;
    /**
     * Set when a transaction or back press arrives while the activity is not reported visible;
     * onResumeFragments clears each flag before replaying the action.
     */
    private boolean pendingFragmentTransaction = false;
    private boolean pendingBackPress = false;

    /**
     * Asks for the storage permission only when it is not granted; the outcome arrives later in
     * onRequestPermissionsResult, which only logs it.
     */
    private void checkAndRequestPermissions()
    {
        // Added to request permission for accessing external storage.
        // PPK xml file will be loaded from external storage and this will require the permission.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if ( permissionStatus != PackageManager.PERMISSION_GRANTED )
        {
            Log.i("ArubaVia", "access to external storage is not granted, asking user to provide the access");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Updates the action bar title and buttons(if necessary)
     */
    private void updateNavigationBar() {
        // Both guards return early without touching the views, so the toolbar keeps whatever the
        // previous fragment put there until a later updateUI call succeeds.
        BaseFragment currentFragment = getCurrentFragment();
        if( currentFragment == null )
        {
            Log.e("ArubaVia", "Can't update activity navigation bar. Current fragment is null");
            return;
        }

        if( !currentFragment.isAdded() )
        {
            Log.e("ArubaVia", "Can't update activity navigation bar. Current fragment " + currentFragment.toString() + " is not attached to activity");
            return;
        }

        // Update screen title
        getScreenTitleView().setVisibility( currentFragment.getTitle() != null ? View.VISIBLE : View.INVISIBLE );
        // A null title hides the title view but leaves its old text in place; a non-null title
        // shows it and replaces the text.
        if (currentFragment.getTitle() != null) {
            getScreenTitleView().setVisibility(View.VISIBLE);
            getScreenTitleView().setText(currentFragment.getTitle());
        }

        // Update navigation item info
        INavigationItemInteraction leftNavInfo = currentFragment.getLeftNavigationItemInfo();
        INavigationItemInteraction rightNavInfo = currentFragment.getRightNavigationItemInfo();

        // A side whose info is null is made INVISIBLE rather than GONE, so it keeps its space and
        // the title does not shift.
        getLeftNavItem().setVisibility(leftNavInfo != null ? View.VISIBLE : View.INVISIBLE);
        getRightNavItem().setVisibility(rightNavInfo != null ? View.VISIBLE : View.INVISIBLE);

        if (leftNavInfo != null) {
            // A one-character title is treated as a font icon glyph: a title such as "X" switches
            // to the icon typeface, while "Done" keeps the normal one.
            getLeftNavItem().setFontIconTypeface(leftNavInfo.getNavItemTitle().length() == 1);
            getLeftNavItem().setEnabled(leftNavInfo.getNavItemEnable());
            String title = leftNavInfo.getNavItemTitle();
            getLeftNavItem().setText(title);
            // The visible text may be an icon glyph, so screen readers get a readable description
            // derived from the title rather than the raw character.
            getLeftNavItem().setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(title));

            // The info object itself is the click listener, so each fragment decides what its own
            // nav buttons do.
            getLeftNavItem().setOnClickListener(leftNavInfo);
        }
        if (rightNavInfo != null) {
            getRightNavItem().setFontIconTypeface(rightNavInfo.getNavItemTitle().length() == 1);
            getRightNavItem().setEnabled(rightNavInfo.getNavItemEnable());
            String title = rightNavInfo.getNavItemTitle();
            getRightNavItem().setText(title);
            getRightNavItem().setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(title));

            getRightNavItem().setOnClickListener(rightNavInfo);
        }
    }

    /**
     * Initialize activity
     */
    private void initializeActivity() {
        // Must run after setContentView, because every view lookup here depends on the inflated
        // activity_main layout.
        Log.i("ArubaVia", "Initializing activity");

        // Initialize screen title and nav item views
        setLeftNavItem((CustomIconButton) findViewById(R.id.navigation_left_item));

        setRightNavItem((CustomIconButton) findViewById(R.id.navigation_right_item));
        setScreenTitleView((TextView) findViewById(R.id.navigation_screen_title));
        setNavigationToolbar((Toolbar) findViewById(R.id.main_toolbar));
        mMessageView = findViewById(R.id.messageView);
        mMessageView.setVisibility(View.INVISIBLE);

        // Add backstack change callback
        Log.i("ArubaVia", "Setting callback for fragment backstack change");
        // Each back-stack change, pushes and pops alike, reconciles mCurrentFragment with the
        // fragment manager and refreshes the toolbar.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                performActivityStateValidation();
            }
        });
    }

    /**
     * Returns quietly when no application instance exists yet; otherwise delegates the setup to
     * the application object.
     */
    private void initializeApp() {
        ViaApplication app = ViaApplication.getInstance();
        Log.i("ArubaVia", "Initializing App from via vpn service.");
        if (app == null) {
            Log.e("ArubaVia", "Can't initialize app. Null application object");
            return;
        }

        app.initialize();
    }

    /**
     * Loads config file information if provided via intent
     *
     * @param intent
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void loadFileFromIntent(Intent intent) throws IOException {
        // Handles a file opened through the intent's data URI. The application is initialised
        // first, then the stream is stored as config or PPK only when no such file is stored yet,
        // and the stored copy, not the stream, is what gets loaded and applied.
        Uri uri = intent.getData();
        InputStream is = null;

        // did we receive an intent?
        if( uri != null )
        {
            // yes, initialize the application
            //
            initializeApp();

            // open the stream
            //
            is = getContentResolver().openInputStream(uri);
            // The config file is recognised by the suffix of the normalised URI path, while the
            // PPK branch below checks the raw path for a substring anywhere in it.
            Path path = Paths.get(uri.getPath()).normalize();
            // determine what we got
            //
            if (path.toString().endsWith("via_config.xml")) {

                // An existing stored config is never overwritten here; the stream is saved only
                // when nothing is stored, and the stored copy is read back on the next line either
                // way.
                if (!ConfigStorage.hasConfig(this)) {
                    ConfigStorage.saveConfig(this, is);
                }

                if( ConfigStorage.hasConfig(this) )
                {
                    try
                    {
                        Log.i("ArubaVia", "Loading config file...");
                        ViaConfig config = ConfigStorage.loadConfig(this);
                        // The config's schemaVersion is the value handed to the crypto
                        // initialisation, which must happen before applyConfig uses the loaded
                        // settings.
                        Log.i("ArubaVia", String.format("Initializing crypto library on App startup with FIPS = %d.", config.schemaVersion));

                        // Init Mocana.
                        ViaApplication.getInstance().initMocana(config.schemaVersion);
                        ViaHelper.applyConfig(config);
                    }
                    catch (Exception e)
                    {
                        Log.e("ArubaVia", "Error loading config file", e);
                    }
                }
                else {
                    // No config available, initialize Mocana with 0
                    ViaApplication.getInstance().initMocana(0);
                }
            } else if(uri.getPath().contains("PPK.xml")) {
                // Same save-if-absent rule as the config branch; a load or apply failure is logged
                // and the crypto initialisation below still runs.
                if (!ConfigStorage.hasPpk(this)) {
                    ConfigStorage.savePpk(this, is);
                }
                if (ConfigStorage.hasPpk(this)) {
                    try
                    {
                        Log.i("ArubaVia", "Loading ppk config file...");
                        ViaHelper.applyPpk(ConfigStorage.loadPpk(this));

                    }
                    catch (Exception e)
                    {
                        Log.e("ArubaVia", "Error loading ppk config file", e);
                    }
                }
                // In the PPK branch the crypto initialisation always gets 0, whether or not a PPK
                // was stored or loaded.
                ViaApplication.getInstance().initMocana(0);

            }
        }

        // close the stream
        //
        if( is != null )
        {
            // The stream is opened only when the intent had a URI, so this close runs only in that
            // case.
            is.close();
        }
    }

    /**
     * Performs activity state validation against backstack change
     */
    private void performActivityStateValidation() {
        // Works out which fragment is now on top after a back-stack change and, when it differs
        // from mCurrentFragment, makes it current and schedules a toolbar refresh.
        Log.e("ArubaVia","Performing activity state validation");
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = null;
        if( fm.getFragments().isEmpty() )
        {
            Log.e("ArubaVia", "No fragment in fragment manager");
            return;
        }

        // With no back-stack entries the fragments in the manager are searched instead, because a
        // fragment added by replace has no entry of its own.
        boolean takeFragmentsFromManager = fm.getBackStackEntryCount() == 0;

        if( takeFragmentsFromManager )
        {
            Log.d("ArubaVia", "Backstack is empty taking top fragment from fragments. Total fragment count " + fm.getFragments().size());

            // Picks the first fragment in the list that is non-null and added; when none
            // qualifies, fragment ends up null.
            for(ListIterator<Fragment> it = fm.getFragments().listIterator(); it.hasNext(); ) {
                fragment = it.next();
                if (fragment != null && fragment.isAdded()) {
                    break;
                }
                fragment = null;
            }
        }
        else {
            Log.d("ArubaVia", "Taking top fragment from backstack. Total backstack fragment count " + fm.getBackStackEntryCount());
            // Entry names are fragment ids written as decimal strings by
            // performFragmentTransaction, so an id of 42 is stored as "42" and parsed back to 42
            // for the lookup.
            fragment =  fm.findFragmentById( Integer.parseInt( fm.getBackStackEntryAt(0).getName() ) );
        }

        //No fragment found
        if( fragment == null )
        {
            Log.e("ArubaVia", "Can't perform activity state validation. Null fragment retrieved");
            return;
        }

        // Only fragments implementing IFragmentInteraction are treated as screens; anything else
        // leaves the current fragment unchanged.
        if( !(fragment instanceof IFragmentInteraction) )
        {
            Log.e("ArubaVia", "Can't perform activity state validation. Retrieved fragment " + fragment.getId() + "(id)" +  " doesn't implement IFragmentInteraction");
            return;
        }

        //Top fragment is same as current fragment. Nothing to do
        if( getCurrentFragment() == fragment )
        {
            Log.e("ArubaVia", "Ignoring backstack change. Current and new fragments are same");
            return;
        }

        Log.d("ArubaVia", "Updating current fragment from " + (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment") + " to " + fragment.toString());

        //Update current fragment
        setCurrentFragment((BaseFragment)fragment);
        // The refresh is posted to the main looper rather than run directly, so it happens after
        // the back-stack callback returns.
        postUIUpdate();
    }

    /**
     * Handles fragment or activity back press
     */
    private void performBackPress() {
        // dismiss the dialog on back key
        if (mDialogView != null && mDialogView.isDialogShowing())
        {
            // The dialog's callback sees Cancel before the dialog view is closed, and the back
            // press is consumed without reaching the fragment or the activity.
            mDialogView.getCallback().onResult(DialogResult.Cancel, null);
            mDialogView.closeDialog();
        }
        else
        {
            // let fragments have a chance to handle back press
            if (getCurrentFragment() != null)
                getCurrentFragment().onBackPressed();

            // Perform default activity back press operation
            super.onBackPressed();
        }
    }

    /**
     * Performs fragment transaction
     */
    private void performFragmentTransaction() {
        // Applies the request stored by performFragmentTransition. A replace request first clears
        // the back stack; an add request keeps it and records a new entry named by the fragment's
        // id.
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            /*
                Clear fragment backstack when we move to completely different navigation flow
            */
            if( emptyFragmentBackstack )
            {
                Log.d("ArubaVia", "Removing all fragments from backstack. Backstack count - " + getSupportFragmentManager().getBackStackEntryCount());
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and
                // popBackStackImmediate finishes before the new transaction is built.
                fm.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // Current fragment is set before commit, so when the back-stack listener later finds
            // this same fragment on top it ignores the change.
            setCurrentFragment((BaseFragment)iFragment);
            FragmentTransaction transaction = fm.beginTransaction();
            if( transaction == null )
            {
                Log.e("ArubaVia","Can't perform fragment transaction. Failed to create transaction object");
                return;
            }

            //Set animation
            transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);

            //Add or replace fragment view to container based on backstack
            if( addToBackstack )
            {
                //Add new fragment view and add fragment to backstack
                transaction.add(R.id.fragment_placeholder, baseFragment );
                // The entry name is the fragment id as text; performActivityStateValidation parses
                // this string back with Integer.parseInt, so it must stay numeric.
                transaction.addToBackStack(Integer.toString(baseFragment.getId()));
            }
            else {
                // A replace swaps the container's content without creating a back-stack entry.
                transaction.replace(R.id.fragment_placeholder, baseFragment);
            }

            //Commit fragment transaction
            int commitId = transaction.commit();

            // commit returns the back-stack entry id when addToBackStack was called and a negative
            // number otherwise, so replace transactions log a negative value.
            Log.d("ArubaVia","Fragment transaction commit status - " + commitId);
        }
        catch( Exception ex )
        {
            // Any failure is logged and swallowed; mCurrentFragment may already point at the new
            // fragment even though the commit did not happen.
            Log.e("ArubaVia", "Exception caught. Failed to perform fragment navigation. Error - " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Removes the top fragment
     */
    private void performRemoveTopFragment(@AnimRes int animationId) {

        // popBackStack is asynchronous; the current fragment and toolbar are updated afterwards by
        // the back-stack listener, not here.
        try
        {
            Log.d("ArubaVia", "UIEvent - Remove top fragment with animation - " + animationId);

            //Pop top fragment
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
        }
        catch( Exception ex )
        {
            Log.e("ArubaVia","Exception caught. Failed to remove top fragment. Error - " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Post update ui operation to main ui thread
     */
    private void postUIUpdate() {
        // update UI on the UI thread
        Log.d("ArubaVia","Posting ui update");
        // Posting to the main looper makes the refresh run on the UI thread after the code now
        // executing has returned.
        getUIMsgHandler().post(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Sets current fragment
     * @param currentFragment Fragment to set as current fragment
     */
    private void setCurrentFragment(BaseFragment currentFragment) {
        // Throws on null, so callers that cannot rule out null rely on their own try/catch;
        // performActivityStateValidation checks for null before calling.
        if (currentFragment == null) {
            Log.e("ArubaVia", "UIEvent: Can't set current fragment. Null fragment object provided");
            throw new IllegalArgumentException("Provided fragment is null");
        }

        Log.d("ArubaVia","UIEvent: Setting current fragment " + currentFragment.toString());
        mCurrentFragment = currentFragment;
    }

    /**
     * Toggles accessibility of the right navigation item and screen title
     */
    public void disableNavItemsAccessibility(Boolean isDialogue) {
        // True restores automatic accessibility for the right nav item and the title; false hides
        // both views and their children from accessibility services.
        if (isDialogue)
        {
            ViewCompat.setImportantForAccessibility(getRightNavItem(), View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            ViewCompat.setImportantForAccessibility(getScreenTitleView(), View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        else
        {
            ViewCompat.setImportantForAccessibility(getRightNavItem(), View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ViewCompat.setImportantForAccessibility(getScreenTitleView(), View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Handles activity result value
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The VPN consent reply is the only request code handled here. RESULT_OK starts the VPN
        // connection, any other result is logged, and exceptions from either path are logged and
        // swallowed.
        try {
            if (requestCode == RequestCodes.VPN_CONNECT) {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == RESULT_OK) {
                    ApplicationManager.getInstance().startVPNConnection(true);
                } else {
                    Log.e("ArubaVia", "User Did not provide permission to start VPN service");
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }catch(Exception ex){
            Log.e("ArubaVia", "failed to handle onActivityResult" + ex.toString());
        }
    }

    /**
     * Handles fragment attach event
     * @param baseFragment Fragment attached
     */
    @Override
    public void onAttachFragment(Fragment baseFragment) {

        // Only logs the attached fragment; the base implementation still runs.
        Log.i("ArubaVia","onAttachFragment - "+baseFragment.toString());

        //Call base class implementation
        super.onAttachFragment(baseFragment);
    }

    /**
     * Invoked on activity back press
     */
    @Override
    public void onBackPressed() {
        // When the activity is not reported visible, the press is remembered and replayed from
        // onResumeFragments.
        if (ViaApplication.isActivityVisible()) {
            performBackPress();
        }
        else
            pendingBackPress = true;
    }

    /**
     * Activity created
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The tablet check runs right after super.onCreate and before any layout is inflated, so
        // the tablet path never sets this activity's content.
        Log.i("ArubaVia","Creating main activity");

        super.onCreate(savedInstanceState);

        // The start intent's data URI is forwarded, so a file opened on a tablet is handled by the
        // tablet activity instead of loadFileFromIntent here.
        if (CommonSDKUtils.isTablet(getApplicationContext())) {
            // The tablet activity takes over with the start intent's data; this one leaves.
            Intent intent = new Intent(this, MainActivityTablet.class);
            if (getIntent() != null && getIntent().getData() != null) {
                intent.setData(getIntent().getData());
            }
            startActivity(intent);
            finish();
        } else {
            // The order matters: the layout must exist before initializeActivity looks up views,
            // and the toolbar must be set before decorateActivity colours it.
            setContentView(R.layout.activity_main);

            initializeActivity();

            decorateActivity();

            // Registering as navigator lets ApplicationManager route navigation, dialog and
            // message requests to this activity.
            Log.i("ArubaVia", "Attaching activity as ui navigator");
            //Attach activity to application manager
            ApplicationManager.getInstance().onAttachNavigator(this, getApplicationContext());

            // check permissions if we are on a newer API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission requests exist only from API 23, so older devices skip the
                // check.
                checkAndRequestPermissions();
            }

            // get the via_config file if provided
            //
            mIntent = this.getIntent();
            // The check for API 26 matches the @RequiresApi(O) annotation on loadFileFromIntent;
            // IOException from reading or closing the stream is only printed.
            if (mIntent != null && Build.VERSION.SDK_INT >= 26) {
                try {
                    loadFileFromIntent(mIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Activity destroyed
     */
    @Override
    protected void onDestroy() {

        // Detaches only when mMessageView was set, which happens only on the phone path where
        // onCreate attached this activity.
        Log.i("ArubaVia","Main activity destroyed");
        super.onDestroy();

        //Detach activity from application manager, unless the tablet activity took over
        if (mMessageView != null) {
            ApplicationManager.getInstance().onDetachNavigator();
        }
    }

    /**
     * Called when fragment has been destroyed
     * @param baseFragment Fragment destroyed
     */
    @Override
    public void onDestroyFragment(final BaseFragment baseFragment) {
        // Only logs the event; a destroyed fragment does not change the current fragment or the
        // toolbar.
        if( baseFragment == null )
        {
            Log.e("ArubaVia","onDestroyFragment called with null fragment");
            return;
        }
        else {
            Log.i("ArubaVia", "onDestroyFragment " + baseFragment.toString());
        }
    }

    /**
     * Called when fragment has been detached
     * @param baseFragment Fragment detached
     */
    @Override
    public void onDetachFragment(BaseFragment baseFragment) {
        // Refreshes the UI after logging, because a detached fragment can leave the toolbar
        // showing state from the previous transaction.
        if( baseFragment == null )
        {
            Log.e("ArubaVia","onDetachFragment called with null fragment");
            return;
        }

        Log.i("ArubaVia", "onDetachFragment " + baseFragment.toString() );

        //Refresh ui so our ui components aren't left hidden from previous trx
        updateUI();
    }

    /**
     * Called when creating fragment ui
     * @param baseFragment Fragment whose ui views are being created
     */
    @Override
    public void onFragmentCreateView( BaseFragment baseFragment )
    {
        // Only logs; the view is not ready yet, so the UI refresh waits for onReadyFragment.
        if( baseFragment == null )
        {
            Log.e("ArubaVia","onFragmentCreateView called with null fragment");
            return;
        }
        Log.i("ArubaVia", "onFragmentCreateView " + baseFragment.toString());
    }

    /**
     * Reports the pause to the application, which feeds the visibility check used to defer back
     * presses and transactions.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        ViaApplication.activityPaused();
    }

    /**
     * Called when fragment created.
     * @param baseFragment
     */
    @Override
    public void onReadyFragment( BaseFragment baseFragment )
    {
        // Refreshes the UI only for an added fragment, since updateUI would otherwise stop at its
        // own isAdded check.
        if( baseFragment == null )
        {
            Log.e("ArubaVia","onReadyFragment called with null fragment");
            return;
        }

        if( !baseFragment.isAdded() )
        {
            Log.e("ArubaVia","onReadyFragment called for " + baseFragment.toString() + ", but fragment is not added to activity yet");
            return;
        }

        Log.i("ArubaVia", "onReadyFragment " + baseFragment.toString() );
        updateUI();
    }

    /**
     * Handles external storage permission
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the storage request code is handled and the result is only logged; an empty
        // grantResults array, as from a cancelled request, counts as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case REQUEST_WRITE_STORAGE:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                  Log.i("ArubaVia", "User has provided permission for external storage access");
                }
                else
                {
                  Log.e("ArubaVia", "User did not give permission for external storage access");
                }
                break;
        }
    }

    /**
     * Activity resumed
     */
    @Override
    public void onResume() {

        // Reporting the resume before updateUI runs means the application already sees the
        // activity as visible during the refresh.
        Log.i("ArubaVia","Activity resumed. Current fragment " + (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment"));
        super.onResume();

        ViaApplication.activityResumed();

        updateUI();
    }

    /**
     * Update activity ui and current fragment ui
     */
    @Override
    public void updateUI() {

        // Refreshes the toolbar first, then lets the current fragment update its own views;
        // without an added current fragment it returns early, and any exception is logged and
        // swallowed.
        try
        {
            if( getCurrentFragment() == null )
            {
                Log.e("ArubaVia", "Can't update ui. Current fragment is null");
                return;
            }

            if( !getCurrentFragment().isAdded() )
            {
                Log.e("ArubaVia", "Can't update ui. Fragment " + getCurrentFragment().getClass().toString() + " is not added to activity");
                return;
            }

            //Update navigation bar
            updateNavigationBar();

            //Update current fragment ui
            getCurrentFragment().updateFragment();
        }
        catch( Exception ex )
        {
            Log.e("ArubaVia", "Failed to update UI. Error - " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Only the max-connection code produces a banner; every other error code is just logged.
     */
    @Override
    public void updateError(Message msg) {
        Log.i("ArubaVia"," Error occurred : " + msg.what);
        if (msg.what == MAX_CONNECTION) {
            StringMap details = new StringMap();
            details.put("description", getString(R.string.via_max_connection_error_detail_text));
            // The suggestion key is filled with an empty string, so the banner and its
            // announcement get an empty suggestion.
            details.put("suggestion", "");
            showMessage(Status.Error, getString(R.string.via_max_connection_error_text), details);
        }
    }

    /**
     * Runs once fragments are resumed, when transactions can be committed. A deferred back press
     * is replayed before a deferred transaction, and each flag is cleared before its action runs.
     */
    @Override
        protected void onResumeFragments()
        {
            super.onResumeFragments();

            if( pendingBackPress == true )
            {
                pendingBackPress = false;
                performBackPress();
            }

            if( pendingFragmentTransaction == true )
            {
                pendingFragmentTransaction = false;
                performFragmentTransaction();
            }
        }

    /**
     * Performs fragment navigation, presents or pushes new fragment
     * @param fragmentClassName Fragment that's being presented or pushed
     * @param addToBackstack Add flag
     */
    public void performFragmentTransition(String fragmentClassName, ObjectMap inputArgs, UICallback dismissCallback, boolean addToBackstack, @AnimRes int enterAnim, @AnimRes int exitAnim, @AnimRes int popEnterAnim, @AnimRes int popExitAnim)
    {
        // Entry point for push and present requests; it must be called on the main thread. It
        // creates the fragment, skips a request for the class already shown, stores the
        // transaction settings and then commits now or defers until the activity is visible.
        try
        {
            // Throwing here lands in the outer catch, so a background-thread call is logged and
            // dropped rather than crashing.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                Log.e("ArubaVia", "UI operations performed on background thread");
                throw new Exception("UI operations performed on background thread");
            }

            this.addToBackstack = addToBackstack;
            Log.d("ArubaVia","Performing fragment navigation from " + (getCurrentFragment() != null ? getCurrentFragment().toString() : "NoFragment") + " to " + fragmentClassName);

            //Create fragment object
            try {
                Log.d("ArubaVia", "Instantiating " + fragmentClassName + " object");
                // An IllegalArgumentException from the factory aborts the navigation; any other
                // exception, including a failed cast to BaseFragment, reaches the outer catch.
                iFragment = UIFactory.getInstance().instantiateFragment(fragmentClassName);
                baseFragment = (BaseFragment) iFragment;
                baseFragment.setDismissCallback(dismissCallback);
                baseFragment.setInputArguments(inputArgs);

            }catch(IllegalArgumentException ia)
                {
                Log.e("ArubaVia","Failed to create fragment " + fragmentClassName + ". Error - " + ia.toString());
                return;
                }

            //Handle push event only when we are moving to different fragment types
            if( getCurrentFragment() != null && getCurrentFragment().getClass().getSimpleName().equals(fragmentClassName) )
            {
                // The duplicate test compares the current fragment's simple class name with the
                // requested string, so asking for "HomeFragment" while a HomeFragment is current
                // does nothing.
                Log.e("ArubaVia", "Fragment with same class pushed/presented " + fragmentClassName);
                return;
            }

            //Clear fragment backstack while navigating to completely different navigation flow
            emptyFragmentBackstack = !this.addToBackstack;

            //Store animation values
            this.enterAnim = enterAnim;
            // Saved to fields so a transaction deferred until onResumeFragments still uses the
            // animations of this request.
            this.exitAnim = exitAnim;
            this.popEnterAnim = popEnterAnim;
            this.popExitAnim = popExitAnim;

            //Perform fragment transaction
            if( !ViaApplication.isActivityVisible() )
                pendingFragmentTransaction = true;
            else
                performFragmentTransaction();
        }
        catch (Exception ex)
        {
            Log.e("ArubaVia","Exception caught. Failed to perform fragment navigation. Error - " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Prepares VPN service
     */
    @Override
    public void prepareVPNService() {
        // VpnService.prepare returns null when the user has already approved this app's VPN, in
        // which case consent is skipped.
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            // The consent screen's reply comes back through onActivityResult with the VPN_CONNECT
            // request code.
            startActivityForResult(intent, RequestCodes.VPN_CONNECT);
        }
        else {
            //Simulate successful completion
            onActivityResult(RequestCodes.VPN_CONNECT, RESULT_OK, null);
        }
    }

    /**
     * Removes the top fragment
     * @param animationId Animation resource id
     */
    @Override
    public void removeTopFragment(@AnimRes int animationId)
    {
        // Delegates the pop of the top back-stack entry to performRemoveTopFragment.
        performRemoveTopFragment(animationId);
    }

    /**
     * Removes fragment from top of fragment stack
     */
    @Override
    public void removeTopFragment() {
        // Uses the default fragment animation resource as the animation id.
        performRemoveTopFragment(R.anim.default_fragment_animation);
    }

    /**
     * Not supported, does nothing
     */
    @Override
    public void removeTopFragment(Animator animation) {

    }

    /**
     * Pushes a fragment identified by provided fragment class name to fragment stack
     * @param fragmentClassName Fragment class name
     */
    @Override
    public void pushFragment(final String fragmentClassName, ObjectMap inputArgs) {
        // A push passes addToBackstack false, so the back stack is emptied and the container
        // content is replaced, starting a new navigation flow.
        performFragmentTransition(fragmentClassName, inputArgs, null, false, R.anim.slide_push_in, R.anim.slide_push_out, R.anim.slide_push_in, R.anim.slide_push_out);
    }

    /**
     * Presents a fragment identified by provided fragment class name
     * @param fragmentClassName Fragment class name
     */
    @Override
    public void presentFragment(final String fragmentClassName, ObjectMap inputArgs, UICallback dismissCallback) {
        // A present passes addToBackstack true, so the fragment is added over the current one and
        // a back press or removeTopFragment pops it off.
        performFragmentTransition(fragmentClassName, inputArgs, dismissCallback, true, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public void focusScreenTitle()
    {
        // Sending a focus event on the title moves screen-reader focus to the screen title.
        getScreenTitleView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Presents a fragment identified by provided fragment class name without animation
     * @param fragmentClassName Fragment class name
     */
    @Override
    public void presentFragmentWithoutAnimation(String fragmentClassName, ObjectMap inputArgs, final UICallback dismissCallback)
    {
        // Takes the same transition path as presentFragment: the fragment is added on top with its
        // own back-stack entry.
        performFragmentTransition(fragmentClassName, inputArgs, dismissCallback, true, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public void showCertChooserUI(int uiType, KeyChainAliasCallback certCallback) {
        // The chosen certificate alias is delivered to certCallback by the dialog helper.
        ViaDialogs.showIkeCertificateChooserDialog(this, uiType, certCallback);
    }

    /*
    * Show localized message
     */
    @Override
    public void showMessage(Status status, String msg, StringMap args) {
        // announce the message such that voice over will speak the error message
        //
        String announcement = AccessibilityUtils.buildBannerAnnouncement(status.getText(), msg, args);
        // The announcement is sent before the banner is shown, so screen readers speak the status,
        // message and details as the banner appears.
        AccessibilityUtils.sendAccessibilityAnnouncement(announcement, getApplicationContext());
        mMessageView.showMessage(status, msg, args);
    }

    /*
     * showDialog
     */
    @Override
    public void showDialog(DialogType type, String title, StringMap mapParams, UICallback callback)
    {
        // Each call inflates a new dialog view and adds it to the main frame layout; mDialogView
        // then points only at the newest one.
        mDialogView = UIFactory.getInstance().instantiateDialog(type);
        FrameLayout container = (FrameLayout) findViewById(R.id.mainFrameLayout);
        container.addView(mDialogView);
        mDialogView.showDialog(type, title, mapParams, callback);

    }

    @Override
    public void addConnectionLog(StringMap map) {

    }

    @Override
    public void closeDialog()
    {
        // Closes only the most recent dialog, and does nothing when none has been shown.
        if(mDialogView != null ) {
            mDialogView.closeDialog();
        }
    }

    /**
     * Customize styling
     */
    private void decorateActivity() {
        // Colours the toolbar with the window background colour so it blends with the screen.
        getNavigationToolbar().setBackgroundColor(CommonSDKUtils.getColor(R.color.window_background, getBaseContext()));
    }

    @Override
    public boolean needsContinuousRefresh()
        {
        // Reports no need for continuous refresh when there is no current fragment; otherwise the
        // current fragment decides.
        return getCurrentFragment() != null ? getCurrentFragment().needsContinuousRefresh() : false;
        }

    private Handler getUIMsgHandler() {
        return mUIMsgHandler;
    }

    private BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    private CustomIconButton getLeftNavItem() {
        return mLeftNavItem;
    }

    private void setLeftNavItem(CustomIconButton leftNavItem) {
        mLeftNavItem = leftNavItem;
    }

    private CustomIconButton getRightNavItem() {
        return mRightNavItem;
    }

    private void setRightNavItem(CustomIconButton rightNavItem) {
        mRightNavItem = rightNavItem;
    }

    private TextView getScreenTitleView() {
        return mTxtScreenTitle;
    }

    private void setScreenTitleView(TextView titleView) {
        mTxtScreenTitle = titleView;
    }

    public Toolbar getNavigationToolbar() {
        return mNavigationToolbar;
    }

    /**
     * Besides storing the toolbar, this makes it the activity's support action bar.
     */
    public void setNavigationToolbar(Toolbar navigationToolbar) {
        this.mNavigationToolbar = navigationToolbar;
        setSupportActionBar(navigationToolbar);
    }
}
