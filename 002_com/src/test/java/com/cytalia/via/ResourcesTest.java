/*
 * Checks the committed R class against the resources Robolectric links, and that key layouts
 * inflate into the expected widget classes under the app's MainActivity theme at SDK 35.
 * committedIdsAreTheLinkedOnes walks every static int field of each nested R class, looks up the
 * same name and type in the package's resources and compares the ids. The other tests inflate
 * layouts through inflate() and check view types by id.
 */
package com.cytalia.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.cytalia.via.ui.customcontrols.CustomIconButton;
import com.cytalia.via.ui.customcontrols.CustomIconTextView;
import com.cytalia.via.ui.customcontrols.MessageView;
import com.cytalia.via.ui.dialogs.DialogBaseView;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import model.DialogType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The linked resources against the committed R class, and the layouts inflated with the app's theme. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ResourcesTest {

    /**
     * The theme wrapper lets theme attributes resolve when custom controls and AppCompat widgets
     * inflate.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MainActivity);

    private View inflate(int layout) {
        // A throwaway FrameLayout supplies layout params, while attachToRoot false returns the
        // layout's own root. The instanceof checks therefore see that root and not the parent.
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    @Test
    public void committedIdsAreTheLinkedOnes() throws Exception {
        Resources res = context.getResources();
        int found = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Only static int fields hold resource ids. Array fields, such as the int[]
                // entries of styleable, are skipped because their type is not int.class.
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class)
                    continue;
                String kind = type.getSimpleName();
                int id = res.getIdentifier(field.getName(), kind, "com.cytalia.via");
                // Style names containing dots become underscores in R field names. A failed style
                // lookup is therefore retried with each underscore turned into a dot, so a field
                // A_B is looked up as A.B.
                if (id == 0 && kind.equals("style"))
                    id = res.getIdentifier(field.getName().replace('_', '.'), kind, "com.cytalia.via");
                // Names the linked table does not know are skipped rather than failed, so only
                // resources found in both places are compared.
                if (id == 0)
                    continue;
                assertEquals(kind + "/" + field.getName(), field.getInt(null), id);
                found++;
            }
        }
        // The lower bound keeps the test from passing when every lookup returned 0 and nothing was
        // compared.
        assertTrue("only " + found + " resources found", found > 400);
    }

    @Test
    public void dialogViewsInflateAsTheirOwnClass() {
        // Every DialogType's layout must inflate to a DialogBaseView root holding a
        // CustomIconTextView under iconView.
        for (DialogType type : DialogType.values()) {
            View view = inflate(type.getLayoutId());
            assertTrue(type.name(), view instanceof DialogBaseView);
            assertTrue(type.name(), view.findViewById(R.id.iconView) instanceof CustomIconTextView);
        }
    }

    @Test
    public void newUiActivityAndSettingsLayoutsInflate() {
        // The phone and tablet main layouts share the toolbar, navigation buttons, message view
        // and both frames. The master list is checked on the tablet layout only.
        for (int layout : new int[] {R.layout.activity_main, R.layout.activity_main_tablet}) {
            View root = inflate(layout);
            assertTrue(root.findViewById(R.id.main_toolbar) instanceof Toolbar);
            assertTrue(root.findViewById(R.id.navigation_left_item) instanceof CustomIconButton);
            assertTrue(root.findViewById(R.id.navigation_right_item) instanceof CustomIconButton);
            assertTrue(root.findViewById(R.id.messageView) instanceof MessageView);
            assertTrue(root.findViewById(R.id.mainFrameLayout) instanceof FrameLayout);
            assertTrue(root.findViewById(R.id.fragment_placeholder) instanceof FrameLayout);
        }
        assertTrue(inflate(R.layout.activity_main_tablet).findViewById(R.id.masterListView) instanceof ListView);

        View settings = inflate(R.layout.layout_fragment_settings_tablet);
        assertTrue(settings.findViewById(R.id.settingsTabs) instanceof TabLayout);
        assertTrue(settings.findViewById(R.id.settingsViewPager) instanceof ViewPager);
        assertTrue(inflate(R.layout.layout_settings_tab).findViewById(R.id.tabIcon) instanceof CustomIconTextView);
    }

    @Test
    public void classicScreensInflate() {
        // Each of these classic screens must expose the platform list id as a ListView.
        int[] listScreens = {R.layout.via_main, R.layout.via_options, R.layout.via_profiles,
                R.layout.via_connectivity_test, R.layout.via_profile_details, R.layout.via_cert_storage};
        for (int layout : listScreens)
            assertTrue(inflate(layout).findViewById(android.R.id.list) instanceof ListView);

        View login = inflate(R.layout.via_login);
        assertTrue(login.findViewById(R.id.via_login_server_url) instanceof EditText);
        assertTrue(login.findViewById(R.id.via_cancel_button) instanceof Button);

        View control = inflate(R.layout.via_vpn_connection_control);
        assertTrue(control.findViewById(R.id.via_vpn_connection_switch) instanceof Switch);
        assertTrue(control.findViewById(R.id.via_vpn_connection_state) instanceof TextView);
    }
}
