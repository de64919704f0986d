/*
 * Text view that sets the medium-weight asset font from FontCache after construction. It declares
 * only the one- and two-argument constructors, and both of them end in the same init.
 */
package ui.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.norrevel.shopper.utils.FontCache;

public class AvenirNextMediumTextView extends TextView {

	public AvenirNextMediumTextView(Context context) {
		super(context);
		
		init();
	}

  public AvenirNextMediumTextView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    init();
  }

	private void init() {
		setTypeface(FontCache.getFontFromCache(getContext().getAssets(), "fonts/avenir_next_medium.ttf"));
	}
}
