/*
 * A do-nothing Unbinder reached through one shared instance, for callers that have nothing to
 * unbind.
 */
package app.binding;

import butterknife.Unbinder;

public final class EmptyUnbinder implements Unbinder {
    public static final EmptyUnbinder INSTANCE = new EmptyUnbinder();

    private EmptyUnbinder() {
    }

    @Override
    public void unbind() {
    }
}
