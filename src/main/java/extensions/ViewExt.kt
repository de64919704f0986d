package extensions

import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

private const val FADE_DURATION = 250L

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * GONE, so the layout closes up around the view.
 */
fun View.hide() {
    visibility = View.GONE
}

/**
 * Fades the view in from where it is. A fade-out still running is cancelled, so a quick hide then
 * show leaves the view shown.
 */
fun View.showAnim() {
    animate().cancel()
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    animate().alpha(1f).setDuration(FADE_DURATION)
}

/**
 * Fades the view out, then makes it GONE. A cancelled fade (a show came first) leaves it visible.
 */
fun View.hideAnim() {
    animate().cancel()
    if (visibility != View.VISIBLE) return
    animate().alpha(0f).setDuration(FADE_DURATION).withEndAction { visibility = View.GONE }
}

/**
 * The action gets the clicked view (it), which most callers ignore.
 */
infix fun View.onClick(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}

/**
 * Looks the view up in itemView on first read; a missing id throws at that read.
 */
fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        object : ReadOnlyProperty<RecyclerView.ViewHolder, V> {
            private var view: V? = null

            override fun getValue(thisRef: RecyclerView.ViewHolder, property: KProperty<*>): V =
                    view ?: (thisRef.itemView.findViewById<V>(id)
                            ?: throw IllegalStateException("View ID $id for '${property.name}' not found."))
                            .also { view = it }
        }

/**
 * The view extensions under one name, for callers that write ViewExt.show(view). They take the
 * nullable result of findViewById and, like the extensions called from Java, throw on null.
 */
object ViewExt {
    @JvmStatic
    fun show(view: View?) = view!!.show()

    @JvmStatic
    fun hide(view: View?) = view!!.hide()

    @JvmStatic
    fun showAnim(view: View?) = view!!.showAnim()

    @JvmStatic
    fun hideAnim(view: View?) = view!!.hideAnim()

    @JvmStatic
    fun onClick(view: View?, action: (View) -> Unit) = view!!.onClick(action)
}
