/*
 * Interface for a command that can execute and carries an untyped target executor.
 */
package chapters.home

interface Command {
    fun execute()

    fun getTargetExecutor(): Any?

    fun setTargetExecutor(adapter: Any?)
}
