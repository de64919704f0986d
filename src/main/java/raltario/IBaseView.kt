/*
 * A view receives its presenter, typed by T, through setPresenter.
 */
package raltario

interface IBaseView<T> {
    fun setPresenter(presenter: T)
}
