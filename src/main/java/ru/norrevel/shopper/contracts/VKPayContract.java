/*
 * Sets the contract for a payout form keyed by user id and amount. The presenter takes both fields
 * with a force flag, plus send and finish requests. The view shows the fields with their errors,
 * along with balance, minimum cash-out and commission. It can also show an error, ask for SMS
 * confirmation with a phone and request id, or open a profile edit.
 */
package ru.norrevel.shopper.contracts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

abstract public class VKPayContract {
    /**
     * Only three states, with no completed value, unlike the QR form's State.
     */
    public @interface State {
        int INITIAL = 0;
        int LOADING = 1;
        int ERROR = 2;
    }

    public interface Presenter extends ru.norrevel.shopper.contracts.Presenter<View> {
        void setUserId(@NonNull String userId, boolean force);
        void setAmount(@NonNull String amount, boolean force);
        void requestSend();
        void requestFinish();
    }

    public interface View {
        @UiThread void setUserId(@Nullable String value, @Nullable String error);
        @UiThread void setAmount(@Nullable String value, @Nullable String error);
        @UiThread void setBalance(@Nullable String balance);
        @UiThread void setMinCashOut(@Nullable String minCashOut);
        @UiThread void setCommission(@Nullable String commission);

        @UiThread void showError(@NonNull String errorMessage);
        @UiThread void setIsLoading(boolean isLoading);
        @UiThread void finish();

        @UiThread void confirmWithSms(@NonNull String phone, int requestId);
        @UiThread void editProfile(boolean success);
    }
}
