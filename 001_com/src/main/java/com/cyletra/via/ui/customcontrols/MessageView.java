package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.model.Status;
import app.dialog.model.StringMap;

import com.cyletra.via.R;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;

/**
 * The MessageView is a control with a touch view and a message icon that indicates
 * a form of message state (success, warning, error) and some strings to indicate a
 * message feedback text for the information the user needs to be presented with.
 *
 * The message is hidden automatically after {@link #MESSAGE_BANNER_TIMEOUT} milliseconds.
 */
public class MessageView extends RelativeLayout {

	/** The message banner timeout. */
	public static final long MESSAGE_BANNER_TIMEOUT = 6000;

	/** The application specific  keys for the description and suggestion part of a message */
	public static final String MESSAGE_DESCRIPTION = "description";
	public static final String MESSAGE_SUGGESTION = "suggestion";

	/** The view that serves as the message container */
	private View messageView;
	/** The Textview for the main titletext of a message **/
	TextView mTitleTextView;
	/** The Textview for the main descriptiontext of a message **/
	TextView mDescriptionTextView;
	/** The font-icon textview for the main messagetext of a message **/
	TextView mMessageIcon;
	/** The button control that hides the message close message */
	Button mCloseButton;

	/**
	 * The hide message banner handler. We use a handler in order to enable the implementation of
	 * animation timeouts
	 */
	Handler mHideMessageBannerHandler = new Handler();

	/**
	 * Instantiates a new message view.
	 *
	 * @param context
	 *      The context object
	 */
	public MessageView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new message view.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 */
	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new message view.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 * @param defStyleAttr
	 *      The def style attr
	 */
	public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Instantiates a new message view.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 * @param defStyleAttr
	 *      The def style attr
	 * @param defStyleRes
	 *      The def style res id
	 */
	public MessageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Inits the view for MessageView control.
	 */
	private void initializeView() {
		// These ids must exist in the inflated layout. A missing close button fails when its
		// typeface is set below.
		messageView = findViewById(R.id.messageView);
		mTitleTextView = (TextView) findViewById(R.id.messageTitleTextView);
		mDescriptionTextView = (TextView) findViewById(R.id.messageDescriptionTextView);
		mMessageIcon = (TextView) findViewById(R.id.messageTypeIcon);
		mCloseButton = (Button) findViewById(R.id.closeMessageButton);

		String fontPath = getContext().getString(R.string.custom_icon_font_file_name);
		Typeface closeIconTypeFace = Typeface.createFromAsset(getContext().getAssets(), fontPath);
		if (null == closeIconTypeFace) {
			throw new IllegalStateException("Failed to create font icon typeface from " + fontPath);
		}
		mCloseButton.setTypeface(closeIconTypeFace);
		// A manual close cancels the pending auto-hide so it does not run against a later message.
		mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unscheduleHideMessageBannerOp();
				hideMessage();
			}
		});
	}

	boolean isShowing() {
		return getVisibility() == VISIBLE;
	}

	void scheduleHideMessageBannerOp() {
		mHideMessageBannerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideMessage();
			}
		}, MESSAGE_BANNER_TIMEOUT);
	}

	void unscheduleHideMessageBannerOp() {
		// A null token removes every callback and message on this handler, not just the hide
		// runnable.
		mHideMessageBannerHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Hides a shown message if there is any
	 */
	public void hideMessage() {
		// Only a VISIBLE banner animates out, so repeat hides do nothing. After the slide
		// animation starts, the view becomes INVISIBLE but still keeps its layout space.
		if (!isShowing()) {
			return;
		}

		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
		startAnimation(animation);
		setVisibility(INVISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initializeView();
	}

	/**
	 * The method that sets the text to the properties of the message view alongside the appropriate icon
	 * depending on the type of message you are passing in.
	 *
	 * @param messageStatus
	 *      The status of the message (success, warning, error)
	 * @param messageTitle
	 *      The string to display as the message title
	 * @param messageParameters
	 *      The string map that contains the description and suggestion strings values according to it's keys
	 */
	public void showMessage(Status messageStatus, String messageTitle, StringMap messageParameters) {
		// The title is required. Null parameters leave the earlier description text in place
		// instead of clearing it.
		if (null == messageTitle || messageTitle.isEmpty()) {
			throw new IllegalArgumentException("Provided message title is null or empty");
		}

		mTitleTextView.setText(messageTitle);

		if (null != messageParameters) {
			String description = messageParameters.get(MESSAGE_DESCRIPTION);
			String suggestion = messageParameters.get(MESSAGE_SUGGESTION);

			StringBuilder builder = new StringBuilder();
			if (null != description) {
				builder.append(description);
			}

			// A suggestion goes on a new line even when there is no description, so the text then
			// starts with a newline.
			if (null != suggestion) {
				builder.append("\n");
				builder.append(suggestion);
			}

			mDescriptionTextView.setText(builder.toString());
		}

		// A null status throws NullPointerException at this switch. Any other status clears the
		// icon but keeps the old colour and content description.
		switch (messageStatus) {
			case Success:
				String successIcon = getContext().getString(R.string.FontIconMessageSuccess);
				mMessageIcon.setText(successIcon);
				mMessageIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(successIcon));
				mMessageIcon.setTextColor(CommonSDKUtils.getColor(R.color.message_success_icon_background, getContext()));
				break;
			case Warning:
				String warningIcon = getContext().getString(R.string.FontIconMessageWarning);
				mMessageIcon.setText(warningIcon);
				mMessageIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(warningIcon));
				mMessageIcon.setTextColor(CommonSDKUtils.getColor(R.color.message_warning_icon_background, getContext()));
				break;
			case Error:
				String errorIcon = getContext().getString(R.string.FontIconMessageError);
				mMessageIcon.setText(errorIcon);
				mMessageIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(errorIcon));
				mMessageIcon.setTextColor(CommonSDKUtils.getColor(R.color.message_error_icon_background, getContext()));
				break;
			default:
				mMessageIcon.setText("");
				break;
		}

		// Showing the banner again restarts the 6000 ms timeout without replaying the slide-up
		// animation. Either path leaves exactly one hide pending.
		if (isShowing()) {
			unscheduleHideMessageBannerOp();
			scheduleHideMessageBannerOp();
		} else {
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
			startAnimation(animation);
			setVisibility(VISIBLE);
			scheduleHideMessageBannerOp();
		}
	}
}
