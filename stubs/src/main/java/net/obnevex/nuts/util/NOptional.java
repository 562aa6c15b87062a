// Stand-in for the platform's nuts optional: a value, or an empty result that may carry a name.
package net.obnevex.nuts.util;

import java.util.NoSuchElementException;

public final class NOptional<T> {

    private final T value;
    private final String emptyName;

    private NOptional(T value, String emptyName) {
        this.value = value;
        this.emptyName = emptyName;
    }

    public static <T> NOptional<T> of(T value) {
        return new NOptional<>(value, "empty");
    }

    public static <T> NOptional<T> ofNamedEmpty(String name) {
        return new NOptional<>(null, name);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException(emptyName);
        }
        return value;
    }

    @Override
    public String toString() {
        return isPresent() ? String.valueOf(value) : "(empty: " + emptyName + ")";
    }
}
