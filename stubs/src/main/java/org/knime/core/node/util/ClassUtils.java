package org.knime.core.node.util;

import java.util.Optional;

/**
 * Stand-in for the host application's class utilities.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * @param <T> the target type
     * @param c the target class
     * @param o the object to cast
     * @return the object as the target type, or empty if it is not an instance of it
     */
    public static <T> Optional<T> castOptional(final Class<T> c, final Object o) {
        return c.isInstance(o) ? Optional.of(c.cast(o)) : Optional.empty();
    }
}
