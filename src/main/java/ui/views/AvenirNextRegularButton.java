/*
 * Button that applies the regular-weight asset font from FontCache. Both constructors call init
 * after super, so the font overrides any typeface from XML.
 */
package ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import ru.norrevel.shopper.utils.FontCache;

public class AvenirNextRegularButton extends Button {

	public AvenirNextRegularButton(Context context) {
		super(context);
		
		init();
	}

  public AvenirNextRegularButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

	private void init() {
		setTypeface(FontCache.getFontFromCache(getContext().getAssets(), "fonts/avenir_next_regular.ttf"));
	}
}
