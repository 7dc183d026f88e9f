/*
 * Holds the app's shared constants: keys for reading and writing JSON fields, model id strings,
 * group ids, page tags and event names, plus one helper that builds a cache key. Nothing here
 * holds state. Every field except the model-id array is a compile-time constant, so its value is
 * copied into the classes that use it. PasscodeUtil reads passcode and sharing records through
 * these keys, so changing a value here changes which JSON field every such lookup hits.
 */
package tw.com.galmevel.view.util;

public class Const {


    /**
     * Key strings are matched exactly and case-sensitively as JSON field names, so a typo or case
     * change here makes lookups fall back to their defaults without any error.
     */
    public static final String KEY_ACTIVITY_AFTER_LOGIN = "activity_after_login";

    //Device Type
    public static final String KEY_DEVICE_TYPE = "device_type";

    public static final String FINGERPRINT = "fingerprint";

    public static final String KEYCARD = "keycard";

    /**
     * Model ids are kept as decimal strings, so they must be compared with equals against the
     * string form of a model id; "63" never equals the integer 63.
     */
    public static final String MODEL_ID_DOORLOCK = "63";
    public static final String MODEL_ID_PC1 = "2";
    public static final String MODEL_ID_PC2 = "78";
    public static final String MODEL_ID_TD1 = "12";
    public static final String MODEL_ID_TD4 = "76";
    public static final String MODEL_ID_TC1 = "11";
    public static final String MODEL_ID_TC4 = "77";
    public static final String MODEL_ID_HC2 = "7";
    public static final String MODEL_ID_PHILIO_GW = "24";

    public static final String MODEL_ID_POWERLOCK_1 = "83";
    public static final String MODEL_ID_POWERLOCK_2 = "84";
    public static final String MODEL_ID_CARDREADER = "97";
    /**
     * TYPE_SHARE and TYPE_PASSCODE have the same text as KEY_SHARE and KEY_PASSCODE, but the
     * constants are separate, so editing one does not change the other.
     */
    public static final String TYPE_SHARE = "share";
    public static final String TYPE_PASSCODE = "passcode";

    /**
     * Negative group ids, held as strings like the model ids and compared with equals.
     */
    public static final String MY_DEVICE_GROUP_ID = "-1";
    public static final String DELETED_DEVICE_GROUP_ID = "-999";

    /**
     * Epoch seconds, ten digits. hasSameSchedule treats a missing schedule as the range 0 to this
     * value, and isScheduleSharing compares against the same number written as the literal
     * "4102416000", so both must change together.
     */
    public static final long INFINITE_SCHEDULE_END_TIME = 4102416000L; // 2100-01-01
    public static final long LOW_BATTERY_MAGIC_NUMBER = 1611720000L; // 2021-01-27

    /**
     * Membership list of model-id strings: the door lock id, both power lock ids, and the literal
     * "40", which has no named constant here. As an array it is not a compile-time constant and is
     * shared by reference.
     */
    public static final String[] USE_NATIVE_SENSOR_VIEW = {"40", MODEL_ID_DOORLOCK, MODEL_ID_POWERLOCK_1, MODEL_ID_POWERLOCK_2};

    public static final String TAG_TIMELINE_PAGE = "timeline";
    public static final String TAG_SETTING_PAGE = "setting";
    public static final String TAG_RULE_PAGE = "rule";
    public static final String TAG_ACTION_PAGE = "action";

    /**
     * The exact text of each event string is what identifies it, so renaming a constant is
     * harmless but editing its value is not.
     */
    public static final String EVENT_GENERATE_RANDOM_CODE = "Add_Code_Random";
    public static final String EVENT_DELETE_CODE = "DeleteCode";
    public static final String EVENT_DELETE_CODE_FROM_LIST = "DeleteCodeFromList";
    public static final String EVENT_ADD_CODE = "Start_AddCode";
    public static final String EVENT_EDIT_CODE = "Start_EditCode";
    public static final String EVENT_START_PUSH_TO_TALK = "Start_PushToTalk";
    public static final String EVENT_STOP_PUSH_TO_TALK = "Stop_PushToTalk";
    public static final String EVENT_SNAPSHOT = "Capture_Snapshot";
    public static final String EVENT_FF = "Click_FastForward";
    public static final String EVENT_PLAY_AUDIO = "Start_PlayingAudio";
    public static final String EVENT_START_LOCKACT = "Start_LockActivity";
    public static final String EVENT_START_LOCKLIST = "Start_LockList";
    public static final String EVENT_CLICK_ER_ICON = "Click_ER_Icon";
    public static final String EVENT_CLICK_ER_LIST = "Click_ER_List";

    public static final String EVENT_PLAY_ER_ARCHIVE = "Play_ER_Archive";
    public static final String EVENT_DOWNLOAD_ER_ARCHIVE = "Download_ER_Archive";

    public static final String EVENT_PLAY_LOCAL_ARCHIVE = "Play_Local_Archive";
    public static final String EVENT_DOWNLOAD_LOCAL_ARCHIVE = "Download_Local_Archive";

    public static final String EVENT_PLAY_CLOUD_ARCHIVE = "Play_Cloud_Archive";
    public static final String EVENT_DOWNLOAD_CLOUD_ARCHIVE = "Download_Cloud_Archive";

    /**
     * These differ from KEY_LOCAL_ARCHIVE and KEY_CLOUD_ARCHIVE below, and the two pairs are not
     * interchangeable.
     */
    public static final String LOCAL_ARCHIVE = "LocalArchives";
    public static final String CLOUD_ARCHIVE = "CloudArchives";

    public static final String KEY_VIEWPATH = "viewPath";
    public static final String KEY_MASTER_CODE = "master_code";
    public static final String KEY_IS_ADD_PASSCODE = "is_add_passcode";
    public static final String KEY_ONETIME = "onetime";

    public static final String KEY_ICON = "icon";
    public static final String KEY_APIKEY = "api_key";
    public static final String KEY_VALID = "valid";
    public static final String KEY_SCHEDULE = "schedule";
    public static final String KEY_RECURRING = "recurring";

    public static final String KEY_SENSOR_STATUS = "sensor_status";
    public static final String KEY_CAMERA_STATUS = "cameraStatusCode";
    public static final String KEY_ID_LIST = "id_list";
    public static final String KEY_DATA = "data";
    public static final String KEY_CLOUD_ARCHIVE = "cloud_archive";
    public static final String KEY_LOCAL_ARCHIVE = "local_archive";
    public static final String KEY_TEMP_ARCHIVE = "temp_archive";
    public static final String KEY_BOXE_ARCHIVE = "boxe_archive";
    public static final String KEY_ID = "id";
    public static final String KEY_INDEX = "index";
    public static final String KEY_IMAGE = "image";

    public static final String KEY_DEVICE_DATA = "device_data";
    /**
     * The key text ends in "_v2" although the constant name does not, so lookups must go through
     * this constant.
     */
    public static final String KEY_OWNER_NAME = "owner_name_v2";
    public static final String KEY_IS_VR = "is_vr_mode";
    public static final String KEY_IS_CAMERA = "is_camera";
    public static final String KEY_IS_VERTICAL = "is_vertical";
    public static final String KEY_PATCHING = "patching";

    /**
     * The key text is the shorter "meta", another case where the constant name and its value
     * differ.
     */
    public static final String KEY_METADATA = "meta";
    public static final String KEY_RAW = "raw";

    public static final String KEY_ANGLE_X = "angle_x";
    public static final String KEY_ANGLE_Y = "angle_y";
    public static final String KEY_IS_ONLINE = "is_online";
    public static final String KEY_TALK_AVAILABLE = "talk_available";
    public static final String KEY_SCREEN_WIDTH = "screen_width";
    public static final String KEY_SCREEN_HEIGHT = "screen_height";
    public static final String KEY_PARENT = "parent";
    public static final String KEY_PARENT_MODEL_ID = "gateway_model_id";
    public static final String KEY_PARENT_DEVICE_ID = "parent_device_id";
    public static final String KEY_VIDEO = "video";

    public static final String KEY_SNAPSHOT = "snapshot";
    public static final String KEY_SERVICE_IMAGE = "cameraServiceImage";

    public static final String KEY_HAS_QRCODE = "has_qrcode";
    public static final String KEY_HAS_CR = "has_cr";
    public static final String KEY_HAS_CR_PRO = "has_cr_pro";

    public static final String KEY_DEVICE_INFO = "device_info";
    public static final String KEY_DEVICE_MAC = "mac";
    public static final String KEY_MODEL_ID = "model_id";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_CODE_ID = "code_id";
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_PARENT_NAME = "parent_name";
    public static final String KEY_GROUP_NAME = "group_name";
    public static final String KEY_SHARING_NAME = "sharing_name";
    public static final String KEY_SHARING_PASSCODE = "sharing_passcode";
    public static final String KEY_SHARING_UID = "sharing_uid";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_CODE_LIST = "code_list";
    public static final String KEY_GROUP_LIST = "group_list";
    public static final String KEY_GROUP_DEVICE_LIST = "groupDevicesList";
    public static final String KEY_SHARING_LIST = "sharingList";
    public static final String KEY_DEVICE_LIST = "device_list";
    public static final String KEY_CAMERAS = "cameras";
    public static final String KEY_SHARE = "share";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_SHARE_PERMISSION = "share_permission";

    public static final String KEY_EMAIL = "email";
    public static final String KEY_EMAIL_ADDRESS = "email_address";
    public static final String KEY_BATTERY = "battery_level";
    public static final String KEY_CODE_DATA = "code_data";

    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_END_TIME = "end_time";
    public static final String KEY_PERMISSIONS = "permissions";
    public static final String KEY_VALUE = "value";
    public static final String KEY_MODE = "mode";
    public static final String KEY_CODE = "code";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PASSCODE = "passcode";
    public static final String KEY_PASSCODE_LIST = "passcode_list";
    public static final String KEY_ACTION = "action";
    public static final String KEY_RESULT = "result";
    /**
     * KEY_TYPE and KEY_DEVICE_SHARE_TYPE below both resolve to "type", so they read the same JSON
     * field.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_RULE = "rule";
    public static final String KEY_JUMP = "jump";
    public static final String KEY_NAME = "name";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_SUBTEXT = "subtext";
    public static final String KEY_CREATED = "created";
    public static final String KEY_RULE_SUGGESTIONS = "suggestions";
    public static final String KEY_STATUS_TEXT = "status_text";
    public static final String KEY_LOW_BATTERY = "low_battery";

    /**
     * This value starts with a capital, unlike the other KEY_ values; because lookups are
     * case-sensitive, "threshold" would not match.
     */
    public static final String KEY_THRESHOLD = "Threshold";

    public static final String KEY_DEVICE_SHARE_TYPE = "type";
    public static final String KEY_TEXT = "text";
    public static final String KEY_KEY = "key";
    public static final String KEY_ONLINE = "online";
    public static final String KEY_SEQ = "sequence";

    public static final String KEY_FUNC_TYPE = "function_type";
    public static final String KEY_AUTOLOCK = "autolock";

    public static final String KEY_HAS_PASSCODE = "has_passcode";
    /**
     * The constant name and the key text differ, so look the field up only through this constant.
     */
    public static final String KEY_HAS_QRCODE_PLAN = "doorlock_qrcode_enable";

    public static final String KEY_TRIGGER = "trigger";

    // Schedule
    public static final String KEY_ALWAYS = "always";
    public static final String KEY_ENDLESS = "endless";


    /**
     * Appends "_snapshot_image" to the id, so "abc" gives "abc_snapshot_image". A null id is
     * formatted as "null", giving "null_snapshot_image", so each device needs a distinct non-null
     * id to get its own key.
     */
    public static String getSnapshotCacheKey(String device_id) {
        return String.format("%s_snapshot_image", device_id);
    }
}
