// Stand-in for Firebase's event Subscriber (hands events of one type to a handler on an executor).
package components;

import java.util.concurrent.Executor;

public interface ComponentRegistry {
    void subscribe(Class type, Executor executor, EventHandler handler);

    interface EventHandler {
        void handle(Object event);
    }
}
