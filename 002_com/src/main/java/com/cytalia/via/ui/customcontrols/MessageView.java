package com.cytalia.via.ui.customcontrols;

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

import com.cytalia.via.R;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ParamMap;
import model.Status;

public class MessageView extends RelativeLayout {

    public static final String MESSAGE_DESCRIPTION = "description";
    public static final String MESSAGE_SUGGESTION = "suggestion";

    public MessageView(Context context) { super(context); }

    public MessageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public MessageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    public static final long MESSAGE_BANNER_TIMEOUT = 6000; // 6 seconds of message banner on screen

    TextView mTitleTextView;
    TextView mDescriptionTextView;
    TextView mMessageIcon;
    Button mCloseButton;

    /**
     * Created with the view, so it posts to the looper of the thread that constructs the view.
     */
    Handler mHideMessageBannerHandler = new Handler();

    private View messageView;

    /**
     * Runs only from onFinishInflate. A view built in code leaves these fields null, and
     * showMessage will then throw.
     */
    private void initializeView() {
        messageView = findViewById(R.id.messageView);

        mTitleTextView = (TextView) findViewById(R.id.messageTitleTextView);
        mDescriptionTextView = (TextView) findViewById(R.id.messageDescriptionTextView);
        mMessageIcon = (TextView) findViewById(R.id.messageTypeIcon);

        mCloseButton = (Button) findViewById(R.id.closeMessageButton);
        String customIconFileName = this.getContext().getString(R.string.custom_icon_font_file_name);
        Typeface fontIconTypeface = Typeface.createFromAsset(this.getContext().getAssets(), customIconFileName);

        if(fontIconTypeface == null)
            throw new IllegalStateException("Failed to create font icon typeface from " + customIconFileName);

        mCloseButton.setTypeface(fontIconTypeface);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending timed hide before hiding now, so no stale hide is left
                // queued.
                unscheduleHideMessageBannerOp();
                hideMessage();
            }
        });
    }

    /**
     * Hides message if it is showing
     */
    public void hideMessage() {

        if (!isShowing())
            return;

        // The parent keeps drawing a child while it has an animation, so the slide-down still
        // plays after INVISIBLE. isShowing turns false at once.
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_down);

        startAnimation(animation);

        this.setVisibility(View.INVISIBLE);
    }

    /**
     *
     * @return True if banner is showing, false otherwise
     */
    boolean isShowing() {
        // Both INVISIBLE and GONE count as not showing.
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * Called when all sub views of this container have been inflated. Field or component
     * initialization is done here through findViewById calls.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initializeView();
    }

    /**
     * After 6000 ms the banner hides. If it is already hidden, hideMessage returns without doing
     * anything.
     */
    void scheduleHideMessageBannerOp() {
        mHideMessageBannerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideMessage();
            }
        }, MESSAGE_BANNER_TIMEOUT);
    }

    /**
     * Shows message to user.
     * @param messageType Type of message. Available message types are:
     *  <ul>
     *  <li>{@link Status#Error}</li>
     *  <li>{@link Status#Success}</li>
     *  <li>{@link Status#Warning}</li>
     * </ul>
     *
     * If a message is already showing, it is replaced and its hide timer is restarted.
     *
     * @param messageTitle Message title.
     * @param messageInfo Messages details represented as a map with the keys
     *                    MESSAGE_DESCRIPTION and MESSAGE_SUGGESTION.
     *                    May be null.
     */
    public void showMessage(Status messageType, String messageTitle, ParamMap messageInfo) {

        // A null messageType makes the switch below throw.
        if (messageTitle == null || messageTitle.isEmpty())
            throw new IllegalArgumentException("Provided message title is null or empty");

        mTitleTextView.setText(messageTitle);

        // A null map leaves the previous description text in place.
        if (messageInfo != null) {
            String description = (String) messageInfo.get(MESSAGE_DESCRIPTION);
            String suggestion = (String) messageInfo.get(MESSAGE_SUGGESTION);
            StringBuilder descriptionText = new StringBuilder();
            if (description != null)
                descriptionText.append(description);
            // The suggestion always goes on a new line, even when the description is absent.
            if (suggestion != null) {
                descriptionText.append("\n");
                descriptionText.append(suggestion);
            }

            mDescriptionTextView.setText(descriptionText.toString());
        }

        switch (messageType) {
            case Warning:
                String warningIcon = getContext().getString(R.string.FontIconMessageWarning);
                mMessageIcon.setText(warningIcon);
                mMessageIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(warningIcon));
                mMessageIcon.setTextColor(CommonSDKUtils.getColor(R.color.message_warning_icon_background, getContext()));
                break;
            case Success:
                String successIcon = getContext().getString(R.string.FontIconMessageSuccess);
                mMessageIcon.setText(successIcon);
                mMessageIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(successIcon));
                mMessageIcon.setTextColor(CommonSDKUtils.getColor(R.color.message_success_icon_background, getContext()));
                break;
            case Error:
                String errorIcon = getContext().getString(R.string.FontIconMessageError);
                mMessageIcon.setText(errorIcon);
                mMessageIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(errorIcon));
                mMessageIcon.setTextColor(CommonSDKUtils.getColor(R.color.message_error_icon_background, getContext()));
                break;
            default:
                // The glyph and content description are cleared. The color from the previous
                // message stays.
                mMessageIcon.setText("");
                mMessageIcon.setContentDescription(null);
        }

        // If we already have a message banner on screen - stop hide timer cos we're extending it
        // and reset the hide timer.
        if (isShowing()) {
            // Content is swapped in place with no slide, and the full 6 seconds start again from
            // now.
            unscheduleHideMessageBannerOp();
            scheduleHideMessageBannerOp();
        } else {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
            startAnimation(animation);
            setVisibility(View.VISIBLE);
            unscheduleHideMessageBannerOp();
            scheduleHideMessageBannerOp();
        }
    }

    void unscheduleHideMessageBannerOp() {
        // removes all pending hide operations posted to this handler
        mHideMessageBannerHandler.removeCallbacksAndMessages(null);
    }
}
