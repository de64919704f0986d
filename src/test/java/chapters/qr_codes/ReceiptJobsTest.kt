/*
 * Sends receipts from Home's Scan tab, either by feeding the scanner's camera a frame with a drawn
 * QR code or by filling QrFormActivity. Each test checks what the server received and what Home,
 * the scanner and the form show. A receipt passes from Home to QrScannerActivity and, for manual
 * input, on to QrFormActivity. Each screen finishes with a result that deliverResult hands one
 * level back. Home then shows its top banner, titled by the result code. openScanner must run
 * before showToCamera, because the preview and the viewfinder's framing rect only exist after it.
 * fill works the date and time pickers in the order in which the form opens them.
 */
package chapters.qr_codes

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.view.View
import android.widget.EditText
import android.widget.TextView
import chapters.home.activity.HomeActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraPreview
import me.dm7.barcodescanner.core.CameraWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activities.QrFormActivity
import ru.norrevel.shopper.activity.NotificationExplainingActivity
import testing.AppTest
import java.time.Duration

/** Receipts sent by scanning their QR code or through the manual form, from Home's Scan tab. */
class ReceiptJobsTest : AppTest() {

    /** A phone's touch screen: the windows are in touch mode. */
    @Before
    fun touchScreen() = ShadowInstrumentation.getInstrumentation().setInTouchMode(true)

    /**
     * A receipt the server has not seen, whose values the form test types in by hand.
     */
    private val newReceipt = "t=20240410T1200&s=250.00&fn=9289000100099999&i=77&fp=1234567890&n=1"
    /** A receipt of the seed, sent before. */
    private val sentReceipt = "t=20240405T1830&s=450.00&fn=9289000100012345&i=1201&fp=2875345103&n=1"

    @Test
    fun scannedReceiptIsSentAndHomeShowsTheBannerADeclinedOneShowsTheServersMessage() {
        val home = signedInHome()
        val scanner = openScanner(home)

        // The already-sent receipt is declined. A dialog shows the server's title and reason, and
        // no check is stored.
        showToCamera(scanner, sentReceipt)
        waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Чек отклонён", "Этот чек уже был загружен")))
        assertTrue(server.checks().isEmpty())

        dialog.dismiss()
        idle()
        // After the dialog is dismissed, the scanner still reads frames. The new receipt finishes
        // it with RESULT_SCANNED and a check whose manual flag is "false".
        showToCamera(scanner, newReceipt)
        waitFor("the scan to end") { scanner.isFinishing }
        assertEquals(QrScannerActivity.RESULT_SCANNED, shadowOf(scanner).resultCode)
        val check = server.checks().single()
        assertEquals(newReceipt, check["qr_string"].asString)
        assertEquals("false", check["manual_qr_input"].asString)

        // Home receives the scanner's result and shows the scan title.
        deliverResult(home, scanner)
        assertBanner(home, "Чек отправлен на проверку")
    }

    @Test
    fun formSendsTheReceiptThroughTheScannerAndHomeShowsTheBanner() {
        val home = signedInHome()
        val scanner = openScanner(home)
        // Manual input opens the form from the scanner rather than from Home. The form's result
        // goes to the scanner, which passes RESULT_FORM on and finishes.
        tap(scanner.findViewById(R.id.btnManualInput))
        val form = follow<QrFormActivity>()
        // Month 3 counts from 0, as fill's comment says.
        fill(form, "250", 2024, 3, 10, "9289000100099999", "77", "1234567890")
        tap(form.findViewById(R.id.button_send))
        waitFor("the form to close") { form.isFinishing }

        val check = server.checks().single()
        assertEquals("t=20240410T120000&s=250.00&fn=9289000100099999&i=77&fp=1234567890&n=1", check["qr_string"].asString)
        // The form builds the QR string from its fields, and the check is marked as manual.
        assertEquals("true", check["manual_qr_input"].asString)
        deliverResult(scanner, form)
        assertEquals(QrScannerActivity.RESULT_FORM, shadowOf(scanner).resultCode)
        assertTrue(scanner.isFinishing)
        deliverResult(home, scanner)
        assertBanner(home, "Данные чека отправлены на проверку")
    }

    @Test
    fun homeAsksForNotificationsBeforeTheBannerOnEveryThirdSuccess() {
        val home = signedInHome()
        // Codes 100 and 101 bring the scan title and the form title respectively. Each comes back
        // from the activity the Scan tab started.
        for ((result, title) in listOf(100 to "Чек отправлен на проверку", 101 to "Данные чека отправлены на проверку")) {
            tapTab(home, 1)
            shadowOf(home).receiveResult(nextStarted(), result, null)
            assertBanner(home, title)
        }
        // the second message came while the first one stood: it slid out and the new one slid in
        runUntil(1500) { false }
        assertEquals(0f, home.findViewById<View>(R.id.llNotification)!!.translationY)
        tapTab(home, 1)
        // The third success starts the notification explainer before any banner. The banner only
        // shows once the explainer's result comes back.
        shadowOf(home).receiveResult(nextStarted(), 100, null)
        val explainer = nextStarted()
        assertEquals(NotificationExplainingActivity::class.java.name, explainer.component!!.className)
        assertEquals(4, settings.lastPromotionCount)
        shadowOf(home).receiveResult(explainer, 0, null)
        assertBanner(home, "Чек отправлен на проверку")
    }

    @Test
    fun formFieldsAreCheckedAsTypedAndOnLeavingAndAllOnSend() {
        signIn()
        val form = start<QrFormActivity>(Intent(app, QrFormActivity::class.java))
        val sum = form.findViewById<EditText>(R.id.textEdit_checkSum)!!
        val fn = form.findViewById<EditText>(R.id.textEdit_checkFNumber)!!
        val fd = form.findViewById<EditText>(R.id.textEdit_checkFDocument)!!
        val fp = form.findViewById<EditText>(R.id.textEdit_checkFAttribute)!!
        fun error(id: Int) = form.findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

        // as typed
        sum.requestFocus()
        // A comma is not accepted as the sum's separator.
        sum.setText("12,5")
        assertEquals("Неверная сумма", error(R.id.textView_checkSum_error))
        sum.setText("150")
        assertEquals(null, error(R.id.textView_checkSum_error))
        // Leaving the sum field formats it with two decimals.
        fn.requestFocus()
        assertEquals("150.00", sum.text.toString())
        // The fn field needs at least 14 characters, and digits only.
        fn.setText("123")
        assertEquals("Не меньше 14 символов", error(R.id.textView_checkFNumber_error))
        fn.setText("92890001000999x9")
        assertEquals("Допустимы только цифры", error(R.id.textView_checkFNumber_error))
        // on leaving: an untouched field left empty
        fd.requestFocus()
        // Entering fp leaves fd empty and untouched, which shows the fill-in error.
        fp.requestFocus()
        assertEquals("Заполните поле", error(R.id.textView_checkFDocument_error))
        fp.setText("12a")
        assertEquals("Допустимы только цифры", error(R.id.textView_checkFAttribute_error))

        // Send checks every field, the date and time (never picked) too, and sends nothing
        tap(form.findViewById(R.id.button_send))
        // Send also flags the date and time, which were never picked, and keeps the earlier
        // errors.
        assertEquals("Неверное значение", error(R.id.textView_checkDate_error))
        assertEquals("Неверное значение", error(R.id.textView_checkTime_error))
        assertEquals("Допустимы только цифры", error(R.id.textView_checkFNumber_error))
        assertTrue(server.checks().isEmpty())
        assertFalse(form.isFinishing)

        // the date picker offers no day after today
        tap(form.findViewById(R.id.textEdit_checkDate))
        // The picker's latest allowed date is not after the current time.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())
    }

    @Test
    fun formShowsTheErrorBannerTitledByItsCause() {
        signIn()
        val form = start<QrFormActivity>(Intent(app, QrFormActivity::class.java))
        val send = form.findViewById<View>(R.id.button_send)!!
        fun notification() = listOf(R.id.textView_notificationTitle, R.id.textView_notificationDescription)
                .map { form.findViewById<TextView>(it)!!.text.toString() }

        // declined: the server's first cause
        fill(form, "450", 2024, 3, 5, "9289000100012345", "1201", "2875345103")
        // These are the sent receipt's values, so the server declines them with its first cause.
        tap(send)
        waitFor("the banner") { form.findViewById<View>(R.id.appBarLayout_notification)!!.visibility == View.VISIBLE }
        assertEquals(listOf("Чек отклонён", "Этот чек уже был загружен"), notification())
        // Send stays unclickable while the banner is up, and is clickable again after 5 s on the
        // looper clock.
        assertFalse(send.isClickable)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(send.isClickable)

        // offline: the network title
        offline()
        // With no connection the title names the network, and the description is the unknown-host
        // string.
        tap(send)
        waitFor("the network error") { notification()[0] == "Нет соединения с сервером" }
        assertEquals(app.getString(R.string.err_unknown_host), notification()[1])
        assertTrue(server.checks().isEmpty())
        assertFalse(form.isFinishing)
    }

    /**
     * Along with the permission, camera 0 is registered so the scanner has a camera to open.
     */
    private fun signedInHome(): HomeActivity {
        signIn()
        grant(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        return startHome()
    }

    /**
     * Opens the scanner from the Scan tab with its camera (Robolectric's stand-in) previewing. The
     * stand-in's surface has no Surface, so the preview start a ready surface brings is played
     * here, and one frame is drawn, which gives the viewfinder its framing rect.
     */
    private fun openScanner(home: HomeActivity): QrScannerActivity {
        // The Scan tab starts the scanner, which follow turns into a running activity.
        tapTab(home, 1)
        val scanner = follow<QrScannerActivity>()
        val root = scanner.window.decorView
        // The preview view appears once the camera is opened, and its start is then called by
        // hand.
        waitFor("the camera") { views(root).any { it is CameraPreview } }
        (views(root).first { it is CameraPreview } as CameraPreview).showCameraPreview()
        // Drawing once sets the framing rect that showToCamera reads.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        return scanner
    }

    /**
     * Hands the camera's preview callback one frame (NV21) that shows [qr] as a QR code in the
     * middle of the part of the frame the viewfinder frames.
     */
    private fun showToCamera(scanner: QrScannerActivity, qr: String) {
        // The scanner view carries the camera and computes the framing rect in preview
        // coordinates.
        val view = scanner.findViewById<QrScannerView>(R.id.qrScannerView)!!
        // mCameraWrapper is private in BarcodeScannerView and is read through reflection to reach
        // the camera whose callback gets the frame.
        val wrapper = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        val camera = (wrapper.get(view) as CameraWrapper).mCamera
        val w = camera.parameters.previewSize.width
        val rect = view.getFramingRectInPreview(w, camera.parameters.previewSize.height)
        // The code spans three quarters of the framing rect's shorter side, so a 400 px side gives
        // 300 px.
        val side = minOf(rect.width(), rect.height()) * 3 / 4
        val code = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, side, side)
        // An NV21 frame is w*h luma bytes followed by w*h/2 chroma bytes, so 640x480 gives 460800.
        // Every byte is -1, which is 0xFF, so the luma is white.
        val frame = ByteArray(w * camera.parameters.previewSize.height * 3 / 2) { -1 }
        for (y in 0 until side) for (x in 0 until side) {
            // Dark modules set luma bytes to 0. Row y of the code lands at rect.centerY() - side/2
            // + y with stride w, which centres the code in the framing rect.
            if (code.get(x, y)) frame[(rect.centerY() - side / 2 + y) * w + rect.centerX() - side / 2 + x] = 0
        }
        // The shadow camera hands the frame to the scanner's preview callback as if the camera had
        // produced it.
        shadowOf(camera).invokePreviewCallback(frame)
    }

    /** Types the values and picks the date (month from 0, the field touched) and 12:00 in the pickers. */
    private fun fill(form: QrFormActivity, sum: String, year: Int, month: Int, day: Int, fn: String, fd: String, fp: String) {
        form.findViewById<EditText>(R.id.textEdit_checkSum)!!.apply { requestFocus(); setText(sum) }
        // The date picker opens on a touch of the date field.
        touch(form.findViewById(R.id.textEdit_checkDate)!!)
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(year, month, day)
        press(date)
        // closing the date picker moves on to the time
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(12, 0)
        press(time)
        // Closing the time picker is expected to move focus to the fn field, and this asserts that
        // before typing.
        form.findViewById<EditText>(R.id.textEdit_checkFNumber)!!.apply { assertTrue(hasFocus()); setText(fn) }
        form.findViewById<EditText>(R.id.textEdit_checkFDocument)!!.apply { requestFocus(); setText(fd) }
        form.findViewById<EditText>(R.id.textEdit_checkFAttribute)!!.apply { requestFocus(); setText(fp) }
    }

    /**
     * The pickers are AlertDialogs, and their positive button confirms the choice.
     */
    private fun press(dialog: Dialog) = tap((dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

    /** Waits for Home's top banner to show [title]. */
    private fun assertBanner(home: HomeActivity, title: String) = waitFor("the banner '$title'") {
        // The banner counts only once it is visible and slid fully in, with translationY at 0, and
        // its title matches.
        home.findViewById<View>(R.id.llNotification)!!.let { it.visibility == View.VISIBLE && it.translationY == 0f } &&
                home.findViewById<TextView>(R.id.tvNotificationTitle)!!.text.toString() == title
    }
}
