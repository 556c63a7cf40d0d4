package com.zenviza.assertion;

/**
 * Argument checks for public entry points. A failed check throws
 * {@link IllegalArgumentException}.
 */
public final class Require {

    private Require() {
        // no instantiation
    }

    /**
     * Rejects a null value.
     *
     * @param value the value to check
     * @throws IllegalArgumentException if {@code value} is null
     */
    public static void nonNullValue(final Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
    }
}
