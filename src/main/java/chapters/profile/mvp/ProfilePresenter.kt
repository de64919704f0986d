/*
 * Declares an empty ProfilePresenter class with no members or constructor.
 */
package chapters.profile.mvp

class ProfilePresenter
