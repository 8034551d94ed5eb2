/*
 * Defines the direct card payment screen's contract: the presenter accepts card details or a
 * cancel, and the form view can show processing.
 */
package com.lorlavan.tpvvinapplibrary.directPayment;

import com.lorlavan.tpvvinapplibrary.BaseView;

public interface DirectPaymentContract {

    interface PaymentPresenter {
        void submit(
                String cardNumber,
                String cvv,
                String expiry
        );

        void cancel();
    }

    interface FormView extends BaseView {
        void showProcessing();
    }
}
