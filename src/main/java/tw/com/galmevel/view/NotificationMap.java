package tw.com.galmevel.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications the Dialog activity lets the user browse, oldest first; each entry is
 * {title, message}. An index out of range gives null. FcmMessageService adds each push it shows.
 */
public class NotificationMap {
    private static final List<String[]> notifications = new ArrayList<>();

    public static synchronized String[] GetNotification(int index) {
        if (index < 0 || index >= notifications.size()) return null;
        return notifications.get(index);
    }

    public static synchronized int GetNotificationListSize() {
        return notifications.size();
    }

    public static synchronized void AddNotification(String title, String message) {
        notifications.add(new String[]{title == null ? "" : title, message});
    }
}
