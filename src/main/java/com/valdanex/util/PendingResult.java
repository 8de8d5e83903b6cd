package com.valdanex.util;

/**
 * A result that arrives later; whoever produces it calls finishWithResult once.
 */
public interface PendingResult<T> {
    void finishWithResult(T result);
}
