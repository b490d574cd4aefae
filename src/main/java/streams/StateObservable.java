package streams;

import com.annimon.stream.function.Consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of a state; a listener may unregister while a dispatch runs.
 */
public class StateObservable<L> {
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    public void register(L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(L listener) {
        listeners.remove(listener);
    }

    public void dispatch(Consumer<L> action) {
        for (L listener : listeners) {
            action.accept(listener);
        }
    }
}
