/*
 * Runs a direct card payment for the form view and reports the outcome to the app-wide callback
 * held in TPVV.mCallback. submit shows processing, then hands the card data to
 * DirectPaymentUseCase through the UseCaseHandler. Its result callback reports success or failure
 * and then closes the view. cancel reports a fixed KO error and closes the view without running
 * the use case.
 */
package com.lorlavan.tpvvinapplibrary.directPayment;

import android.content.Context;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.UseCase;
import com.lorlavan.tpvvinapplibrary.UseCaseHandler;
import com.lorlavan.tpvvinapplibrary.directPayment.domain.model.response.PaymentResponseData;
import com.lorlavan.tpvvinapplibrary.directPayment.domain.usecase.DirectPaymentUseCase;
import com.lorlavan.tpvvinapplibrary.directPayment.model.CardData;

public final class DirectPaymentPresenter implements
        DirectPaymentContract.PaymentPresenter {

    private final UseCaseHandler executor;
    final DirectPaymentContract.FormView view;
    private final DirectPaymentUseCase request;
    private final Context context;

    public DirectPaymentPresenter(
            final UseCaseHandler executor,
            final DirectPaymentContract.FormView view,
            final DirectPaymentUseCase request,
            final Context context) {
        this.executor = executor;
        this.view = view;
        this.request = request;
        this.context = context;
    }

    @Override
    public final void cancel() {
        // A user cancel reaches the app through the same paymentResultKO channel as a failed
        // payment, with a fixed code and message.
        TPVV.mCallback.paymentResultKO(new ErrorResponse("5548", "OPERATION_CANCELED_BY_USER"));
        view.closeView();
    }

    @Override
    public final void submit(
            final String pan,
            final String cvv,
            final String expiryDate
    ) {
        // Processing is shown before the use case is handed to the executor, so the form already
        // reflects the pending payment when a result arrives.
        view.showProcessing();
        executor.execute(
                request,
                new DirectPaymentUseCase.RequestValues(
                        new CardData(
                                pan, cvv, expiryDate
                        )
                ),
                new UseCase.ResultCallback() {
                    @Override
                    public final void onSuccess(final Object directPaymentResponse) {
                        // Assumes the use case always delivers ResponseValues; any other object
                        // makes this cast throw ClassCastException.
                        DirectPaymentUseCase.ResponseValues response = (DirectPaymentUseCase.ResponseValues) directPaymentResponse;
                        IPaymentResult callback = TPVV.mCallback;
                        PaymentResponseData ok = response.okResponse;
                        // Copies every field of the domain response into a new ResultResponse, so
                        // the app never receives the internal PaymentResponseData; a null
                        // okResponse fails at the first copy below.
                        ResultResponse end = new ResultResponse();
                        end.setResponseCode(ok.responseCode);
                        end.setAmount(ok.amount);
                        end.setCurrency(ok.currency);
                        end.setOrder(ok.order);
                        end.setSignature(ok.signature);
                        end.setMerchantCode(ok.merchantCode);
                        end.setTerminal(ok.terminal);
                        end.setAuthorisationCode(ok.authorisationCode);
                        end.setTransactionType(ok.transactionType);
                        end.setSecurePayment(ok.securePayment);
                        end.setLanguage(ok.language);
                        end.setCardNumber(ok.cardNumber);
                        end.setCardType(ok.cardType);
                        end.setCardCountry(ok.cardCountry);
                        end.setDate(ok.date);
                        end.setHour(ok.hour);
                        end.setIdentifier(ok.identifier);
                        end.setMerchantData(ok.merchantData);
                        end.setExpiryDate(ok.expiryDate);
                        end.setCardBrand(ok.cardBrand);
                        // The app callback runs before closeView, so it fires while the form is
                        // still open.
                        callback.paymentResultOK(end);
                        view.closeView();
                    }

                    @Override
                    public final void onError(final Object directPaymentResponse) {
                        DirectPaymentUseCase.ResponseValues response = (DirectPaymentUseCase.ResponseValues) directPaymentResponse;
                        // The use case's error response is passed on unchanged, then the view
                        // closes just as on success.
                        TPVV.mCallback.paymentResultKO(response.errorResponse);
                        view.closeView();
                    }
                }
        );
    }

}
