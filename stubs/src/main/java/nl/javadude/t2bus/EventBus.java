// Replacement for the t2bus event bus (the library is not available). Registered listeners get each
// published event, on the publishing thread, in every @Subscribe method whose one parameter type is the
// event's class or one of its supertypes. A subscriber's failure goes to the given strategy; without
// one it is logged and the other subscribers still get the event.
package nl.javadude.t2bus;

import nl.javadude.t2bus.event.strategy.ExceptionHandlerStrategy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {
    private static final Logger logger = LoggerFactory.getLogger(EventBus.class);

    private static final ExceptionHandlerStrategy LOGGING = (event, listener, cause) ->
            logger.error("Subscriber {} failed on event {}", listener, event, cause);

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        Set<String> seen = new HashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && seen.add(method.getName() + method.getParameterTypes()[0].getName())) {
                    method.setAccessible(true);
                    handlers.add(new Handler(listener, method));
                }
            }
        }
    }

    public void deregister(Object listener) {
        handlers.removeIf(handler -> handler.listener == listener);
    }

    public void publish(Object event) {
        publish(event, LOGGING);
    }

    public void publish(Object event, ExceptionHandlerStrategy strategy) {
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.invoke(event);
                } catch (InvocationTargetException e) {
                    strategy.handle(event, handler.listener, e.getCause());
                } catch (IllegalAccessException e) {
                    strategy.handle(event, handler.listener, e);
                }
            }
        }
    }

    private static final class Handler {
        private final Object listener;
        private final Method method;
        private final boolean concurrent;

        Handler(Object listener, Method method) {
            this.listener = listener;
            this.method = method;
            this.concurrent = method.isAnnotationPresent(AllowConcurrentEvents.class);
        }

        void invoke(Object event) throws InvocationTargetException, IllegalAccessException {
            if (concurrent) {
                method.invoke(listener, event);
            } else {
                synchronized (this) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
