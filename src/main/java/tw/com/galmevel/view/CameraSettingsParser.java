/*
 * Turns a JSON array of setting objects into SettingItem objects, keeping array order, and builds
 * the list of distinct categories in the order they first appear. Entries that are not objects are
 * skipped. Missing string fields become empty strings, and missing arrays become empty string
 * arrays. Both results are public lists, and the getters return those same lists.
 */
package tw.com.galmevel.view;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.SettingCategory;
import unnamed.SettingItem;

/**
 * Reads the settings JSONArray of devices/{id}/settings into SettingItems, in array order, and
 * the categories in the order they first appear.
 */
public class CameraSettingsParser {
    public List<SettingItem> settings = new ArrayList<SettingItem>();
    public List<SettingCategory> categories = new ArrayList<SettingCategory>();

    public CameraSettingsParser(JSONArray settingsArray) {
        List<String> names = new ArrayList<String>();
        // A null array is treated as empty, so both lists stay empty and the loop never calls
        // length on null.
        for (int i = 0; settingsArray != null && i < settingsArray.length(); i++) {
            JSONObject obj = settingsArray.optJSONObject(i);
            if (obj == null)
                continue;
            SettingItem item = new SettingItem();
            // An entry without an id gets its index as its id, so entry 3 gets "3".
            item.id = obj.optString("id", "" + i);
            item.title = obj.optString("title");
            item.key = obj.optString("key");
            item.type = obj.optString("type");
            item.value = obj.optString("value");
            item.minValue = obj.optString("minValue");
            item.maxValue = obj.optString("maxValue");
            item.inputType = obj.optString("inputType");
            item.path = obj.optString("path");
            item.buttonText = obj.optString("buttonText");
            item.resultUrl = obj.optString("resultUrl");
            item.exclusions = obj.optString("exclusions");
            item.maxSelection = obj.optString("maxSelection");
            item.category = obj.optString("category");
            item.group = obj.optString("group");
            item.field = obj.optString("field");
            item.extraFields = obj.optJSONObject("extraFields");
            item.optionTexts = strings(obj.optJSONArray("optionTexts"));
            item.optionValues = strings(obj.optJSONArray("optionValues"));
            item.paramKeys = obj.optJSONArray("paramKeys");
            settings.add(item);
            // Items with no category share the category "". names mirrors categories to detect
            // repeats; a linear contains is enough for the list sizes involved.
            if (!names.contains(item.category)) {
                names.add(item.category);
                categories.add(new SettingCategory(item.category));
            }
        }
    }

    /**
     * A null array gives a zero-length array, never null. Each element goes through optString, so
     * numbers become their text: [1, 2] gives {"1", "2"}.
     */
    public static String[] strings(JSONArray array) {
        if (array == null)
            return new String[0];
        String[] ret = new String[array.length()];
        for (int i = 0; i < array.length(); i++)
            ret[i] = array.optString(i);
        return ret;
    }

    public Collection<SettingItem> getSettings() {
        return settings;
    }

    public Collection<SettingCategory> getCategories() {
        return categories;
    }
}
