package com.hihonor.print.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Simple Preconditions Utility Class.
 */
public class Preconditions {
    /**
     * Ensures the truth of an expression.
     *
     * @param expression a boolean expression.
     * @throws IllegalArgumentException Throw if given expression is false
     */
    public static void checkArgument(boolean expression) {
        // Throws with no message, so call sites get no text explaining which argument failed.
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Ensures the reference is valid, so it is not null.
     *
     * @param reference The reference
     * @return The {@code reference} is returned.
     * @throws NullPointerException If the reference is NULL.
     */
    @NonNull
    public static <T> T checkNotNull(@Nullable T reference) {
        // Returning the reference lets the check be used inline in an assignment.
        if (reference != null) {
            return reference;
        }
        throw new NullPointerException();
    }

    /**
     * Ensures the reference is valid, so it is neither null nor empty.
     *
     * @param reference the string reference
     * @param errorMessage the exception message used in the thrown {@link IllegalArgumentException}.
     * @return the {@code reference} is returned.
     * @throws IllegalArgumentException if string is null or empty
     */

    @NonNull
    public static <T extends CharSequence> T checkStringNotEmpty(T reference, Object errorMessage) {
        // Null and empty both give IllegalArgumentException, not NullPointerException.
        // Whitespace-only strings pass.
        if (TextUtils.isEmpty(reference)) {
            // String.valueOf turns a null errorMessage into the text "null" rather than failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Ensures the reference is valid, so it is not null.
     *
     * @param reference The reference
     * @param errorMessage exception message used in the thrown {@link NullPointerException}.
     * @return The {@code reference} is returned.
     * @throws NullPointerException If the reference is NULL.
     */
    @NonNull
    public static <T> T checkNotNull(@Nullable T reference, @NonNull Object errorMessage) {
        if (reference != null) {
            return reference;
        }
        // String.valueOf turns a null errorMessage into the text "null" rather than failing.
        throw new NullPointerException(String.valueOf(errorMessage));
    }
}
