/*
 * A process-wide first-in, first-out queue of NotesUpdaterNotification objects held by one eagerly
 * created instance. Producers enqueue, and dequeue hands back the oldest entry, or null once the
 * queue is empty.
 */
package com.torlaren.minhang.yuan.util;

import java.util.ArrayList;
import java.util.List;

public final class NotificationQueue {

    private static NotificationQueue instance = new NotificationQueue();

    private List<NotesUpdaterNotification> items =
            new ArrayList<NotesUpdaterNotification>();

    private NotificationQueue() {

    }

    public static NotificationQueue getInstance() {
        return instance;
    }

    public void enqueue(NotesUpdaterNotification item) {
        // Null items are dropped, so a null from dequeue always means the queue was empty.
        if (item != null) {
            items.add(item);
        }
    }

    public NotesUpdaterNotification dequeue() {
        NotesUpdaterNotification result;
        if (items.isEmpty()) {
            result = null;

        } else {
            // Takes from the head, so entries come out in the order they were enqueued.
            result = items.get(0);
            items.remove(0);
        }

        return result;
    }

    public Boolean isEmpty() {
        return items.isEmpty();
    }
}
