/*
 * Drives a manual receipt form with six fields: total sum, date, time, fNumber, fDocument and
 * fAttribute, each checked by a Field subclass. Each setter updates one field and pushes its value
 * and error to the view. requestSend validates everything, builds a QR string from QR_TEMPLATE and
 * runs a check-then-upload request off the main thread. The presenter lives in BasePresenter's
 * UUID cache, so a recreated view gets the same instance, and currentState lets setView either
 * restore the loading indicator or finish the screen when an upload ended while no view was
 * attached.
 */
package ru.norrevel.shopper.presenters;

import bratelio.mvp.model.City;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import chapters.promotions.mvp.model.FilterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import network.ShopperNetApiClient;

import retrofit2.Response;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.contracts.QrFormContract;
import ru.norrevel.shopper.impl.App;
import ru.norrevel.shopper.utils.StaticMethods;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class QrFormPresenter extends BasePresenter<QrFormContract.View> implements QrFormContract.Presenter {

    // 0 - entering data, 1 - loading, 2 - data error, 3 - done
    @QrFormContract.State
    private int currentState;

    /**
     * Declared as SumField rather than Field so that addFraction can be called on it.
     */
    @NonNull
    private final SumField totalSumField = new SumField();
    @NonNull
    private final Field dateField = new DateField();
    @NonNull
    private final Field timeField = new TimeField();
    @NonNull
    private final Field fNumberField = new FNumberField();
    @NonNull
    private final Field fDocumentField = new FDocumentField();
    /**
     * Uses the document field's rules: at least one character, digits only.
     */
    @NonNull
    private final Field fAttributeField = new FDocumentField();

    /**
     * Lists the six fields so requestSend can validate them in one loop; the order only sets the
     * validation order.
     */
    @NonNull
    private final List<Field> fields = new ArrayList<>();
    /**
     * Holds the latest upload subscription so that a new send or requestFinish can unsubscribe it.
     */
    @NonNull
    private final AtomicReference<Subscription> subscriptionReference = new AtomicReference<>(null);

    @NonNull
    public static QrFormContract.Presenter getInstance(@NonNull UUID uuid) {
        // The factory runs only when the UUID is not cached, so the constructor and its tracking
        // event run once per cached form.
        return (QrFormContract.Presenter)BasePresenter.getInstance(uuid, () -> new QrFormPresenter());
    }

    private QrFormPresenter() {
        // Every field must be added here, or requestSend won't validate it.
        this.fields.add(this.totalSumField);
        this.fields.add(this.dateField);
        this.fields.add(this.timeField);
        this.fields.add(this.fNumberField);
        this.fields.add(this.fDocumentField);
        this.fields.add(this.fAttributeField);
        App.trackEvent(R.string.mytracker_analytic_manual_check);
    }

    @Override
    public void setTotalSum(@NonNull String totalSum, boolean isForce) {

        // A true result means the value is unchanged and not forced, so the view is not redrawn;
        // isForce re-validates and redraws even an unchanged value.
        if (this.totalSumField.setValue(totalSum, isForce)) {
            return;
        }

        // Without an attached view the new value and error still stay in the field, and setView
        // pushes them later.
        final QrFormContract.View view = getView();
        if (view != null) {
            view.setTotalSum(this.totalSumField.value, this.totalSumField.error);
        }
    }

    @Override
    public void addFractionToSum() {
        // Pushes the field to the view even when a parse failure in addFraction left the value
        // unchanged.
        this.totalSumField.addFraction();

        final QrFormContract.View view = getView();
        if (view != null) {
            view.setTotalSum(this.totalSumField.value, this.totalSumField.error);
        }
    }

    @Override
    public void setDate(@NonNull String date, boolean isForce) {

        if (this.dateField.setValue(date, isForce)) {
            return;
        }

        final QrFormContract.View view = getView();
        if (view != null) {
            view.setDate(this.dateField.value, this.dateField.error);
        }
    }

    @Override
    public void setTime(@NonNull String time, boolean isForce) {

        if (this.timeField.setValue(time, isForce)) {
            return;
        }

        final QrFormContract.View view = getView();
        if (view != null) {
            view.setTime(this.timeField.value, this.timeField.error);
        }
    }

    @Override
    public void setFDocument(@NonNull String fDocument, boolean isForce) {

        if (this.fDocumentField.setValue(fDocument, isForce)) {
            return;
        }

        final QrFormContract.View view = getView();
        if (view != null) {
            view.setFDocument(this.fDocumentField.value, this.fDocumentField.error);
        }
    }

    @Override
    public void setFNumber(@NonNull String fNumber, boolean isForce) {

        if (this.fNumberField.setValue(fNumber, isForce)) {
            return;
        }

        final QrFormContract.View view = getView();
        if (view != null) {
            view.setFNumber(this.fNumberField.value, this.fNumberField.error);
        }
    }

    @Override
    public void setFAttribute(@NonNull String fAttribute, boolean isForce) {

        if (this.fAttributeField.setValue(fAttribute, isForce)) {
            return;
        }

        final QrFormContract.View view = getView();
        if (view != null) {
            view.setFAttribute(this.fAttributeField.value, this.fAttributeField.error);
        }
    }

    @Override
    public void requestSend() {

        // Ignores repeat presses while an upload is running.
        if (this.currentState == QrFormContract.State.LOADING) {
            return;
        }

        final QrFormContract.View view = getView();
        // Without a view there is nowhere to show errors, so nothing is validated or sent.
        if (view == null) {
            return;
        }

        // Reset before the loop so an earlier ERROR doesn't block a send once the fields are
        // fixed.
        this.currentState = QrFormContract.State.INITIAL;

        // Every field is revalidated, including untouched ones: an empty date field fails its
        // parse and gets the generic error, which replaces error_empty. The loop does not stop at
        // the first error, so every message reaches the view.
        for (final Field field : this.fields) {

            field.validate();
            if (!TextUtils.isEmpty(field.error)) {
                this.currentState = QrFormContract.State.ERROR;
            }
        }

        // Pushed before the error check so the view shows each field's message.
        setData(view);

        if (this.currentState == QrFormContract.State.ERROR) {
            return;
        }

        final long dateNumber;
        final long timeNumber;

        // The fields already passed these parses during validation; if parsing still fails here,
        // the send stops without a message and the state stays INITIAL.
        try {
            dateNumber = QrFormContract.DATE_FORMAT.parse(this.dateField.value)
                                                   .getTime();
            timeNumber = QrFormContract.TIME_FORMAT.parse(this.timeField.value)
                                                   .getTime();
        } catch (Exception e) {
            return;
        }

        final String token = App.instance.getSettingsProvider()
                                         .getToken();
        // Without a stored token the send also stops silently, with the state left at INITIAL.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // Set before subscribing so that a second requestSend, or a newly attached view, sees
        // LOADING.
        this.currentState = QrFormContract.State.LOADING;
        view.setIsLoading(true);
        // Formats date and time with the QR-specific formats, then inserts the sum, fNumber,
        // fDocument and fAttribute values in that argument order.
        final String qrString = String.format(
                QrFormContract.QR_TEMPLATE,
                QrFormContract.QR_DATE_FORMAT.format(dateNumber),
                QrFormContract.QR_TIME_FORMAT.format(timeNumber),
                this.totalSumField.value,
                this.fNumberField.value,
                this.fDocumentField.value,
                this.fAttributeField.value);

        final City currentPickedCity = FilterManager.INSTANCE.getCurrentPickedCity();
        // cityId is null when no city is picked, and it is passed to uploadQr as is.
        final String cityId = currentPickedCity == null ? null : currentPickedCity.getId();

        final ShopperNetApiClient.make api = ShopperNetApiClient.make_2;

        final QrFormPresenter presenter = this;

        // uploadQr runs only after validateCheck emits. If either call fails, onErrorReturn turns
        // the error into a (null, error) pair, so the subscriber handles success and failure in
        // one callback. firstOrDefault takes only the first result, the network work runs on a new
        // thread, and the callback runs on the main thread.
        final Subscription newSubscription = api.validateCheck(qrString)
                                                .switchMap(ignore -> api.uploadQr(token, qrString, cityId, true))
                                                .map(response -> new Pair<Response, Throwable>(response, null))
                                                .onErrorReturn(error -> new Pair<>(null, error))
                                                .firstOrDefault(null)
                                                .subscribeOn(Schedulers.newThread())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(pair -> {
                                                    // Reads the view again, because the one captured at
                                                    // send time may since have been detached or
                                                    // replaced.
                                                    final QrFormContract.View view1 = presenter.getView();
                                                    final Response response = pair.first;
                                                    final Throwable error = pair.second;
                                                    // On success the state becomes COMPLETED; if no view
                                                    // is attached, the presenter stays cached so that
                                                    // the next setView finishes the screen.
                                                    if (response != null && response.isSuccessful()) {
                                                        presenter.currentState = QrFormContract.State.COMPLETED;
                                                        App.trackEvent(R.string.mytracker_analytic_manual_upload);
                                                        if (view1 != null) {
                                                            presenter.removeSelfFromCache();
                                                            view1.finish(true);
                                                        }
                                                        return;
                                                    } else if (view1 == null) {
                                                        presenter.currentState = QrFormContract.State.ERROR;
                                                        return;
                                                    }
                                                    presenter.currentState = QrFormContract.State.ERROR;
                                                    view1.setIsLoading(false);
                                                    // The view gets an error code and a message, and
                                                    // err_unknown is used when the message is empty.
                                                    int errorCode = QrFormContract.getErrorCode(response, error);
                                                    String message = StaticMethods.getErrorMessage(response, error);
                                                    if (TextUtils.isEmpty(message)) {
                                                        view1.showError(errorCode, App.instance.getString(R.string.err_unknown));
                                                    } else {
                                                        view1.showError(errorCode, message);
                                                    }
                                                });

        // Swaps in the new subscription atomically and unsubscribes the previous one, so only the
        // latest upload stays subscribed.
        final Subscription oldSubscription = this.subscriptionReference.getAndSet(newSubscription);

        if (oldSubscription != null) {
            oldSubscription.unsubscribe();
        }
    }

    @Override
    public void requestFinish() {
        // Leaving the cache first means a later getInstance with this UUID builds a fresh form.
        removeSelfFromCache();

        // Unsubscribing drops the pending callback, so a running upload can no longer change state
        // or show errors on this screen.
        final Subscription subscription = this.subscriptionReference.get();
        if (subscription != null) {
            subscription.unsubscribe();
        }

        final QrFormContract.View view = getView();
        if (view != null) {
            // Passes false, unlike the finish(true) calls that follow a successful upload.
            view.finish(false);
        }
    }

    @Override
    public void setView(@Nullable QrFormContract.View view) {
        super.setView(view);

        if (view == null) {
            return;
        }

        // Restores every field value and error first, since the view may be newly created.
        setData(view);

        switch (this.currentState) {
            // An upload that succeeded while no view was attached finishes the screen here and
            // frees the cache entry.
            case QrFormContract.State.COMPLETED:

                removeSelfFromCache();
                view.finish(true);
                break;

            case QrFormContract.State.LOADING:

                view.setIsLoading(true);
                break;

            // ERROR here only hides loading: field errors were already restored by setData, and a
            // network error message is not shown again.
            case QrFormContract.State.INITIAL:
            case QrFormContract.State.ERROR:
            default:
                view.setIsLoading(false);
                break;
        }
    }

    private void setData(@NonNull QrFormContract.View view) {
        view.setTotalSum(this.totalSumField.value, this.totalSumField.error);
        view.setDate(this.dateField.value, this.dateField.error);
        view.setTime(this.timeField.value, this.timeField.error);
        view.setFNumber(this.fNumberField.value, this.fNumberField.error);
        view.setFDocument(this.fDocumentField.value, this.fDocumentField.error);
        view.setFAttribute(this.fAttributeField.value, this.fAttributeField.error);
    }
}
