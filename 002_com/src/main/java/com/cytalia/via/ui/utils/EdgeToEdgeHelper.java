package com.cytalia.via.ui.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cytalia.via.Log;

/**
 * Utility class to help implement edge-to-edge UI for Android 11+ (API 30+)
 * and handle backward compatibility for API 21-29.
 *
 * This helper provides methods to properly handle:
 * - Status bar and navigation bar transparency
 * - Window insets for system UI elements
 * - Fullscreen layout editing with proper padding
 */
public class EdgeToEdgeHelper {

    /**
     * Enables edge-to-edge UI for the given activity.
     * For API 30+ (Android 11+), uses modern WindowCompat API.
     * For API 21-29 (Android 5.0-10.0), uses legacy flags for backward compatibility.
     *
     * @param activity The activity to enable edge-to-edge UI for
     */
    public static void enableEdgeToEdge(Activity activity) {
        int apiLevel = Build.VERSION.SDK_INT;
        Log.d("ArubaVia", "Enabling edge-to-edge UI for API " + apiLevel);

        Window window = activity.getWindow();

        if (apiLevel >= Build.VERSION_CODES.R) {
            // API 30+ (Android 11+): let content draw behind the system bars
            Log.d("ArubaVia", "Using modern WindowCompat.setDecorFitsSystemWindows for API 30+");
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            // API 21-29 (Android 5.0-10.0): Use legacy flags for backward compatibility
            Log.d("ArubaVia", "Using legacy setSystemUiVisibility for API 21-29");
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

            // Always apply light status bar for light theme - use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // Always use light status bar

            Log.d("ArubaVia", "Applied light status bar for light theme");

            // For API 26+ (Android 8.0+), also set light navigation bar
            if (apiLevel >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                Log.d("ArubaVia", "Applied light navigation bar for light theme");
            }

            window.getDecorView().setSystemUiVisibility(flags);
        }

        Log.d("ArubaVia", "Edge-to-edge UI setup completed");
    }

    /**
     * Handles window insets for proper fullscreen layout by applying padding
     * for system bars (status bar, navigation bar).
     *
     * @param activity The activity to handle insets for
     * @param navigationToolbarId Resource ID of the navigation toolbar
     * @param mainFrameLayoutId Resource ID of the main frame layout
     * @param messageViewId Resource ID of the message view (optional, can be 0)
     */
    public static void handleWindowInsets(Activity activity,
                                        final int navigationToolbarId,
                                        final int mainFrameLayoutId,
                                        final int messageViewId) {
        ViewCompat.setOnApplyWindowInsetsListener(
                activity.findViewById(android.R.id.content),
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                        Log.d("ArubaVia", "Applying window insets for edge-to-edge UI");

                        // Insets for status bar (top)
                        int insetTop = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                        // Insets for navigation bar (bottom)
                        int insetBottom = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                        // Insets for horizontal navigation bar (left/right)
                        int insetLeft = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
                        int insetRight = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).right;

                        Log.d("ArubaVia", String.format("Window insets - top: %d, bottom: %d, left: %d, right: %d",
                                insetTop, insetBottom, insetLeft, insetRight));

                        // Apply padding to navigation toolbar to avoid status bar overlap
                        View navigationToolbar = activity.findViewById(navigationToolbarId);
                        if (navigationToolbar != null) {
                            ViewCompat.setPaddingRelative(navigationToolbar,
                                    insetLeft,    // start
                                    insetTop,     // top
                                    insetRight,   // end
                                    0);           // bottom
                            Log.d("ArubaVia", "Applied insets to navigation toolbar");
                        }

                        // Apply padding to main frame layout to avoid bottom navigation overlap
                        View mainFrameLayout = activity.findViewById(mainFrameLayoutId);
                        if (mainFrameLayout != null) {
                            ViewCompat.setPaddingRelative(mainFrameLayout,
                                    0,             // start
                                    0,             // top
                                    0,             // end
                                    insetBottom);  // bottom
                            Log.d("ArubaVia", "Applied insets to main frame layout");
                        }

                        // Apply padding to message view if specified
                        if (messageViewId != 0) {
                            View messageView = activity.findViewById(messageViewId);
                            if (messageView != null) {
                                ViewCompat.setPaddingRelative(messageView,
                                        insetLeft,    // start
                                        0,            // top
                                        insetRight,   // end
                                        0);           // bottom
                                Log.d("ArubaVia", "Applied insets to message view");
                            }
                        }

                        Log.d("ArubaVia", "Window insets application completed");
                        return WindowInsetsCompat.CONSUMED;
                    }
                });
    }
}
