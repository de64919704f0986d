/*
 * Sets the contract between a presenter and its screen for typing receipt fields by hand and
 * sending them as a query string. The presenter receives each field as text with a force flag,
 * plus send and finish requests. The view gets each field back as a value and an error text, and
 * is told about loading, errors and finishing. The shared formats and getErrorCode let both sides
 * turn a failed request into an error code.
 */
package ru.norrevel.shopper.contracts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.text.SimpleDateFormat;

import retrofit2.Response;

import ru.norrevel.shopper.utils.NetworkUtil;

abstract public class QrFormContract {
    /**
     * In the t field, two values are joined by a literal T; the other four slots are filled in
     * order, and n is fixed at 1.
     */
    @NonNull
    public static final String QR_TEMPLATE = "t=%sT%s&s=%s&fn=%s&i=%s&fp=%s&n=1";
    /**
     * DATE_FORMAT and TIME_FORMAT use the day.month.year and hour:minute patterns for display,
     * while the QR_ pair use compact digits-only patterns.
     */
    @NonNull
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
    @NonNull
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    @NonNull
    public static final SimpleDateFormat QR_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    @NonNull
    public static final SimpleDateFormat QR_TIME_FORMAT = new SimpleDateFormat("HHmmss");

    public @interface State {
        int INITIAL = 0;
        int LOADING = 1;
        int ERROR = 2;
        int COMPLETED = 3;
    }

    public @interface ErrorCode {
        int UNKNOWN = 0;
        int NETWORK_ERROR = 1;
        int REJECTED = 2;
    }

    /**
     * Any non-null response counts as REJECTED, even when an error is also given. With no
     * response, a null error gives UNKNOWN, a network error gives NETWORK_ERROR, and any other
     * throwable gives REJECTED.
     */
    @ErrorCode
    public static int getErrorCode(@Nullable Response<?> response, @Nullable Throwable error) {
        if (response != null) return ErrorCode.REJECTED;
        if (error == null) return ErrorCode.UNKNOWN;
        if (NetworkUtil.INSTANCE.isNetworkError(error)) return ErrorCode.NETWORK_ERROR;
        return ErrorCode.REJECTED;
    }

    public interface Presenter extends ru.norrevel.shopper.contracts.Presenter<View> {
        void setFNumber(@NonNull String fNumber, boolean force);
        void setFAttribute(@NonNull String fAttribute, boolean force);
        void setFDocument(@NonNull String fDocument, boolean force);
        void setTotalSum(@NonNull String totalSum, boolean force);
        void setDate(@NonNull String date, boolean force);
        void setTime(@NonNull String time, boolean force);
        void addFractionToSum();
        void requestSend();
        void requestFinish();
    }

    public interface View {
        @UiThread void setFNumber(@Nullable String value, @Nullable String error);
        @UiThread void setFAttribute(@Nullable String value, @Nullable String error);
        @UiThread void setFDocument(@Nullable String value, @Nullable String error);
        @UiThread void setTotalSum(@Nullable String value, @Nullable String error);
        @UiThread void setDate(@Nullable String value, @Nullable String error);
        @UiThread void setTime(@Nullable String value, @Nullable String error);

        @UiThread void showError(@ErrorCode int errorCode, @NonNull String errorMessage);
        @UiThread void setIsLoading(boolean isLoading);
        @UiThread void finish(boolean isSuccessful);
    }
}
