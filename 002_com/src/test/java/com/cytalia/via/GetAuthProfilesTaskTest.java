/*
 * Feeds page text by hand to GetAuthProfilesTask.parseAuthProfiles and checks the IkeSetting list
 * it returns and the cert auth port it stores in ViaData.
 */
package com.cytalia.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytalia.via.config.IkeSetting;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The controller's login page as the auth profile list. */
@RunWith(RobolectricTestRunner.class)
public class GetAuthProfilesTaskTest {

    @Test
    public void readsTheV2AndLegacyFormsAndNothingWithoutMarkers() {
        ViaApplication app = (ViaApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.initialize());
        // v2 entries read x/name/label/type and the list ends at N/A, so two entries come back;
        // the second gives name web, label Web SSO and type 3, and port 8443 is saved.
        List<IkeSetting> v2 = GetAuthProfilesTask.parseAuthProfiles("<script>var via_auth_profiles_v2 = new Array("
                + "\"x/corp/Corporate/2\",\"x/web/Web SSO/3\",\"N/A\");\nvar via_cert_auth_port = new String(\"8443\");");
        assertEquals(2, v2.size());
        assertEquals("web", v2.get(1).name);
        assertEquals("Web SSO", v2.get(1).label);
        assertEquals(3, v2.get(1).authType);
        assertEquals("8443", app.getViaData().certAuthPort);
        GetAuthProfilesTask.parseAuthProfiles("var via_auth_profiles_v2 = new Array(\"x/a/b/1\",\"N/A\");");
        assertEquals("8443", app.getViaData().certAuthPort); // no port on the page: the port stays

        // Legacy entries read x/name and get type 1; bad is not kept, so only staff is left.
        List<IkeSetting> legacy = GetAuthProfilesTask.parseAuthProfiles(
                "<script>var via_auth_profiles = new Array(\"x/staff\",\"bad\",\"N/A\");");
        assertEquals(1, legacy.size());
        assertEquals("staff", legacy.get(0).name);
        assertEquals(1, legacy.get(0).authType);

        assertTrue(GetAuthProfilesTask.parseAuthProfiles("<html>Not a controller</html>").isEmpty());
        // A list whose Array is never closed yields an empty result, like a page without markers.
        assertTrue(GetAuthProfilesTask.parseAuthProfiles("var via_auth_profiles = new Array(\"x/a/b/1\"").isEmpty());
    }
}
