package com.lorlavan.tpvvinapplibrary;

/**
 * A screen driven by a presenter.
 */
public interface BaseView {
    void closeView();
}
