package base.mvp

/**
 * A screen that can show and hide its progress overlay.
 */
interface BaseMvpView {
    fun showProgress()
    fun hideProgress()
}
