/*
 * Decodes QR codes from camera preview frames on background threads and passes the text to a
 * registered handler. Each frame taken while a handler is set holds one of four semaphore permits
 * while the executor decodes it. Google Play Services Vision reads the whole frame first, then
 * zxing reads the framing crop, plain and then inverted, and any zxing text replaces the Vision
 * text. Frames are pulled by one-shot callbacks, re-armed at once while permits remain or else by
 * the worker when it finishes.
 */
package chapters.qr_codes;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.IViewFinder;

import ui.views.SquareOverlayView;

public final class QrScannerView extends BarcodeScannerView {

    private final static int MAX_THREAD_COUNT = 4;
    @NonNull
    final EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    @NonNull
    final Semaphore executorSemaphore = new Semaphore(MAX_THREAD_COUNT);
    @NonNull
    final AtomicReference<ResultHandler> resultHandlerReference = new AtomicReference<>();
    @NonNull
    final BarcodeDetector.Builder detectorBuilder =
            new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.QR_CODE);
    @NonNull
    private final Executor executor = new ThreadPoolExecutor(1, MAX_THREAD_COUNT, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public QrScannerView(Context context) {
        super(context);
    }

    public QrScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Passing null stops delivery, including for frames already being decoded.
     */
    public void setResultHandler(@Nullable ResultHandler resultHandler) {
        resultHandlerReference.set(resultHandler);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Without a handler the frame is dropped and no further one-shot callback is requested.
        if (resultHandlerReference.get() == null) {
            return;
        }
        scheduleFrameProcessing(data, camera);
    }

    PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview(width, height);
        if (rect == null) {
            return null;
        }
        PlanarYUVLuminanceSource source = null;
        // Returns null if the constructor throws, for example when the crop does not fit the width
        // by height frame.
        try {
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                    rect.width(), rect.height(), false);
        } catch (Exception e) {
        }
        return source;
    }

    @Override
    protected IViewFinder createViewFinderView(Context context) {
        return new SquareOverlayView(context);
    }

    @Override
    public void resumeCameraPreview() {
        super.resumeCameraPreview();
    }

    private void scheduleFrameProcessing(@NonNull final byte[] data, @NonNull final Camera camera) {
        // No free permit means four frames are already in flight, so this frame is skipped.
        if (!executorSemaphore.tryAcquire()) {
            return;
        }

        final Camera.Size previewSize;
        final int format;
        try {
            // Worked example: the first frame leaves three permits and requests another frame at
            // once; the fourth leaves zero, so the next request comes from a worker's finally
            // block.
            if (executorSemaphore.availablePermits() > 0) {
                camera.setOneShotPreviewCallback(this);
            }
            // Size and format are read before the hand-off because the worker needs them to
            // interpret the raw bytes.
            final Camera.Parameters parameters = camera.getParameters();
            previewSize = parameters.getPreviewSize();
            format = parameters.getPreviewFormat();
        } catch (Exception ex) {
            executorSemaphore.release();
            return;
        }

        executor.execute(() -> {
            String result = null;
            SparseArray<Barcode> detections;
            QRCodeReader reader = null;
            PlanarYUVLuminanceSource planarYUVLuminanceSource;
            BinaryBitmap bmp;
            BarcodeDetector visionDetector = null;
            try {
                final int w = previewSize.width;
                final int h = previewSize.height;
                visionDetector = detectorBuilder.build();
                // When the detector is not operational, the Vision step is skipped and only zxing
                // runs.
                if (visionDetector.isOperational()) {
                    Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(data), w,
                            h, format).build();
                    detections = visionDetector.detect(frame);
                    if (detections.size() > 0) {
                        result = detections.valueAt(0).rawValue;
                    }
                }

                planarYUVLuminanceSource = buildLuminanceSource(data, w, h);
                // keep the vision result, if crop cannot be built
                if (planarYUVLuminanceSource != null) {
                    reader = new QRCodeReader();
                    Result rawResult = null;
                    try {
                        bmp = new BinaryBitmap(new HybridBinarizer(planarYUVLuminanceSource));
                        rawResult = reader.decode(bmp, hints);
                    } catch (Exception ex) {
                    }

                    if (rawResult == null) {
                        try {
                            // Second attempt on the inverted crop, for light-on-dark codes.
                            bmp = new BinaryBitmap(new HybridBinarizer(planarYUVLuminanceSource.invert()));
                            rawResult = reader.decode(bmp, hints);
                        } catch (Exception ex) {
                        }
                    }

                    // the zxing result takes precedence over the vision result
                    if (rawResult != null) {
                        result = rawResult.getText();
                    }
                }

                // Null or empty text is never delivered; the handler runs on this executor thread.
                if (!TextUtils.isEmpty(result)) {
                    final ResultHandler rh = resultHandlerReference.get();
                    if (rh != null) {
                        rh.handleResult(result);
                    }
                }
            } catch (Exception e) {
            } finally {
                // Released before the re-arm below, so the frame that follows can take this
                // permit.
                executorSemaphore.release();
                if (reader != null) {
                    reader.reset();
                }
                if (visionDetector != null) {
                    visionDetector.release();
                }
                // continue with preview while a handler is set
                if (resultHandlerReference.get() != null) {
                    try {
                        camera.setOneShotPreviewCallback(QrScannerView.this);
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    public interface ResultHandler {

        void handleResult(@NonNull String rawResult);
    }
}
