package com.cyletra.via.ui.utils;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.dialog.model.StringMap;

import com.cyletra.via.Log;

/**
 * Static helpers for spoken accessibility output. None of them keep any state between calls.
 */
public class AccessibilityUtils
{
    /**
     * Builds a single announcement message given a title, message and a map containing
     * any other text that needs to be announced.
     *
     * @param title Title of the message
     * @param message Message Content
     * @param additionalContent map containing other text that needs to be announced
     * @return announcement message assembled from the given information
     */
    public static String buildBannerAnnouncement(String title, String message, StringMap additionalContent)
    {
        // The order is fixed: title, message, description, suggestion. If every input is null, the
        // result is an empty string.
        StringBuilder builder = new StringBuilder();
        if(title != null) {
            builder.append(title);
            builder.append("\n");
        }

        if(message != null) {
            builder.append(message);
            builder.append("\n");
        }

        if(additionalContent != null) {
            String description = additionalContent.get("description");
            String suggestion = additionalContent.get("suggestion");
            // No newline is added after the description. A suggestion always gets a newline in
            // front of it, even when there is no description. For example, title "A" with only
            // suggestion "S" gives "A\n\nS".
            if(description != null) {
                builder.append(description);
            }
            if (suggestion != null) {
                builder.append("\n");
                builder.append(suggestion);
            }
        }

        return builder.toString();
    }


    /**
     * Reads the system accessibility setting.
     *
     * @param context context used to get access to the content resolver to check system setting
     * @return the value of the accessibility setting (1 if enabled), or 0 if it cannot be found.
     */
    public static int isAccessibilityEnabled(Context context) {
        // This stays 0 when the setting cannot be found, so a missing setting is treated the same
        // as disabled.
        int accessibilityState = 0;
        try {
            accessibilityState = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.i("ArubaVia", "accessibilityEnabled = " + accessibilityState);
        } catch (Settings.SettingNotFoundException e) {
            Log.i("ArubaVia", "Error finding setting, default accessibility to not found: " + e.getMessage());
        }

        return accessibilityState;
    }


    /**
     * Sends an announcement for any UI that is not triggered to be read by talkback
     *
     * @param text text to be announced
     * @param context context used to get the accessibility service
     */
    public static void sendAccessibilityAnnouncement(String text, Context context) {
        int accessibilityState = isAccessibilityEnabled(context);
        // Only a value of exactly 1 counts as enabled. Any other value means nothing is announced.
        if (accessibilityState == 1) { // If accessibility is on
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // The event is created before the manager is checked. If the manager is null, the
            // announcement is silently dropped.
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);
            if(accessibilityManager != null) {
                accessibilityManager.sendAccessibilityEvent(event);
            }
        }
    }

    /**
     * Removes the double tap that is added when talkback is turned on
     *
     * @param view view to get focus
     */
    public static void disableDoubleTapToActivate(View view)
    {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Adds a clear-focus action with an empty label on top of the default actions. The
                // click action from the defaults is removed so no double-tap hint is announced.
                info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                info.setClickable(false);
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLEAR_FOCUS, ""));
            }
        });
    }

    /**
     * Maps icon-font codes to spoken labels, and any unknown code reads as "image". A null
     * argument throws NullPointerException, because Java switch on a String does.
     */
    public static String getAccessibilityStringForFontIcon(String accessibilityString){
            switch (accessibilityString)
            {
                case "1"                    : return "VIA VPN Image";
                case "2"                    : return "Settings";
                case "4"                    : return "Network image";
                case "5"                    : return "Logs image";
                case "6"                    : return "Certificates image";
                case "7"                    : return "VPN Profiles image";
                case "8"                    : return "About image";
                case "Cancel"               : return "Cancel";
                case "Done"                 : return "Done";
                case "Save"                 : return "Save";
                case "A"                    : return "Trusted Network Image";
                case "B"                    : return "Untrusted Network Image";
                case "C"                    : return "Unknown Network Image";
                case "E"                    : return "I P S E C Security Image";
                case "F"                    : return "SSL Security Image";
                case "G"                    : return "Split Tunnel Image";
                case "H"                    : return "Full Tunnel Image";
                case "J"                    : return "Close Button Image";
                case "M"                    : return "Error";
                case "N"                    : return "Success";
                case "O"                    : return "Warning";
                default                     : return "image";
            }
        }
    }
