package streams;

import com.annimon.stream.function.Consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one kind that a source tells of each change: dispatch hands every registered
 * listener to the given call, in the order they registered.
 */
public class StateObservable<L> {
    // Copied on write, so a listener may unregister while a dispatch is running.
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    public void register(L listener) {
        listeners.add(listener);
    }

    public void unregister(L listener) {
        listeners.remove(listener);
    }

    public void dispatch(Consumer<L> event) {
        for (L listener : listeners) {
            event.accept(listener);
        }
    }
}
