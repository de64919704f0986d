/*
 * Loads the regular-weight asset font through FontCache and applies it as the typeface from each
 * of the three constructors. Because init runs after super, it replaces any typeface the
 * superclass set up from XML attributes or style.
 */
package ui.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ru.norrevel.shopper.utils.FontCache;

public class AvenirNexRegularTextView extends AppCompatTextView {
  public AvenirNexRegularTextView(Context context) {
    super(context);

    init();
  }

  public AvenirNexRegularTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public AvenirNexRegularTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init();
  }

  private void init() {
    setTypeface(FontCache.getFontFromCache(getContext().getAssets(), "fonts/avenir_next_regular.ttf"));
  }
}
