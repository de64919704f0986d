/*
 * Turns LocationManager updates into a one-shot Observable. One listener is registered on the
 * network and GPS providers, but only on those that exist and are enabled. The first fix is pushed
 * into a BehaviorSubject and the listener is then unregistered. If no provider is enabled, nothing
 * is ever emitted.
 */
package instruments.location

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * Класс-обертка, реализовывающая работу с API геолокации и оборачивающая функционал
 * данного API в [Observable], что позволяет просто работать с функционалом геолокации через RxJava
 */
class RxLocation(val locationManager: LocationManager) {

    @SuppressLint("MissingPermission")
    fun createLocationObservable(): Observable<Location?> {
        // A BehaviorSubject replays the last fix to subscribers that arrive after it.
        val observable = BehaviorSubject.create<Location?>()
        val o: LocationListener = object : LocationListener {
            override fun onLocationChanged(location: Location?) {
                observable.onNext(location)
                // Removing the listener detaches it from both providers.
                locationManager.removeUpdates(this)
            }

            override fun onProviderDisabled(provider: String?) {
            }

            override fun onProviderEnabled(provider: String?) {
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }
        }

        if (locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            // The updates use a minimum interval of 1000 ms and a minimum distance of 250 m.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 250f, o)
        }

        if (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 250f, o)
        }

        // The listener is also removed if the subscriber leaves before any fix arrives.
        return observable.doOnUnsubscribe { locationManager.removeUpdates(o) }
    }
}
