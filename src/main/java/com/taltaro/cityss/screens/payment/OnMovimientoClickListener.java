/*
 * Package-private single-method callback that passes one Movimiento to its implementer.
 */
package com.taltaro.cityss.screens.payment;

import com.taltaro.cityss.lineasjson.movimientos.Movimiento;

interface OnMovimientoClickListener {
    void onMovimientoClick(Movimiento movimiento);
}
