/*
 * Reads a permission string as one digit per slot. Each PERMISSION_ constant serves both as a slot
 * index and as the level that a digit must exceed.
 */
package tw.com.galmevel.view.util;

public class ShareUtil {

    public static final int PERMISSION_VIEW = 0;
    public static final int PERMISSION_HISTORY = 1;
    public static final int PERMISSION_CONTROL = 2;


    /**
     * For "112", slot 2 holds 2, so the edit-passcode check (> 1) passes but the share-device
     * check (> 2) fails. A null, too-short or non-digit string returns false.
     */
    public static boolean hasPermission(String permission, int index, int position) {
        try {
            int value = Integer.parseInt("" + permission.charAt(index));
            return value > position;
        } catch (Exception e) {

            e.printStackTrace();
        }

        return false;
    }

    public static boolean hasEditPasscodePermission(String permission) {
        return hasPermission(permission, PERMISSION_CONTROL, PERMISSION_HISTORY);
    }

    public static boolean hasShareDevicePermission(String permission) {
        return hasPermission(permission, PERMISSION_CONTROL, PERMISSION_CONTROL);

    }

    public static boolean hasViewPasscodePermission(String permission) {
        return hasPermission(permission, PERMISSION_VIEW, PERMISSION_HISTORY);

    }
}
