/*
 * Fans each posted Message out to every registered Handler, each getting its own copy, because one
 * Message can be queued only once. Registering twice has no effect, and all three operations lock
 * the bus.
 */
package event;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide bus: each posted Message goes, as a copy, to every registered Handler.
 */
public class MessageBus {

    private static final MessageBus DEFAULT = new MessageBus();
    private final List<Handler> handlers = new ArrayList<>();

    public static MessageBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Handler handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
    }

    public synchronized void unregister(Handler handler) {
        handlers.remove(handler);
    }

    public synchronized void post(Message message) {
        // Message.obtain copies the message, so each handler gets its own instance.
        for (Handler handler : handlers) handler.sendMessage(Message.obtain(message));
    }
}
