package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildLayerTest {

    @After
    public void tearDown() {
        System.clearProperty("galmevel.site_root");
    }

    @Test
    public void userDataIsSavedToAndLoadedFromPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        UserData.set_username("owner@example.com");
        UserData.set_password("secret");
        UserData.set_api_key("KEY1");
        UserData.set_use_gps(true);
        UserData.set_enable_notification(false);
        UserData.save_user_data(context);

        UserData.log_out();
        UserData.set_use_gps(false);
        UserData.set_enable_notification(true);
        UserData.load_user_data(context);

        assertEquals("owner@example.com", UserData.get_username());
        assertEquals("secret", UserData.get_password());
        assertEquals("KEY1", UserData.get_api_key());
        assertTrue(UserData.get_use_gps());
        assertFalse(UserData.get_enable_notification());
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

        UserData.set_api_key(GalmevelAPI.API_EXPIRED_TOKEN + " key");
        assertEquals("http://127.0.0.1:9/api/v2/devices?group_id=7",
                GalmevelAPI.get_restful_api_url("devices", map));
    }

    @Test
    public void timestampsAreLocalDaysInSecondsAndSortableText() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        long today = Utility.GetTimestampToday();
        assertEquals("00:00:00", Utility.timestamp_to_str(today).split(" ")[1]);
        assertEquals(today, Utility.GetTimestampByDate(
                Utility.get_formatted_text(today, "yyyy-MM-dd"), "yyyy-MM-dd"));
        assertTrue(Utility.timestamp_to_str(today - 1).compareTo(Utility.timestamp_to_str(today)) < 0);
    }
}
