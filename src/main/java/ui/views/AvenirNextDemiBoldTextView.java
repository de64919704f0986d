/*
 * Text view that applies the demi-bold asset font, fetched from FontCache by asset path, once the
 * superclass constructor has finished. Only the one- and two-argument constructors are declared,
 * so code cannot pass a default style attribute.
 */
package ui.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.norrevel.shopper.utils.FontCache;

public class AvenirNextDemiBoldTextView extends TextView {
  public AvenirNextDemiBoldTextView(Context context) {
    super(context);

    initFont();
  }

  public AvenirNextDemiBoldTextView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    initFont();
  }

  private void initFont() {
    setTypeface(FontCache.getFontFromCache(getContext().getAssets(), "fonts/avenir_nex_demi_bold.ttf"));
  }
}
