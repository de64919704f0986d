/*
 * Creation and teardown hooks shared by presenters, including BasePresenter.
 */
package raltario

interface IBasePresenter {
    fun onCreate()
    fun onDestroy()
}
