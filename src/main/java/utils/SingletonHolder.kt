/*
 * Holds one lazily created instance built from an argument, using double-checked locking over a
 * volatile field.
 */
package utils

open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)?
    @Volatile private var instance: T? = null

    init {
        this.creator = creator
    }

    fun getInstance(): T? = instance

    /**
     * Before creation, a null argument yields null without calling creator; after creation, the
     * argument is ignored.
     */
    fun createInstance(arg: A? = null): T? {
        val i = instance
        if (i != null) return i

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) i2
            else if (arg != null) {
                val created = creator!!(arg)
                instance = created
                // Dropped so the lambda and anything it captures can be garbage-collected.
                creator = null
                created
            }
            else null
        }
    }
}
