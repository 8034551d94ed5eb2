package com.lorlavan.tpvvinapplibrary;

/**
 * A unit of work.
 *
 */
public interface Action {
    /**
     * Runs this action.
     */
    void execute();
}
