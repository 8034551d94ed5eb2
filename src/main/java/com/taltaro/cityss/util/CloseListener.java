package com.taltaro.cityss.util;

// Result of a list or a selector: the chosen object (null on cancel), the operation or request code,
// and 0 for a selection or -1 for a cancel
public interface CloseListener {
	/**
	 * Check codigoResultado first: object only carries a choice when it is 0.
	 */
	void onSelected(Object object, int codigoPeticion, int codigoResultado);
}
