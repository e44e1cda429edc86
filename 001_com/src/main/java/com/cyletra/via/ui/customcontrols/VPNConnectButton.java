/*
 * A round VPN toggle button built from child views found after inflation: a shadow, an arc border,
 * a background and a two-panel content switcher. The public updateView recomputes everything from
 * the static state in UIApplicationStateInfo, so it must be called whenever that state changes.
 * The border is a two-layer LayerDrawable of ArcDrawables built once in initializeView, then
 * recolored by looking up its layers by id. Touches count only inside a circle centred in the
 * view, and pressing shrinks the view slightly and refreshes its shadow.
 */
package com.cyletra.via.ui.customcontrols;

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

import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.ui.drawables.ArcDrawable;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class VPNConnectButton extends FrameLayout {

	/**
	 * Layer ids set in initializeView: id 0 is the back full-circle ring and id 1 is the front
	 * arc. setBorderColorAndSweepAngle looks them up as the literals 0 and 1, so these values must
	 * stay in step with it.
	 */
	private static final int ID_VPN_BORDER_DRAWABLE_NONANIMATING = 0;
	private static final int ID_VPN_BORDER_DRAWABLE_ANIMATING = 1;

	/**
	 * While pressed, the view is scaled to 1 - 0.02 = 0.98 of its size on both axes.
	 */
	private static final float SHRINK_BY_PERCENTAGE = 0.02F;
	ActivityIndicatorViewSwitcher mApplicationInitStatusProgress;
	TextView mApplicationStatusTextView;
	View mBackgroundLayer;

	SpinnerView mBorderLayer;
	ImageView mControllerLogoImageView;
	/**
	 * The bitmap currently shown, kept so updateOEMLogo can skip resetting the same image by
	 * comparing references.
	 */
	Bitmap mOEMLogo;
	ShadowView mShadowLayer;
	ViewSwitcher mVPNButtonContentView;
	TextView mVPNHintTextView;
	TextView mVPNStatusTextView;

	public VPNConnectButton(final Context context) {
		super(context);
	}

	public VPNConnectButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public VPNConnectButton(final Context context, final AttributeSet attrs,
			final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The shadow is recomputed here because updateShadowAndBorder makes it transparent while
	 * isPressed() is true. The caller must therefore set the pressed state before calling this.
	 */
	private void onButtonPressed(final boolean value) {
		mBackgroundLayer.setPressed(value);
		updateShadowAndBorder();

		if (value) {
			setScaleX(1 - SHRINK_BY_PERCENTAGE);
			setScaleY(1 - SHRINK_BY_PERCENTAGE);
		} else {
			setScaleX(1);
			setScaleY(1);
		}

	}

	/**
	 * The front arc (id 1) gets the foreground color and the sweep, and the back ring (id 0) gets
	 * the background color. For example, a transparent back with a sweep of 360 draws a solid ring
	 * in the foreground color. This needs initializeView to have installed the LayerDrawable
	 * first, or the cast fails.
	 */
	private void setBorderColorAndSweepAngle(final int foreGroudnColor,
			final int backgroundColor, final float sweepAngle) {
		final LayerDrawable vpnBorder = (LayerDrawable) mBorderLayer
				.getBackground();
		ArcDrawable vpnBorderDrawable = (ArcDrawable) vpnBorder
				.findDrawableByLayerId(1);
		vpnBorderDrawable.setColor(foreGroudnColor);
		vpnBorderDrawable = (ArcDrawable) vpnBorder.findDrawableByLayerId(0);
		vpnBorderDrawable.setColor(backgroundColor);
		vpnBorderDrawable = (ArcDrawable) vpnBorder.findDrawableByLayerId(1);
		vpnBorderDrawable.setSweepAngle(sweepAngle);
		mBorderLayer.invalidate();
	}

	private void showApplicationInitStatusContentView() {
		// A ViewSwitcher holds at most two children, so when the target panel is not showing, one
		// showNext lands on it.
		if (mVPNButtonContentView.getCurrentView().getId() != R.id.applicationInitStatusContentView) {
			mVPNButtonContentView.showNext();
		}
	}

	private void showVPNStatusContentView() {
		if (mVPNButtonContentView.getCurrentView().getId() != R.id.vpnStatusContentView) {
			mVPNButtonContentView.showNext();
		}
	}

	private void startBorderAnimation() {
		mBorderLayer.startAnimation();
	}

	private void stopBorderAnimation() {
		mBorderLayer.stopAnimation();
	}

	private void updateApplicationInitializationStatus() {
		showApplicationInitStatusContentView();
		mApplicationInitStatusProgress
				.startProgressActivity(ActivityIndicatorView.Style.Default);
		mApplicationStatusTextView
				.setText(R.string.application_initialization_status);
		mApplicationStatusTextView.setTextColor(Color.BLACK);
	}

	/**
	 * Checks run in priority order: not yet initiated, then a profile available, then the
	 * no-profile panel.
	 */
	private void updateContentView() {
		if (!UIApplicationStateInfo.isApplicationInitiated()) {
			updateApplicationInitializationStatus();
		} else if (UIApplicationStateInfo.isVPNProfileAvailable()) {
			updateVPNConnectionStatus();
			updateOEMLogo();
		} else {
			updateVPNProfileNotAvailableStatus();
		}
	}

	/**
	 * If the state provides a logo, it replaces the current one only when it is a different
	 * object. If the state provides none, the bundled logo is decoded only while nothing is shown
	 * yet; an earlier provided logo stays on screen.
	 */
	private void updateOEMLogo() {
		if (UIApplicationStateInfo.getOEMLogo() != null) {
			if (mOEMLogo == UIApplicationStateInfo.getOEMLogo()) {
				return;
			}
			mOEMLogo = UIApplicationStateInfo.getOEMLogo();
		} else {
			if (mOEMLogo != null) {
				return;
			} else {
				mOEMLogo = BitmapFactory.decodeResource(getResources(),
						R.drawable.via_logo);

			}

		}
		mControllerLogoImageView.setImageBitmap(mOEMLogo);

	}

	/**
	 * The shadow is transparent whenever the view is pressed or disabled, otherwise it takes the
	 * color for the current state. CONNECTING and DISCONNECTING spin a partial arc over a white
	 * track, and the other states show a still, full ring.
	 */
	private void updateShadowAndBorder() {
		if (!UIApplicationStateInfo.isApplicationInitiated()) {
			setBorderColorAndSweepAngle(
					CommonSDKUtils.getColor(
							R.color.vpn_button_no_profile_color, getContext()),
					Color.TRANSPARENT, 360);
			updateShadowColor(!isPressed() && isEnabled() ? CommonSDKUtils
					.getColor(R.color.vpn_button_no_profile_shadow_color,
							getContext()) : Color.TRANSPARENT);
		} else if (UIApplicationStateInfo.isVPNProfileAvailable()) {
			switch (UIApplicationStateInfo.getVPNStatus()) {
			case CONNECTED:
				stopBorderAnimation();
				setBorderColorAndSweepAngle(
						CommonSDKUtils.getColor(R.color.vpn_button_connected_color,
								getContext()), Color.TRANSPARENT, 360);
				updateShadowColor(!isPressed() && isEnabled() ? CommonSDKUtils
						.getColor(R.color.vpn_button_connected_shadow_color,
								getContext()) : Color.TRANSPARENT);
				break;
			case CONNECTING:
				startBorderAnimation();
				setBorderColorAndSweepAngle(
						CommonSDKUtils.getColor(R.color.vpn_button_connecting_color,
								getContext()),
						Color.WHITE,
						getContext().getResources().getInteger(
								R.integer.vpn_button_border_sweep_angle));
				updateShadowColor(!isPressed() && isEnabled() ? CommonSDKUtils
						.getColor(R.color.vpn_button_connecting_shadow_color,
								getContext()) : Color.TRANSPARENT);
				break;
			case DISCONNECTING:
				startBorderAnimation();
				setBorderColorAndSweepAngle(
						CommonSDKUtils.getColor(R.color.vpn_button_disconnecting_color,
								getContext()),
						Color.WHITE,
						getContext().getResources().getInteger(
								R.integer.vpn_button_border_sweep_angle));
				updateShadowColor(!isPressed() && isEnabled() ? CommonSDKUtils
						.getColor(
								R.color.vpn_button_disconnecting_shadow_color,
								getContext()) : Color.TRANSPARENT);
				break;
			default:
				stopBorderAnimation();
				setBorderColorAndSweepAngle(
						CommonSDKUtils.getColor(R.color.vpn_button_disconnected_color,
								getContext()), Color.TRANSPARENT, 360);
				updateShadowColor(!isPressed() && isEnabled() ? CommonSDKUtils
						.getColor(
								R.color.vpn_button_disconnected_shadow_color,
								getContext()) : Color.TRANSPARENT);
				break;
			}
		} else {
			// With no profile, both layers share one color, so the ring looks solid whatever the
			// sweep.
			setBorderColorAndSweepAngle(
					CommonSDKUtils.getColor(
							R.color.vpn_button_no_profile_color, getContext()),
					CommonSDKUtils.getColor(
							R.color.vpn_button_no_profile_color, getContext()),
					360);
			updateShadowColor(!isPressed() && isEnabled() ? CommonSDKUtils
					.getColor(R.color.vpn_button_no_profile_shadow_color,
							getContext()) : Color.TRANSPARENT);
		}
	}

	private void updateShadowColor(final int shadowColor) {
		mShadowLayer.setShadowColor(shadowColor);
	}

	/**
	 * The first matching rule wins: KNOX-managed always disables, then not yet initiated disables.
	 * With a profile, the button is disabled only during network detection, and with no profile it
	 * is enabled. The background layer then mirrors the result so its drawable state matches.
	 */
	private void updateVPNButtonEnableState() {
		if (ViaApplication.getInstance().isKNOXManaged()) {
			setEnabled(false);
		} else if (!UIApplicationStateInfo.isApplicationInitiated()) {
			setEnabled(false);
		} else if (UIApplicationStateInfo.isVPNProfileAvailable()) {
			setEnabled(!UIApplicationStateInfo.isNetworkDetectionInProgress());
		} else {
			setEnabled(true);
		}
		mBackgroundLayer.setEnabled(isEnabled());

	}

	private void updateVPNConnectionStatus() {
		showVPNStatusContentView();
		// Every switch branch overwrites these empty defaults.
		String vpnButtonStatusTextString = "";
		String vpnButtonStatusHintString = "";

		switch (UIApplicationStateInfo.getVPNStatus()) {
			case DISCONNECTING:
				vpnButtonStatusTextString = getContext().getString(
						R.string.state_disconnecting);
				vpnButtonStatusHintString = getContext().getString(
						R.string.please_wait);
				break;
			case CONNECTED:
				vpnButtonStatusTextString = getContext().getString(
						R.string.state_connected);
				vpnButtonStatusHintString = getContext().getString(
						R.string.click_to_disconnect);
				break;
			// CONNECTING shows the same hint as CONNECTED, because a tap during connecting is
			// offered as a disconnect.
			case CONNECTING:
				vpnButtonStatusTextString = getContext().getString(
						R.string.state_connecting);
				vpnButtonStatusHintString = getContext().getString(
						R.string.click_to_disconnect);
				break;
			default:
				vpnButtonStatusTextString = getContext().getString(
						R.string.state_disconnected);
				vpnButtonStatusHintString = getContext().getString(
						R.string.click_to_connect);
				break;
		}

		mVPNStatusTextView.setText(vpnButtonStatusTextString);
		mVPNHintTextView.setText(vpnButtonStatusHintString);

	}

	private void updateVPNProfileNotAvailableStatus() {
		showApplicationInitStatusContentView();
		// The spinner is stopped, and its control view is cast to TextView to show a glyph string
		// in place of the progress indicator.
		mApplicationInitStatusProgress.stopProgressActivity();

		((TextView) mApplicationInitStatusProgress.getControlView())
				.setText(getContext().getString(R.string.FontIconVPNProfiles));
		mApplicationStatusTextView.setText(getResources().getString(
				R.string.vpn_button_download_profile_text));
		mApplicationStatusTextView.setTextColor(Color.BLUE);
	}

	protected void initializeView() {
		mShadowLayer = (ShadowView) findViewById(R.id.shadowLayer);
		mBorderLayer = (SpinnerView) findViewById(R.id.borderLayer);
		mBackgroundLayer = (View) findViewById(R.id.backgroundLayer);
		mVPNButtonContentView = (ViewSwitcher) findViewById(R.id.vpnButtonContentView);
		// If the switcher is missing, the content fields stay null and the update methods that use
		// them will throw.
		if (mVPNButtonContentView != null) {
			mControllerLogoImageView = (ImageView) mVPNButtonContentView
					.findViewById(R.id.controllerLogoImageView);
			mVPNStatusTextView = (TextView) mVPNButtonContentView
					.findViewById(R.id.vpnStatusTextView);
			mVPNHintTextView = (TextView) mVPNButtonContentView
					.findViewById(R.id.VpnStatusHintTextView);
			mApplicationStatusTextView = (TextView) mVPNButtonContentView
					.findViewById(R.id.applicationInitStatusTextView);
			mApplicationInitStatusProgress = (ActivityIndicatorViewSwitcher) mVPNButtonContentView
					.findViewById(R.id.applicationStatusSpinnerView);
		}
		final float borderWidth = getContext().getResources().getDimension(
				R.dimen.vpn_button_border_width);
		// The front arc starts at angle 0 with the configured partial sweep, in the connected
		// color. The back is a white full circle of the same stroke width.
		final ArcDrawable vpnBorderFrontDrawable = new ArcDrawable(0f,
				getContext().getResources().getInteger(
						R.integer.vpn_button_border_sweep_angle),
				CommonSDKUtils.getColor(R.color.vpn_button_connected_color,
						getContext()), borderWidth);
		final ArcDrawable vpnBorderBackDrawable = new ArcDrawable(0f, 360,
				Color.WHITE, borderWidth);

		final Drawable backgroundLayerDrawable = CommonSDKUtils.getDrawable(R.drawable.vpn_button_background,
				getContext());
		// LayerDrawable draws index 0 first, so the back ring sits below the front arc.
		final Drawable[] layers = new Drawable[2];
		layers[0] = vpnBorderBackDrawable;
		layers[1] = vpnBorderFrontDrawable;
		final LayerDrawable vpnBorderLayerList = new LayerDrawable(layers);
		vpnBorderLayerList.setId(0, ID_VPN_BORDER_DRAWABLE_NONANIMATING);
		vpnBorderLayerList.setId(1, ID_VPN_BORDER_DRAWABLE_ANIMATING);

		CommonSDKUtils.setBackground(mBorderLayer, (Drawable) vpnBorderLayerList);
		CommonSDKUtils.setBackground(mBackgroundLayer, backgroundLayerDrawable);
		mBorderLayer.setDrawingCacheEnabled(true);

		// The shadow gets the configured radius, zero offsets and black. Its visible color is set
		// later through setShadowColor.
		mShadowLayer.updateShadow(getContext().getResources().getDimension(
				R.dimen.vpn_button_shadow_radius), 0, 0, Color.BLACK);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initializeView();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		final float centerX = getWidth() / 2.0f;
		final float centerY = getHeight() / 2.0f;
		final float radius = getWidth() / 2.0f;
		final double distanceToCenter = Math.hypot(centerX - event.getX(),
				centerY - event.getY());
		if (distanceToCenter <= radius) {
			boolean result = false;
			result = super.onTouchEvent(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onButtonPressed(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The pressed flag is cleared before onButtonPressed, so the shadow is recomputed
				// for the unpressed view.
				setPressed(false);
				onButtonPressed(false);
				break;
			}
			return result;
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				onButtonPressed(false);
				break;
			}
			return false;
		}
	}

	public void updateView() {
		// Enable state comes first because updateShadowAndBorder reads isEnabled() when choosing
		// the shadow color.
		updateVPNButtonEnableState();
		updateShadowAndBorder();
		updateContentView();

	}

}
