/*
 * Checks how GalmevelAPI builds its URLs from the galmevel.site_root system property, the API key
 * and language held in UserData, and the caller's parameter map. REST URLs go under /api/v2/<name>
 * and page URLs under /<language>/<name>, each followed by api_key, lang and then the map's
 * entries. Once the key is API_EXPIRED_TOKEN followed by " key", the REST URL carries only the
 * map's parameters.
 */
package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildLayerTest {

    /**
     * The site root is a JVM-wide system property, so it is cleared after each test to keep it out
     * of other tests.
     */
    @After
    public void tearDown() {
        System.clearProperty("galmevel.site_root");
    }

    @Test
    public void urlsUseTheSiteRootSettingAndCarryTheKeyAndParameters() {
        Context context = RuntimeEnvironment.getApplication();
        System.setProperty("galmevel.site_root", "http://127.0.0.1:9");
        UserData.set_api_key("KEY1");
        UserData.set_language("en");
        HashMap<String, String> map = new HashMap<>();
        map.put("group_id", "7");

        assertEquals("http://127.0.0.1:9/api/v2/devices?api_key=KEY1&lang=en&group_id=7",
                GalmevelAPI.get_restful_api_url("devices", map));
        assertEquals("http://127.0.0.1:9/en/add_device?api_key=KEY1&lang=en&group_id=7",
                GalmevelAPI.get_page_url(context, "add_device", map));

        // With this key, api_key and lang both disappear from the query, leaving "?group_id=7".
        UserData.set_api_key(GalmevelAPI.API_EXPIRED_TOKEN + " key");
        assertEquals("http://127.0.0.1:9/api/v2/devices?group_id=7",
                GalmevelAPI.get_restful_api_url("devices", map));
    }
}
