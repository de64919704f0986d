/*
 * Callback interface whose single method receives a clicked FaqNew item.
 */
package chapters.faq.ui;

import chapters.faq.mvp.model.FaqNew;

public interface OnFaqClickListener {

    void onClick(FaqNew item);
}
