/*
 * Single app-wide event bus: send posts any object, and observeEvent gives subscribers only the
 * events of a chosen class.
 */
package instruments.rx_bus

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

object RxBus {
    /**
     * Serialized so that send calls from different threads are delivered one at a time.
     */
    private val bus: SerializedSubject<Any, Any> = PublishSubject.create<Any>()
            .toSerialized()

    fun send(any: Any?) {
        bus.onNext(any)
    }


    fun toObservable(): SerializedSubject<Any, Any> {
        return bus
    }

    fun <T> observeEvent(events: Class<T>): Observable<T> {
        return bus.ofType(events)
    }
}
