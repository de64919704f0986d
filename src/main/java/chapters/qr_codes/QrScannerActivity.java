package chapters.qr_codes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import bratelio.mvp.model.City;

import chapters.promotions.mvp.model.FilterManager;

import network.ShopperNetApiClient;

import retrofit2.Response;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.activities.AppActivity;
import ru.norrevel.shopper.activities.QrFormActivity;
import ru.norrevel.shopper.contracts.QrFormContract;
import ru.norrevel.shopper.impl.App;
import ru.norrevel.shopper.utils.StaticMethods;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Scans a receipt QR code and sends it the way the manual form does: checks/validation, then
 * checks with the validated string and manual_qr_input false. The manual form is offered as well.
 * The caller gets RESULT_SCANNED for a scanned receipt and RESULT_FORM for one sent through the
 * form; backing out leaves RESULT_CANCELED.
 */
public final class QrScannerActivity extends AppActivity
        implements QrScannerView.ResultHandler, View.OnClickListener {

    public static final int RESULT_SCANNED = 100;
    public static final int RESULT_FORM = 101;

    private static final int REQUEST_QR_FORM = 1;
    private static final int REQUEST_CAMERA = 2;

    @Nullable
    QrScannerView scannerView;
    @Nullable
    View manualInputButton;
    @Nullable
    View loadingLayout;
    /**
     * Set while a scanned receipt is being sent; no other code is taken until it ends.
     */
    @Nullable
    Subscription sendSubscription;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        scannerView = findViewById(R.id.qrScannerView);
        manualInputButton = findViewById(R.id.btnManualInput);
        loadingLayout = findViewById(R.id.progress_bar_container);

        if (manualInputButton != null) {
            manualInputButton.setOnClickListener(this);
        }

        // Asked once per screen; after an answer the permission dialog resumes this activity,
        // and onResume starts the camera if it was granted.
        if (savedInstanceState == null && !hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null && hasCameraPermission()) {
            scannerView.startCamera();
            if (sendSubscription == null) {
                scannerView.setResultHandler(this);
            }
        }
    }

    @Override
    protected void onPause() {
        if (scannerView != null) {
            scannerView.setResultHandler(null);
            scannerView.stopCamera();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (sendSubscription != null) {
            sendSubscription.unsubscribe();
            sendSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == manualInputButton) {
            startActivityForResult(new Intent(this, QrFormActivity.class), REQUEST_QR_FORM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A receipt sent through the form ends the scan as well; cancelling the form goes back to
        // scanning.
        if (requestCode == REQUEST_QR_FORM && resultCode == RESULT_OK) {
            setResult(RESULT_FORM);
            finish();
        }
    }

    /**
     * Called by the scanner on a worker thread.
     */
    @Override
    public void handleResult(@NonNull final String rawResult) {
        runOnUiThread(() -> send(rawResult));
    }

    private void send(@NonNull final String qrString) {
        if (sendSubscription != null || isFinishing()) {
            return;
        }

        final String token = App.instance.getSettingsProvider()
                                         .getToken();
        // Without a token nothing is sent, as in the manual form.
        if (TextUtils.isEmpty(token)) {
            if (scannerView != null) {
                scannerView.setResultHandler(null);
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.qr_generic_error)
                    .setPositiveButton(R.string.action_ok, null)
                    .setOnDismissListener(dialog -> resumeScanning())
                    .show();
            return;
        }

        // No more codes are decoded while this one is being sent.
        if (scannerView != null) {
            scannerView.setResultHandler(null);
        }
        setIsLoading(true);

        final City currentPickedCity = FilterManager.INSTANCE.getCurrentPickedCity();
        final String cityId = currentPickedCity == null ? null : currentPickedCity.getId();

        final ShopperNetApiClient.make api = ShopperNetApiClient.make;

        // The upload sends the string the validation answered with. Errors are wrapped into the
        // pair so the subscriber gets one value on the main thread.
        sendSubscription = api.validateCheck(qrString)
                              .switchMap(validation -> api.uploadQr(token, validation.getQrCode(), cityId, false))
                              .map(response -> new Pair<Response, Throwable>(response, null))
                              .onErrorReturn(error -> new Pair<>(null, error))
                              .subscribeOn(Schedulers.newThread())
                              .observeOn(AndroidSchedulers.mainThread())
                              .subscribe(pair -> onSendFinished(pair.first, pair.second));
    }

    private void onSendFinished(@Nullable final Response response, @Nullable final Throwable error) {
        if (response != null && response.isSuccessful()) {
            setResult(RESULT_SCANNED);
            finish();
            return;
        }

        setIsLoading(false);

        final int titleRes;
        switch (QrFormContract.getErrorCode(response, error)) {
            case QrFormContract.ErrorCode.NETWORK_ERROR:
                titleRes = R.string.qr_network_error;
                break;

            case QrFormContract.ErrorCode.REJECTED:
                titleRes = R.string.qr_failure_declined_title;
                break;

            default:
                titleRes = R.string.qr_generic_error;
                break;
        }

        // Scanning goes on once the user has read the error, so the same code is not sent again
        // at once.
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(StaticMethods.getErrorMessage(response, error))
                .setPositiveButton(R.string.action_ok, null)
                .setOnDismissListener(dialog -> resumeScanning())
                .show();
    }

    private void resumeScanning() {
        sendSubscription = null;
        if (scannerView != null && hasCameraPermission()) {
            scannerView.setResultHandler(this);
            scannerView.resumeCameraPreview();
        }
    }

    private void setIsLoading(final boolean isLoading) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }
}
