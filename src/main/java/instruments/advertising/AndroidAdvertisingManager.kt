/*
 * Fetches the Google Play advertising identifier off the main thread and reports the result to an
 * optional listener on the main thread. The context is held weakly, so if it has been collected,
 * initAdvertisingId does nothing and the listener hears nothing.
 */
package instruments.advertising

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import extensions.logd
import java.lang.ref.WeakReference
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AndroidAdvertisingManager(context: Context?, private val listener: OnAdvertisingListener?) : AdvertisingManager {

    private val contextRef = WeakReference<Context>(context)

    override fun initAdvertisingId() {
        contextRef.get()?.let {
            Observable.fromCallable {
                // This call blocks, hence the new-thread subscription; any exception it throws
                // reaches the error branch below.
                AdvertisingIdClient.getAdvertisingIdInfo(it)?.id
            }
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { adverId ->
                                logd("advertisingId : $adverId")
                                // A null id is logged but not forwarded, so the listener gets no
                                // callback in that case.
                                adverId?.let {
                                    listener?.onAdvertisingIdExist(it)
                                }
                            },
                            { e ->
                                logd("advertisingId Error : ${e.message}")
                                listener?.onAdvertisingIdError(e)
                            }
                    )
        }
    }
}
