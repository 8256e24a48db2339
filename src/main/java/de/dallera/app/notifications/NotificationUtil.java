/*
 * Helper that draws random ids for notifications.
 */
package de.dallera.app.notifications;

import java.util.Random;

public final class NotificationUtil {
    public static final NotificationUtil INSTANCE = new NotificationUtil();

    private NotificationUtil() {
    }

    /**
     * Draws from startRange inclusive to endRange exclusive, so (1000, 9999) gives 1000 to 9998.
     * endRange must exceed startRange, or nextInt throws IllegalArgumentException.
     */
    public final int randomID(int startRange, int endRange) {
        return new Random().nextInt(endRange - startRange) + startRange;
    }

}
