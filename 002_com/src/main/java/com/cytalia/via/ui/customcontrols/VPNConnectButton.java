package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.ui.drawables.ArcDrawable;
import com.cytalia.via.ui.utils.CommonSDKUtils;

/**
 * A fancy round button view for VPN connect button
 */
public class VPNConnectButton extends FrameLayout {
    // shrink by 2%
    private static final float SHRINK_BY_PERCENTAGE = 0.02F ;

    // layer ids of the border arc drawables
    private static final int ID_VPN_BORDER_DRAWABLE_NONANIMATING = 0;
    private static final int ID_VPN_BORDER_DRAWABLE_ANIMATING = 1;

    /**
     * This holds the last bitmap set on the logo view and is used only for the reference check in
     * updateOEMLogo.
     */
    Bitmap mOEMLogo;

    // shadow layer
    ShadowView mShadowLayer ;
    // used for the border around the button
    SpinnerView mBorderLayer ;
    // button background layer
    View mBackgroundLayer ;
    // content view which is basically a view-switcher to switch between VPN
    // connection status or application init status.
    ViewSwitcher mVPNButtonContentView;
    ImageView mControllerLogoImageView;
    TextView mVPNStatusTextView;
    TextView mVPNHintTextView;
    TextView mApplicationStatusTextView;
    ActivityIndicatorViewSwitcher mApplicationInitStatusProgress ;

    /**
     * Button ctor.
     *
     * @param context The application's environment.
     */
    public VPNConnectButton(Context context) {
        super(context);
    }

    /**
     * Button ctor.
     *
     * @param context The application's environment.
     * @param attrs   The set of attributes.
     */
    public VPNConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Button ctor.
     *
     * @param context  The application's environment.
     * @param attrs    The view attributes.
     * @param defStyle The defstyle attributes.
     */
    public VPNConnectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Performs the appropriate action when the button is pressed.
     *
     * @param pressed Whether the button is pressed or not.
     */
    private void onButtonPressed(boolean pressed) {
        mBackgroundLayer.setPressed(pressed);

        // update the color of shadow layer and border layer based on the clicked state
        updateShadowAndBorder();

        if (pressed) {
            // shrink the button by 2% when pressed
            setScaleX(1 - SHRINK_BY_PERCENTAGE);
            // Scales to 0.98 (1 - 0.02) about the view's pivot.
            setScaleY(1 - SHRINK_BY_PERCENTAGE);
        } else {
            // setting the button back to its original size
            setScaleX(1);
            setScaleY(1);
        }
    }

    /**
     * update the border color and sweep angle
     * param  @color - The color to set on the border
     * param  @animateColor - The color to set on the non-animating border layer
     * param  @sweepAngle - The sweep angle to set on the border
     */
    private void setBorderColorAndSweepAngle(int color, int animateColor, float sweepAngle) {
        LayerDrawable layerDrawable = (LayerDrawable) mBorderLayer.getBackground();
        ArcDrawable drawable = (ArcDrawable) layerDrawable.findDrawableByLayerId(ID_VPN_BORDER_DRAWABLE_ANIMATING);
        drawable.setColor(color);
        // update non-animating color
        ArcDrawable drawableNonAnimating = (ArcDrawable) layerDrawable.findDrawableByLayerId(ID_VPN_BORDER_DRAWABLE_NONANIMATING);
        // Despite its name, animateColor goes to the full 360-degree layer underneath. Passing 0,
        // which is fully transparent, hides that white ring so only the top arc shows.
        drawableNonAnimating.setColor(animateColor);
        // update sweep angle
        drawable.setSweepAngle(sweepAngle);
        mBorderLayer.invalidate();
    }

    /**
     * show application initialization status content view on the button
     */
    private void showApplicationInitStatusContentView() {
        View current = mVPNButtonContentView.getCurrentView();
        // showNext toggles between the two children, so it switches only when the other child is
        // showing. A switcher with no current view is left alone.
        if (current != null && current.getId() != R.id.applicationInitStatusContentView) {
            // switch to application init status view to show
            // application initialization status
            mVPNButtonContentView.showNext();
        }
    }

    /**
     * show VPN connection status content view on the button
     */
    private void showVPNStatusContentView() {
        View current = mVPNButtonContentView.getCurrentView();
        if (current != null && current.getId() != R.id.vpnStatusContentView) {
            // switch to VPN connection status view to show
            // VPN connection status
            mVPNButtonContentView.showNext();
        }
    }

    /**
     * Start the border rotation animation
     *
     */
    private void startBorderAnimation() {
        // starting the border animation
        mBorderLayer.startAnimation();
    }

    /**
     * Stop the border rotation animation
     *
     */
    private void stopBorderAnimation() {
        // stop the border animation
        mBorderLayer.stopAnimation();
    }

    /**
     * Updates the button layout for the application being initialized.
     *
     */
    private void updateApplicationInitializationStatus() {
        // show the application status content view when we are in initialization state
        showApplicationInitStatusContentView();

        // starting the animation
        mApplicationInitStatusProgress.startProgressActivity(ActivityIndicatorView.Style.Default);

        // update text to show about initialization status
        mApplicationStatusTextView.setText(R.string.application_initialization_status);
        mApplicationStatusTextView.setTextColor(Color.BLACK);
    }

    /**
     * Updates the button layout content view.
     */
    private void updateContentView() {

        // if state is not initialized, we will display application initialization status to
        // user. Otherwise, based on VPN profile availability, we will show either VPN
        // connection status or ask user to set up VPN profile.
        if (UIApplicationStateInfo.isApplicationInitiated() == false) {
            // before we are initialized, we will show application initiation status
            updateApplicationInitializationStatus();
        } else {
            if (UIApplicationStateInfo.isVPNProfileAvailable()) {
                // show VPN connection status
                updateVPNConnectionStatus();
                // The logo is refreshed only on the profile-available path, because that is the
                // only path that shows the status view holding it.
                updateOEMLogo();
            } else {
                // show a message to ask user to set up VPN profile
                updateVPNProfileNotAvailableStatus();
            }
        }
    }

    private void updateOEMLogo() {
        if (UIApplicationStateInfo.getOEMLogo() != null) {
            // Bitmaps are compared by reference. The same object from UIApplicationStateInfo skips
            // the image reset.
            if (mOEMLogo == UIApplicationStateInfo.getOEMLogo()) {
                // no need to update logo
                return;
            } else {
                mOEMLogo = UIApplicationStateInfo.getOEMLogo();
            }
        } else {
            // With no OEM logo provided, any bitmap already shown is kept, including an earlier
            // OEM logo. The bundled logo is decoded only when nothing has been shown yet.
            if (mOEMLogo != null) {
                return;
            } else {
                mOEMLogo = BitmapFactory.decodeResource(this.getResources(), R.drawable.via_logo);
            }
        }

        mControllerLogoImageView.setImageBitmap(mOEMLogo);
    }

    /**
     * Updates the border drawable based on VPN status(Connecting, Connected,
     * etc...)
     */
    @SuppressWarnings("deprecation")
    private void updateShadowAndBorder() {

        int shadowColor = 0x0;
        // The checks run in the same order as updateContentView: first initialization, then
        // profile, then VPN status. Each branch returns after setting the shadow, so only one
        // style is ever applied.
        if (UIApplicationStateInfo.isApplicationInitiated() == false) {
            setBorderColorAndSweepAngle(CommonSDKUtils.getColor(R.color.vpn_button_no_profile_color, getContext()), 0, 360F);
            // if current view is pressed, we will make shadow invisible, otherwise, we will
            // make shadow visible
            shadowColor = isPressed() == false && isEnabled() ? CommonSDKUtils.getColor(R.color.vpn_button_no_profile_shadow_color, getContext()) : 0x0;
            updateShadowColor(shadowColor);
            return;
        }

        if (UIApplicationStateInfo.isVPNProfileAvailable() == false) {
            // we will ask user to config VPN profile
            setBorderColorAndSweepAngle(CommonSDKUtils.getColor(R.color.vpn_button_no_profile_color, getContext()), CommonSDKUtils.getColor(R.color.vpn_button_no_profile_color, getContext()), 360F);
            // if current view is pressed, we will make shadow invisible, otherwise, we will
            // make shadow visible
            shadowColor = isPressed() == false && isEnabled() ? CommonSDKUtils.getColor(R.color.vpn_button_no_profile_shadow_color, getContext()) : 0x0;
            updateShadowColor(shadowColor);
            return;
        }

        // update border color and animation status
        switch (UIApplicationStateInfo.getVPNStatus()) {
            case CONNECTING:
                // running the animation
                startBorderAnimation();
                // using white as color for the non-animating border
                setBorderColorAndSweepAngle(CommonSDKUtils.getColor(R.color.vpn_button_connecting_color, getContext()), Color.WHITE,
                        getContext().getResources().getInteger(R.integer.vpn_button_border_sweep_angle));
                // update shadow color
                shadowColor = isPressed() == false && isEnabled() ? CommonSDKUtils.getColor(R.color.vpn_button_connecting_shadow_color, getContext()) : 0x0;
                updateShadowColor(shadowColor);
                return;

            case DISCONNECTING:
                // running the animation
                startBorderAnimation();
                // use disconnecting color for border
                setBorderColorAndSweepAngle(CommonSDKUtils.getColor(R.color.vpn_button_disconnecting_color, getContext()), Color.WHITE,
                        getContext().getResources().getInteger(R.integer.vpn_button_border_sweep_angle));
                // update shadow color
                shadowColor = isPressed() == false && isEnabled() ? CommonSDKUtils.getColor(R.color.vpn_button_disconnecting_shadow_color, getContext()) : 0x0;
                updateShadowColor(shadowColor);
                return;

            case CONNECTED:
                // stop animation
                stopBorderAnimation();
                // use connected color for border
                setBorderColorAndSweepAngle(CommonSDKUtils.getColor(R.color.vpn_button_connected_color, getContext()), 0, 360F);
                // update shadow color
                shadowColor = isPressed() == false && isEnabled() ? CommonSDKUtils.getColor(R.color.vpn_button_connected_shadow_color, getContext()) : 0x0;
                updateShadowColor(shadowColor);
                return;
                
            // Suspended uses the connecting colors and the spinning arc, so it looks the same as
            // connecting.
            case SUSPENDED:
                // running the animation
                startBorderAnimation();
                // using white as color for the non-animating border
                setBorderColorAndSweepAngle(CommonSDKUtils.getColor(R.color.vpn_button_connecting_color, getContext()), Color.WHITE,
                        getContext().getResources().getInteger(R.integer.vpn_button_border_sweep_angle));
                // update shadow color
                shadowColor = isPressed() == false && isEnabled() ? CommonSDKUtils.getColor(R.color.vpn_button_connecting_shadow_color, getContext()) : 0x0;
                updateShadowColor(shadowColor);
                return;

            // Disconnected and any other status fall through to a static full ring.
            default:
                // stop animation
                stopBorderAnimation();
                // use disconnected color for border
                setBorderColorAndSweepAngle(CommonSDKUtils.getColor(R.color.vpn_button_disconnected_color, getContext()), 0, 360F);
                // update shadow color
                shadowColor = isPressed() == false && isEnabled() ? CommonSDKUtils.getColor(R.color.vpn_button_disconnected_shadow_color, getContext()) : 0x0;
                updateShadowColor(shadowColor);
                return;
        }
    }

    /**
     * update shadow color.
     *
     */
    private void updateShadowColor(int color) {
        mShadowLayer.setShadowColor(color);
    }

    /**
     * Update enable/disable state of button based on following logic,
     *
     * VPN button is disabled when:
     *
     * 1. it is Knox managed.
     * 2. the application is not yet initialized.
     * 3. network detection is in progress.
     *
     */
    @SuppressWarnings("deprecation")
    private void updateVPNButtonEnableState() {
        // Knox management overrides every other state and keeps the button disabled.
        if (ViaApplication.getInstance().isKNOXManaged()) {
            setEnabled(false);
        } else if (UIApplicationStateInfo.isApplicationInitiated() == false) {
            setEnabled(false);
        } else {
            // Network detection disables the button only when a profile exists. Without a profile,
            // the button stays enabled.
            if (UIApplicationStateInfo.isVPNProfileAvailable()) {
                // button is considered as disabled if network detection is in progress
                setEnabled(!UIApplicationStateInfo.isNetworkDetectionInProgress());
            } else {
                setEnabled(true);
            }
        }

        // The background child mirrors the enabled state so its drawable can show the disabled
        // look.
        mBackgroundLayer.setEnabled(isEnabled());
    }

    /**
     * Updates the button layout.
     */
    @SuppressWarnings("deprecation")
    private void updateVPNConnectionStatus() {

        // show VPN connection status
        showVPNStatusContentView();

        // update status text and hint text based on VPN status
        String statusText;
        String hintText;

        // Connecting and connected both offer disconnect. Disconnecting and suspended ask the user
        // to wait.
        switch (UIApplicationStateInfo.getVPNStatus()) {
            case CONNECTING:
                statusText = getContext().getString(R.string.state_connecting);
                hintText = getContext().getString(R.string.click_to_disconnect);
                break;

            case DISCONNECTING:
                statusText = getContext().getString(R.string.state_disconnecting);
                hintText = getContext().getString(R.string.please_wait);
                break;

            case CONNECTED:
                statusText = getContext().getString(R.string.state_connected);
                hintText = getContext().getString(R.string.click_to_disconnect);
                break;

            case SUSPENDED:
                statusText = getContext().getString(R.string.state_suspended);
                hintText = getContext().getString(R.string.please_wait);
                break;
                
            default:
                statusText = getContext().getString(R.string.state_disconnected);
                hintText = getContext().getString(R.string.click_to_connect);
                break;
        }

        // update VPN connection status text
        mVPNStatusTextView.setText(statusText);
        mVPNHintTextView.setText(hintText);
    }

    /**
     * Show a msg to ask user to set up VPN profile
     */
    private void updateVPNProfileNotAvailableStatus() {
        // show application status content view
        showApplicationInitStatusContentView();

        // stopping the animation
        mApplicationInitStatusProgress.stopProgressActivity();

        ((TextView) mApplicationInitStatusProgress.getControlView()).setText(getContext().getString(R.string.FontIconVPNProfiles));

        // update text to ask user to download a profile
        mApplicationStatusTextView.setText(getResources().getString(R.string.vpn_button_download_profile_text));
        // The no-profile text is blue, while the initialization text is black.
        mApplicationStatusTextView.setTextColor(Color.BLUE);
    }

    /**
     * Initialize the VPN connect button.
     *
     */
    protected void initializeView() {
        // initialize child view
        mShadowLayer = (ShadowView) findViewById(R.id.shadowLayer);
        mBorderLayer = (SpinnerView) findViewById(R.id.borderLayer);
        mBackgroundLayer = findViewById(R.id.backgroundLayer);
        mVPNButtonContentView = (ViewSwitcher) findViewById(R.id.vpnButtonContentView);
        // If the content switcher is absent, all of its child fields stay null.
        if (mVPNButtonContentView != null) {
            mControllerLogoImageView = (ImageView) mVPNButtonContentView.findViewById(R.id.controllerLogoImageView);
            mVPNStatusTextView = (TextView) mVPNButtonContentView.findViewById(R.id.vpnStatusTextView);
            mVPNHintTextView = (TextView) mVPNButtonContentView.findViewById(R.id.VpnStatusHintTextView);
            mApplicationStatusTextView = (TextView) mVPNButtonContentView.findViewById(R.id.applicationInitStatusTextView);
            mApplicationInitStatusProgress = (ActivityIndicatorViewSwitcher) mVPNButtonContentView.findViewById(R.id.applicationStatusSpinnerView);
        }

        // the border width
        float width = getContext().getResources().getDimension(R.dimen.vpn_button_border_width);

        // create the drawable for the round border layer
        ArcDrawable drawable = new ArcDrawable(0, getContext().getResources().getInteger(R.integer.vpn_button_border_sweep_angle), CommonSDKUtils.getColor(R.color.vpn_button_connected_color, getContext()), width);
        // Layer order matters: the full white ring is index 0 and is drawn first. The arc at index
        // 1 is drawn over it.
        ArcDrawable drawableNonAnimating = new ArcDrawable(0, 360F, Color.WHITE, width);

        // create button background drawable
        Drawable drawableBackground = CommonSDKUtils.getDrawable(R.drawable.vpn_button_background, getContext());

        // create LayerDrawable from above 2 arc drawables
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawableNonAnimating,
                                                                       drawable});

        // set id's for arc drawables so that we can find it later
        layerDrawable.setId(0, ID_VPN_BORDER_DRAWABLE_NONANIMATING);
        // Ids equal the layer indexes here, and setBorderColorAndSweepAngle finds the layers by
        // these ids.
        layerDrawable.setId(1, ID_VPN_BORDER_DRAWABLE_ANIMATING);

        // setting the background to the 2 child layers
        CommonSDKUtils.setBackground(mBorderLayer, layerDrawable);
        CommonSDKUtils.setBackground(mBackgroundLayer, drawableBackground);
        mBorderLayer.setDrawingCacheEnabled(true);

        // set the shadow color layer of button to black
        mShadowLayer.updateShadow(getContext().getResources().getDimension(R.dimen.vpn_button_shadow_radius),
                                  0, 0, Color.BLACK) ;
    }

    /**
     * Initialize the button once it has been inflated from XML
     *
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups need the inflated children, which is why initialization runs here and not
        // in the constructors.
        initializeView();
    }

    /**
     * Callback to handle a touch event.
     *
     * @param event The motion event to process
     * @return Whether the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves a disabled button's touches unconsumed, so no pressed or shrunk
        // state is ever shown for it.
        if (!isEnabled()) {
            // disable touch action if this button is disabled.
            return false;
        }

        // check if button is pressed through a circle
        float xCenter = getWidth() / 2F;
        float yCenter = getHeight() / 2F;
        // The radius is taken from the width alone, so the hit circle matches the drawn button
        // only while the view is square.
        float radius = getWidth() / 2F;

        // Only touches inside the inscribed circle count. With a width of 200, the center is
        // (100,100) and the radius is 100, so a touch at (10,10) is about 127 away and is
        // rejected.
        double distance = Math.hypot(xCenter - event.getX(), yCenter - event.getY());
        if (distance <= radius) {
            // The superclass handles the event first, so click dispatch and any pressed state it
            // sets come before the scale and shadow update.
            boolean returnValue = super.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onButtonPressed(true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setPressed(false);
                    onButtonPressed(false);
                    break;
            }

            return returnValue;
        } else {
            // A press that started inside and ended outside the circle is cleared here, so the
            // button does not stay shrunk and shadowless. The event is still reported as
            // unhandled.
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setPressed(false);
                    onButtonPressed(false);
                    break;
            }
            return false;
        }
    }

    /**
     * Update the view to reflect the application and VPN state.
     */
    public void updateView() {

        // Enable state is set first because updateShadowAndBorder reads isEnabled() to pick the
        // shadow color, and a stale value would leave the shadow wrong until the next update.
        updateVPNButtonEnableState();

        updateShadowAndBorder();

        updateContentView();

    }
}
