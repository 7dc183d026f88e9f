package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of a camera's settings form, as the service describes it (devices/{id}/settings).
 * id is the row's index in that array; type is one of range, readonly_text, text, checkbox,
 * select, button_group, button, ext_page.
 */
public class SettingItem {
    /**
     * Strings default to "" rather than null; only extraFields and paramKeys start null.
     */
    public String id = "";
    public String title = "";
    public String key = "";
    public String type = "";
    public String value = "";
    public String minValue = "";
    public String maxValue = "";
    public String inputType = "";
    public String path = "";
    public String buttonText = "";
    public String resultUrl = "";
    /** JSON text: option value to the option values it turns off. */
    public String exclusions = "";
    public String maxSelection = "";
    public String category = "";
    public String group = "";
    public String field = "";
    /** Option value (or "0"/"1" for a checkbox) to {field: "hide"} for the rows it hides; null if none. */
    public JSONObject extraFields = null;
    /**
     * These arrays start empty rather than null, so a row without options can be iterated as is.
     */
    public String[] optionTexts = new String[0];
    public String[] optionValues = new String[0];
    public JSONArray paramKeys = null;
}
