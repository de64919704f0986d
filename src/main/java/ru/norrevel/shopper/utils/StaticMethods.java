/*
 * Static helpers that turn network failures into user-facing text and style input fields.
 * getErrorMessage takes an error response, passed directly or found inside a Retrofit
 * HttpException. processResponse parses that response's body with Gson, and getFirstErrorMessage
 * picks the first cause message from it. Every other case falls back to a string resource.
 * setEditTextData applies a text and an error to an EditText and its error label.
 */
package ru.norrevel.shopper.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.List;

import network.error_handle.ErrorCauseItem;
import network.error_handle.GenericResponseError;
import network.error_handle.ServerErrorResponse;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;

public final class StaticMethods
{
    public static long NOTIFICATION_ANIMATION_DURATION = 600;
    public static int NOTIFICATION_SHOW_DELAY = 3 * 1000; // 3 secs


    /**
     * A non-null response takes precedence, so the throwable is ignored when both are given. A
     * network error, as NetworkUtil judges it, maps to the unknown-host text. An HttpException
     * carrying a response goes through the same parsing as a direct response. Each branch ends
     * with a string-resource fallback, so the result is never null.
     */
    @NonNull
    public static String getErrorMessage(@Nullable Response response, @Nullable Throwable e)
    {

        String message;
        if (response != null)
        {

            ServerErrorResponse serverErrorResponse = processResponse(response);
            message = getFirstErrorMessage(serverErrorResponse);
            if (message == null)
            {
                message = App.instance.getString(R.string.err_unknown);
            }

        } else if (e != null)
        {
            if (NetworkUtil.INSTANCE.isNetworkError(e))
            {
                message = App.instance.getString(R.string.err_unknown_host);
            } else
            {

                if (e instanceof HttpException)
                {
                    HttpException httpException = (HttpException) e;
                    Response errorResponse = httpException.response();
                    if (errorResponse != null)
                    {
                        ServerErrorResponse serverErrorResponse = processResponse(errorResponse);

                        message = getFirstErrorMessage(serverErrorResponse);
                        if (message == null)
                        {
                            message = App.instance.getString(R.string.err_unknown);
                        }

                    } else
                    {
                        message = App.instance.getString(R.string.err_unknown);
                    }
                } else
                {
                    message = App.instance.getString(R.string.err_unknown);
                }
            }
        } else
        {
            message = App.instance.getString(R.string.err_unknown);
        }

        return message;
    }


    /**
     * Returns null when there is no error body or when reading or parsing it throws, since every
     * exception is swallowed. Gson also yields null for an empty body.
     */
    @Nullable
    public static ServerErrorResponse processResponse(@NonNull Response response)
    {
        ServerErrorResponse serverErrorResponse = null;
        try
        {
            ResponseBody errorBody = response.errorBody();
            if (errorBody == null) return null;

            serverErrorResponse = new Gson().fromJson(errorBody.charStream(), ServerErrorResponse.class);
        } catch (Exception ignored)
        {
        }

        return serverErrorResponse;
    }


    /**
     * Walks error, then causes, returning null wherever a level is missing or the list is empty.
     * Only the first cause counts: with two causes, the second message is never shown. The
     * returned message itself may still be null.
     */
    @Nullable
    public static String getFirstErrorMessage(@Nullable ServerErrorResponse serverErrorResponse)
    {
        if (serverErrorResponse == null) return null;
        GenericResponseError error = serverErrorResponse.getError();
        if (error == null) return null;
        List<ErrorCauseItem> causes = error.getCauses();
        if (causes == null || causes.isEmpty()) return null;
        return causes.get(0).getMessage();
    }

    // Sets text into editText with corresponding background.
    // error - error message, shows if it isn't empty or null.
    public static void setEditTextData(@Nullable EditText editText, @Nullable TextView errorTextView,
                                       @Nullable String text, @Nullable String error)
    {

        // A null or empty error gives a gray background and a label set to GONE, so it takes no
        // layout space; any other text gives red and a visible label.
        final boolean showError = !TextUtils.isEmpty(error);

        if (editText != null)
        {
            editText.setText(text);
            editText.setBackgroundResource(showError ? R.drawable.shape_rounded_red : R.drawable.shape_rounded_gray);
        }

        if (errorTextView != null)
        {
            errorTextView.setText(error);
            errorTextView.setVisibility(showError ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Private so the class only serves as a holder of static members.
     */
    private StaticMethods()
    {
        // Do nothing.
    }
}
