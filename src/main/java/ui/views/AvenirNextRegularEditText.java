/*
 * Edit field that uses the regular-weight asset font and, only when the manufacturer string is
 * exactly "samsung", blocks the long-press menu and the text action mode. Together these stop the
 * selection toolbar, with its paste and copy actions, from appearing. On other devices it behaves
 * like a plain EditText.
 */
package ui.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

import ru.norrevel.shopper.utils.FontCache;

public class AvenirNextRegularEditText extends EditText {
  private boolean isSamsungDevice;

  public AvenirNextRegularEditText(Context context) {
    super(context);

    init();
  }

  public AvenirNextRegularEditText(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  private void init() {
    // The check is case-sensitive. It must run before ignorePastingForSamsungDevices, which reads
    // this flag.
    isSamsungDevice = Build.MANUFACTURER.equals("samsung");

    setTypeface(FontCache.getFontFromCache(getContext().getAssets(), "fonts/avenir_next_regular.ttf"));

    ignorePastingForSamsungDevices();
  }

  private void ignorePastingForSamsungDevices() {
    if (isSamsungDevice) {
      setLongClickable(false);
      // Returning true consumes the long click, so the default selection handling never starts.
      setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          return true;
        }
      });
    }
  }

  @Override
  public ActionMode startActionMode(ActionMode.Callback callback) {
    if (isSamsungDevice) {
      return null;
    } else {
      return super.startActionMode(callback);
    }
  }

  /**
   * The typed overload is the one used for floating selection toolbars on API 23 and later, so
   * both overloads need the same guard.
   */
  @Override public ActionMode startActionMode(ActionMode.Callback callback, int type) {
    if (isSamsungDevice) {
      return null;
    } else {
      return super.startActionMode(callback, type);
    }
  }
}
