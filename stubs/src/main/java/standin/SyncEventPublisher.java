/* Part of the stand-in Confluence host: hands each event at once to the @EventListener methods that take it. */
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import lombok.extern.slf4j.Slf4j;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Slf4j
public class SyncEventPublisher implements EventPublisher {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        // A null event reaches no listener here, while Atlassian's publisher throws instead.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        log.error("Listener {} failed on {}", listener.getClass().getName(), event, e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        // This takes any object, while Atlassian's publisher rejects one that has no listener
        // methods.
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
