/*
 * Helpers for screen-reader support. They build announcement text from a title, a message and an
 * extras map, strip click semantics from a view's accessibility node, map short icon codes to
 * spoken labels, read the system accessibility setting, and send announcement events.
 * sendAccessibilityAnnouncement depends on isAccessibilityEnabled and sends only when that setting
 * reads 1.
 */
package com.cytalia.via.ui.utils;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.cytalia.via.Log;

import model.ParamMap;

public class AccessibilityUtils {

    /**
     * Title and message are each followed by a newline; the description comes next, and the
     * suggestion is placed after a newline. Example: title "Error", null message, description "D",
     * suggestion "S" gives "Error\nD\nS". All-null input gives "". A non-String extras value fails
     * the cast.
     */
    public static String buildBannerAnnouncement(String errorTitle, String errorMessage, ParamMap extras) {
        StringBuilder soundBytesStringBuilder = new StringBuilder();
        if (errorTitle != null) {
            soundBytesStringBuilder.append(errorTitle);
            soundBytesStringBuilder.append("\n");
        }
        if (errorMessage != null) {
            soundBytesStringBuilder.append(errorMessage);
            soundBytesStringBuilder.append("\n");
        }

        if (extras != null) {
            String description = (String) extras.get("description");
            String suggestion = (String) extras.get("suggestion");
            if (description != null) {
                soundBytesStringBuilder.append(description);
            }
            if (suggestion != null) {
                soundBytesStringBuilder.append("\n");
                soundBytesStringBuilder.append(suggestion);
            }
        }
        return soundBytesStringBuilder.toString();
    }

    public static void disableDoubleTapToActivate(View view) {
        // Attach an AccessibilityDelegate to the view
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Remove the click action so no double-tap hint is announced
                info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                // This changes only the node info that accessibility services see; the view's own
                // click handling is left as it is.
                info.setClickable(false);
                // Add a clear-focus action with an empty label
                final AccessibilityNodeInfoCompat.AccessibilityActionCompat accessibilityActionCompat =
                        new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLEAR_FOCUS, "");
                // A clear-focus action with an empty label is added in place of the removed click
                // action.
                info.addAction(accessibilityActionCompat);
            }
        });
    }

    /**
     * Maps a font icon code to an accessibility-friendly description.
     * These strings are read by TalkBack for visually impaired users.
     *
     * @param resId The font icon code
     * @return A descriptive string for the icon, or "image" as a fallback
     */
    public static String getAccessibilityStringForFontIcon(String resId) {
        // The match is an exact, case-sensitive String switch; a null code throws, and codes not
        // listed here, such as "3" or "D", fall through to "image".
        switch (resId) {
            case "1":
                return "VIA VPN Image";
            case "2":
                return "Settings";
            case "4":
                return "Network image";
            case "5":
                return "Logs image";
            case "6":
                return "Certificates image";
            case "7":
                return "VPN Profiles image";
            case "8":
                return "About image";
            case "A":
                return "Trusted Network Image";
            case "B":
                return "Untrusted Network Image";
            case "C":
                return "Unknown Network Image";
            case "E":
                return "I P S E C Security Image";
            case "F":
                return "SSL Security Image";
            case "G":
                return "Split Tunnel Image";
            case "H":
                return "Full Tunnel Image";
            case "J":
                return "Close Button Image";
            case "M":
                return "Error";
            case "N":
                return "Success";
            case "O":
                return "Warning";
            case "Done":
                return "Done";
            case "Save":
                return "Save";
            case "Cancel":
                return "Cancel";
            default:
                return "image";
        }
    }

    // Get Accessibility state
    public static int isAccessibilityEnabled(Context mContext) {
        // Stays 0 when the setting is missing, so a device without the setting counts as disabled.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.i("ArubaVia", "accessibilityEnabled = " + accessibilityEnabled);

            return accessibilityEnabled;
        } catch (Settings.SettingNotFoundException e) {
            Log.i("ArubaVia", "Error finding setting, default accessibility to not found: " + e.getMessage());
        }
        return accessibilityEnabled;
    }

    /**
     * Send voice feedback
     *
     * @param Message The message that needs to be converted to voice
     * @param mContext Context of activity/component
     */

    public static void sendAccessibilityAnnouncement(String Message, Context mContext) {
        // Sends only when the setting equals exactly 1; any other value makes this a silent no-op.
        if (isAccessibilityEnabled(mContext) == 1) {
            AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // The event is taken from the platform's event pool, and the message is added to its
            // text list.
            AccessibilityEvent a11yAlert = AccessibilityEvent.obtain();
            a11yAlert.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            a11yAlert.getText().add(Message);

            ///Send event to Accessibility Service
            if (null != am)
                am.sendAccessibilityEvent(a11yAlert);
        }
    }
}
