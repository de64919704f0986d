/*
 * Drives a cash-out form with a user id field and an amount field. The amount is bounded by the
 * minimum cash-out and the whole available balance. The constructor starts loading the profile,
 * and a successful result stores it, updates those bounds and refreshes the descriptions. setView
 * pushes the stored field values, loading flag and descriptions to a view attached at any time.
 * requestSend validates both fields, checks the stored profile, then requests an SMS for the
 * cash-out, with the reply arriving in onNext or onError. requestFinish drops the presenter from
 * the cache and cancels the profile load.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import extensions.CommonExt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import network.ShopperNetApiClient;

import retrofit2.Response;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.contracts.VKPayContract;
import ru.norrevel.shopper.impl.App;
import ru.norrevel.shopper.model.Profile;
import ru.norrevel.shopper.utils.StaticMethods;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class VKPayPresenter extends BasePresenter<VKPayContract.View> implements VKPayContract.Presenter, Observer<Response<Profile.ApiResult>> {

    /**
     * The lambda builds a new presenter only when BasePresenter.getInstance invokes it for this
     * itemId, so the numeric arguments may go unused.
     */
    @NonNull
    public static VKPayContract.Presenter getInstance(final @NonNull UUID itemId, final int minCashOut, final double balance, final double commission) {
        return (VKPayContract.Presenter) BasePresenter.getInstance(itemId, () -> new VKPayPresenter(minCashOut, balance, commission));
    }

    private static void setViewDescriptions(final @NonNull VKPayContract.View view,
                                            final int minCashOut,
                                            final double balance,
                                            final double commission) {

        // The balance is truncated for display, e.g. 1234.75 is shown as 1234.
        view.setBalance(App.instance.getString(R.string.label_my_balance, (int) balance));

        view.setMinCashOut(App.instance.getString(R.string.profile_cash_minsum, minCashOut));

        // Whole commission is shown as an integer, fractional one as a floating point value.
        if (commission % 1.0 == 0) {
            // For example, 3.0 % 1.0 is 0, so 3 is formatted with the integer string, while 1.5
            // leaves 0.5 and goes to the floating point string.
            view.setCommission(App.instance.getString(R.string.TextView_MoneyRequest_Commission_d, (int) commission));
        } else {
            view.setCommission(App.instance.getString(R.string.TextView_MoneyRequest_Commission_f, commission));
        }
    }

    private VKPayPresenter(final int minCashOut, final double balance, final double commission) {

        this.minCashOut = minCashOut;
        // Truncated toward zero, so the amount's upper bound never exceeds the real balance.
        this.balance = (int) balance;
        this.commission = commission;
        amountField.minValue = minCashOut;
        amountField.maxValue = this.balance;

        fields.add(userIdField);
        fields.add(amountField);

        // Load profile.

        final VKPayPresenter that = this;

        // States: 0 - complete, 1 - loading, 2 - error.
        profileSubscription = ShopperNetApiClient.make_2
                .getProfileResponse(CommonExt.getSafeToken())
                .first()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // This runs when subscribe is called inside the constructor, before any
                        // view can be attached, so only the state is stored; setView later reads
                        // it to show the loading indicator.
                        that.setCurrentState(VKPayContract.State.LOADING);
                    }
                })
                .subscribe(new Action1<Response<Profile.ApiResult>>() {
                    @Override
                    public void call(Response<Profile.ApiResult> response) {

                        that.setCurrentState(VKPayContract.State.INITIAL);
                        // State is reset before processing, so the form leaves loading even if the
                        // body or profile is null.
                        that.processProfileResult(response);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        that.setCurrentState(VKPayContract.State.ERROR);
                    }
                });
    }

    @Override
    public void setUserId(@NonNull final String userIdValue, final boolean calculate) {

        // When setValue returns true, the view is not refreshed.
        if (userIdField.setValue(userIdValue, calculate)) {
            return;
        }

        final VKPayContract.View view = getView();
        if (null != view) {
            view.setUserId(userIdField.value, userIdField.error);
        }
    }

    @Override
    public void setAmount(@NonNull final String amountValue, final boolean calculate) {

        if (amountField.setValue(amountValue, calculate)) {
            return;
        }

        final VKPayContract.View view = getView();
        if (null != view) {
            view.setAmount(amountField.value, amountField.error);
        }
    }

    @Override
    public void requestSend() {

        // Check current state.
        if (VKPayContract.State.LOADING == currentState) {
            // Dismiss request.
            return;
        }

        final VKPayContract.View view = getView();
        if (null == view) {
            // Dismiss request.
            return;
        }

        // Resets a previous ERROR so that only this validation decides the outcome.
        currentState = VKPayContract.State.INITIAL;

        // Validate.
        for (Field field : fields) {
            // Every field is validated without breaking early, so both errors can be shown at
            // once.
            field.validate();
            if (!TextUtils.isEmpty(field.error)) {
                currentState = VKPayContract.State.ERROR;
            }
        }

        // Update view.
        view.setUserId(userIdField.value, userIdField.error);
        view.setAmount(amountField.value, amountField.error);

        if (VKPayContract.State.ERROR == currentState) {
            //Dismiss request.
            return;
        }

        // Check profile;
        final Profile profile = App.instance.getSettingsProvider().getProfile();
        // The profile comes from the settings provider, which processProfileResult fills after the
        // load.
        if (null == profile) {
            // Dismiss request.
            return;
        }
        if (!profile.isProfileFull()) {
            // An incomplete profile sends the user to editing; the flag tells the view whether the
            // phone still needs confirming.
            view.editProfile(!profile.isPhoneConfirmed());
            return;
        }

        // Show wait message.
        setCurrentState(VKPayContract.State.LOADING);

        // Send request.
        ShopperNetApiClient.make_2
                .sendSmsForCashOutRequest(CommonExt.getSafeToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this);
    }

    @Override
    public void requestFinish() {

        // Cancelling the profile load stops its callbacks from touching this presenter after the
        // screen closes.
        removeSelfFromCache();

        if (!profileSubscription.isUnsubscribed()) {
            profileSubscription.unsubscribe();
        }

        final VKPayContract.View view = getView();
        if (null != view) {
            view.finish();
        }
    }

    @Override
    public void setView(@Nullable VKPayContract.View view) {

        super.setView(view);

        if (null == view) {
            return;
        }

        view.setUserId(userIdField.value, userIdField.error);
        view.setAmount(amountField.value, amountField.error);

        // Restores the loading indicator for a view attached mid-request, e.g. after recreation.
        view.setIsLoading(VKPayContract.State.LOADING == currentState);

        setViewDescriptions(view, minCashOut, balance, commission);
    }

    /**
     * Receives the result of the SMS request started in requestSend.
     */
    @Override
    public void onNext(@NonNull Response<Profile.ApiResult> response) {

        // The state is reset before the view check, so a view attached later shows no loading
        // indicator.
        currentState = VKPayContract.State.INITIAL;

        final VKPayContract.View view = getView();
        if (null == view) {
            // Dismiss request.
            return;
        }

        // Hide wait message.
        view.setIsLoading(false);

        // Check response.
        if (response.isSuccessful()) {

            // The amount text is parsed to an Integer here; requestSend only gets this far after
            // validation passed.
            view.confirmWithSms(userIdField.value, Integer.valueOf(amountField.value));

        } else {

            // Show http error.
            view.showError(StaticMethods.getErrorMessage(response, null));
        }
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {

        // Mirrors onNext: the state is reset first, and a missing view only skips the UI update.
        currentState = VKPayContract.State.INITIAL;

        final VKPayContract.View view = getView();
        if (null == view) {
            return;
        }

        view.setIsLoading(false);

        view.showError(StaticMethods.getErrorMessage(null, e));
    }

    /**
     * Stores the state and, if a view is attached, shows the loading indicator only for LOADING.
     */
    void setCurrentState(final @VKPayContract.State int currentState) {

        this.currentState = currentState;

        final VKPayContract.View view = getView();
        if (null == view) {
            return;
        }

        view.setIsLoading(VKPayContract.State.LOADING == this.currentState);
    }

    void processProfileResult(final Response<Profile.ApiResult> response) {

        final Profile.ApiResult apiResult = response.body();
        if (null == apiResult) {
            return;
        }

        final Profile profile = apiResult.profile;
        if (null == profile) {
            return;
        }

        App.instance.getSettingsProvider().setProfile(profile);

        // Server limits replace the constructor values; available is truncated like the
        // constructor balance.
        minCashOut = profile.minCashOut;
        balance = (int) profile.account.available;

        amountField.minValue = minCashOut;
        amountField.maxValue = balance;
        // The current amount text is re-submitted through setAmount, so the field is set again
        // under the new limits and the view updated unless setValue returns true.
        setAmount(amountField.value, false);

        final VKPayContract.View view = getView();
        if (null != view) {
            setViewDescriptions(view, minCashOut, balance, commission);
        }
    }

    /**
     * Holds one of INITIAL, LOADING or ERROR; requestSend, setView and the callbacks all read it.
     */
    @VKPayContract.State
    private int currentState;

    @NonNull
    private final UserIdField userIdField = new UserIdField();

    @NonNull
    private final AmountField amountField = new AmountField();

    /**
     * Both fields in validation order, filled by the constructor.
     */
    @NonNull
    private final List<Field> fields = new ArrayList<>();

    /**
     * Both values start as constructor arguments and are replaced from the loaded profile.
     */
    private int minCashOut;

    private int balance;

    private final double commission;

    /**
     * Subscription for the profile load started in the constructor; requestFinish unsubscribes it.
     */
    @NonNull
    private final Subscription profileSubscription;
}
