/*
 * Button that applies the medium-weight asset font from FontCache. Each of its three constructors
 * calls init only after super returns, so this font wins over any typeface or font family given in
 * layout attributes or the style.
 */
package ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import ru.norrevel.shopper.utils.FontCache;

public class AvenirNextMediumButton extends Button {

	public AvenirNextMediumButton(Context context) {
		super(context);
		
		init();
	}

  public AvenirNextMediumButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public AvenirNextMediumButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init();
  }

	private void init() {
		setTypeface(FontCache.getFontFromCache(getContext().getAssets(), "fonts/avenir_next_medium.ttf"));
	}
}
