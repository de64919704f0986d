/*
 * Screen for a form with six fields: sum, date, time, fnumber, fdocument and fattribute. The
 * presenter pushes values and error labels into the fields through the setX methods. User input
 * goes back to the presenter in two ways: the text watchers send it with false on every keystroke,
 * while focus loss and picker results send it with true. The presenter is looked up by a UUID that
 * UUIDHolder keeps across recreation. The date and time fields can't be typed into; they open
 * pickers, and closing a picker moves focus along date → time → fnumber. Sending starts from the
 * button or the keyboard Done action, and failures show as a sliding notification bar.
 */
package ru.norrevel.shopper.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.util.Calendar;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.UUIDHolder;
import ru.norrevel.shopper.contracts.QrFormContract;
import ru.norrevel.shopper.presenters.QrFormPresenter;
import ru.norrevel.shopper.utils.StaticMethods;

import utils.AsyncUtils;

public final class QrFormActivity extends AppActivity
    implements QrFormContract.View,
        View.OnClickListener,
        View.OnFocusChangeListener,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        TextView.OnEditorActionListener,
        DialogInterface.OnDismissListener {

  /**
   * Field identifiers that pick which EditText a TextWatcherImpl serves. The same type is used as
   * an annotation on int fields and parameters to mark them as holding one of these values.
   */
  @interface FieldType {
    int FDOCUMENT = 0;
    int FNUMBER = 1;
    int FATTRIBUTE = 2;
    int TOTAL_SUM = 3;
  }

  /**
   * Delay before the loading indicator appears. A load that ends sooner than this never shows it:
   * for example, a 30 ms load removes the pending show before it fires at 50 ms.
   */
  private static final long LOADING_DELAY = 50L;

  @Nullable
  View loadingLayout;
  @Nullable
  UUIDHolder uuidHolder;
  @Nullable
  QrFormContract.Presenter presenter;
  @Nullable
  View sendButton;
  @Nullable
  View backButton;
  @Nullable
  EditText sumEditText;
  @Nullable
  EditText dateEditText;
  @Nullable
  EditText timeEditText;
  @Nullable
  EditText fnumberEditText;
  @Nullable
  EditText fdocumentEditText;
  @Nullable
  EditText fattributeEditText;
  @Nullable
  TextView sumErrorTextView;
  @Nullable
  TextView dateErrorTextView;
  @Nullable
  TextView timeErrorTextView;
  @Nullable
  TextView fnumerErrorTextView;
  @Nullable
  TextView fdocumentErrorTextView;
  @Nullable
  TextView fattributeErrorTextView;
  @Nullable
  View topNotificationView;
  @Nullable
  TextView notificationTitleTextView;
  @Nullable
  TextView notificationDescriptionTextView;
  /**
   * The last view that gained focus while a presenter was set. Send clears its focus so that its
   * focus-loss handler commits its text first.
   */
  @Nullable
  View lastFocusedView;
  /**
   * Posted with a delay by setIsLoading and cancelled when loading ends. It checks loadingLayout
   * again because it runs later than it was posted.
   */
  @NonNull
  private final Runnable showLoadingIndicatorRunnable = () -> {
    if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
  };

  /**
   * Each setter hands one field and its error label to StaticMethods.setEditTextData. This is how
   * the presenter pushes values and validation messages into the form.
   */
  @Override
  public void setTotalSum(@Nullable final String value, @Nullable final String error) {
    StaticMethods.setEditTextData(sumEditText, sumErrorTextView, value, error);
  }

  @Override
  public void setDate(@Nullable final String value, @Nullable final String error) {
    StaticMethods.setEditTextData(dateEditText, dateErrorTextView, value, error);
  }

  @Override
  public void setTime(@Nullable final String value, @Nullable final String error) {
    StaticMethods.setEditTextData(timeEditText, timeErrorTextView, value, error);
  }

  @Override
  public void setFDocument(@Nullable final String value, @Nullable final String error) {
    StaticMethods.setEditTextData(fdocumentEditText, fdocumentErrorTextView, value, error);
  }

  @Override
  public void setFNumber(@Nullable final String value, @Nullable final String error) {
    StaticMethods.setEditTextData(fnumberEditText, fnumerErrorTextView, value, error);
  }

  @Override
  public void setFAttribute(@Nullable final String value, @Nullable final String error) {
    StaticMethods.setEditTextData(fattributeEditText, fattributeErrorTextView, value, error);
  }

  @Override
  public void showError(@QrFormContract.ErrorCode final int errorCode, @NonNull final String error) {
    // Nothing is shown unless all three notification views were found. The send button stays
    // unclickable until the notification has slid away again.
    if (topNotificationView != null && notificationTitleTextView != null && notificationDescriptionTextView != null) {
      if (sendButton != null) {
        sendButton.setClickable(false);
      }

      topNotificationView.setVisibility(View.VISIBLE);
      notificationDescriptionTextView.setText(error);

      // Codes 1 and 2 pick specific titles and any other code gets the generic title. The
      // description is always the given error text.
      switch (errorCode) {
        case 1:
          notificationTitleTextView.setText(R.string.qr_network_error);
          break;

        case 2:
          notificationTitleTextView.setText(R.string.qr_failure_declined_title);
          break;

        default:
          notificationTitleTextView.setText(R.string.qr_generic_error);
          break;
      }

      // The bar starts one full height above its resting place, so it slides down from the top
      // edge. If the view has not been measured yet, the height is 0 and the bar appears without
      // sliding.
      final ObjectAnimator animator = ObjectAnimator.ofFloat(
        topNotificationView,
        View.TRANSLATION_Y,
        -topNotificationView.getMeasuredHeight(),
        0
      );

      animator.setDuration(StaticMethods.NOTIFICATION_ANIMATION_DURATION);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      animator.addUpdateListener(valueAnimator ->
        topNotificationView.setTranslationY((float) valueAnimator.getAnimatedValue()));

      // Slide in, wait, then slide back out and restore the send button
      animator.addListener(new AnimatorListenerAdapter() {
        // The first end comes after sliding in: it sets this flag and schedules the reverse run.
        // The reverse run fires onAnimationEnd again, and the flag then routes that second end to
        // hide the bar and re-enable send.
        private boolean isReverse = false;

        @Override
        public void onAnimationEnd(final Animator animation) {
          super.onAnimationEnd(animation);

          if (isReverse) {
            if (sendButton != null) {
              sendButton.setClickable(true);
            }

            topNotificationView.setVisibility(View.GONE);
          } else {
            isReverse = true;
            // reverse() replays the same animator backwards after NOTIFICATION_SHOW_DELAY, ending
            // at the hidden offset.
            topNotificationView.postDelayed(animator::reverse, StaticMethods.NOTIFICATION_SHOW_DELAY);
          }
        }
      });

      animator.start();

    }
  }

  /**
   * Showing the indicator waits LOADING_DELAY, while hiding cancels any pending show before hiding
   * the indicator. INVISIBLE rather than GONE keeps the layout's space.
   */
  @Override
  public void setIsLoading(final boolean isLoading) {

    if (loadingLayout == null) {
      return;
    }

    if (isLoading) {
      AsyncUtils.MAIN_HANDLER.postDelayed(showLoadingIndicatorRunnable, LOADING_DELAY);
    } else {
      AsyncUtils.MAIN_HANDLER.removeCallbacks(showLoadingIndicatorRunnable);
      loadingLayout.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Turns the presenter's outcome into RESULT_OK or RESULT_CANCELED, then calls the framework
   * finish().
   */
  @Override
  public void finish(final boolean isSuccessfulResult) {
    setResult(isSuccessfulResult ? RESULT_OK : RESULT_CANCELED);
    finish();
  }


  @Override
  public void onClick(View v) {
    // Clicks do nothing until the presenter exists.
    if (v != null && presenter != null) {
      if (v == sendButton) {
        // Clearing focus first fires onFocusChange(false) for that field, so its current text
        // reaches the presenter before requestSend.
        if (lastFocusedView != null) {
          lastFocusedView.clearFocus();
        }

        presenter.requestSend();
      } else if (v == backButton) {
        presenter.requestFinish();
      } else if (v == dateEditText) {
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the values pass
        // straight through.
        final Calendar calendar = Calendar.getInstance();

        try {
          calendar.setTime(QrFormContract.DATE_FORMAT.parse(dateEditText.getText().toString()));
        } catch (final ParseException e) {
          // unparsable text: start from the current date
        }

        final DatePickerDialog dialog = new DatePickerDialog(
          this,
          this,
          calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH),
          calendar.get(Calendar.DAY_OF_MONTH)
        );

        // Capping at the current moment keeps future dates from being picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.setTitle(null);
        // onDismiss commits the field's text and moves focus on, whether the dialog was confirmed
        // or cancelled.
        dialog.setOnDismissListener(this);
        dialog.show();
      } else if (v == timeEditText) {
        final Calendar calendar = Calendar.getInstance();

        try {
          calendar.setTime(QrFormContract.TIME_FORMAT.parse(timeEditText.getText().toString()));
        } catch (final ParseException e) {
          // unparsable text: start from the current time
        }

        // The final true selects 24-hour mode.
        final TimePickerDialog dialog = new TimePickerDialog(
          this,
          this,
          calendar.get(Calendar.HOUR_OF_DAY),
          calendar.get(Calendar.MINUTE),
          true
        );

        dialog.setTitle(null);
        dialog.setOnDismissListener(this);
        dialog.show();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back goes through the presenter, which ends the screen by calling finish(boolean). The
    // default behaviour is used only when there is no presenter.
    if (presenter != null) {
      presenter.requestFinish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    if (dateEditText == null) {
      return;
    }

    final Calendar calendar = Calendar.getInstance();
    // clear() resets the time-of-day fields, so the text depends only on the picked date. Month is
    // zero-based here, so 0 means January.
    calendar.clear();
    calendar.set(year, month, dayOfMonth);
    final String newText = QrFormContract.DATE_FORMAT.format(calendar.getTime());
    dateEditText.setText(newText);

    if (presenter != null) {
      // true marks a committed value, the same as focus loss.
      presenter.setDate(newText, true);
    }
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    if (timeEditText == null) {
      return;
    }

    final Calendar calendar = Calendar.getInstance();
    // After clear(), every field except hour and minute keeps a fixed cleared value instead of
    // today's date.
    calendar.clear();
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minute);
    final String newText = QrFormContract.TIME_FORMAT.format(calendar.getTime());
    timeEditText.setText(newText);

    if (presenter != null) {
      presenter.setTime(newText, true);
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Gaining focus on the date or time field opens its picker as if clicked, so keyboard
    // navigation and the focus chain in onDismiss reach the pickers. Losing focus commits the
    // typed fields with true. Date and time are committed in onDateSet, onTimeSet and onDismiss
    // instead.
    if (v != null && presenter != null) {
      if (hasFocus) {
        lastFocusedView = v;

        if (v == dateEditText) {
          onClick(dateEditText);
        } else if (v == timeEditText) {
          onClick(timeEditText);
        }
      } else {
        if (v == sumEditText) {
          presenter.setTotalSum(sumEditText.getText().toString(), true);
          // Called after setTotalSum, so it acts on the value just committed.
          presenter.addFractionToSum();
        } else if (v == fdocumentEditText) {
          presenter.setFDocument(fdocumentEditText.getText().toString(), true);
        } else if (v == fattributeEditText) {
          presenter.setFAttribute(fattributeEditText.getText().toString(), true);
        } else if (v == fnumberEditText) {
          presenter.setFNumber(fnumberEditText.getText().toString(), true);
        }
      }
    }
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    switch (actionId) {
      // Done hides the keyboard and moves focus to the send button. Moving focus makes the current
      // field lose focus and commit its text before requestSend, and the action is reported as
      // consumed.
      case EditorInfo.IME_ACTION_DONE:
        final InputMethodManager imm = (InputMethodManager) view.getContext()
          .getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (sendButton != null) {
          sendButton.requestFocus();
        }

        if (presenter != null) {
          presenter.requestSend();
        }

        return true;
      // Next from the sum field jumps to the date field, whose focus handler opens the date
      // picker. Returning false leaves the editor's default handling in place.
      case EditorInfo.IME_ACTION_NEXT:
        if (view == sumEditText) {
          if (dateEditText != null) {
            dateEditText.requestFocus();
          }
        }
    }

    return false;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    if (dialogInterface == null || presenter == null) {
      return;
    }

    // Dialogs are told apart by exact class, so a subclass of either picker matches neither
    // branch.
    final Class dialogClass = dialogInterface.getClass();

    // Dismissal follows onDateSet when confirmed and also happens on cancel, so the field's
    // current text is committed either way. Moving focus to the time field then opens the time
    // picker through onFocusChange.
    if (dialogClass == DatePickerDialog.class) {
      if (dateEditText != null) {
        presenter.setDate(dateEditText.getText().toString(), true);
      }

      if (timeEditText != null) {
        timeEditText.requestFocus();
      }
    } else if (dialogClass == TimePickerDialog.class) {
      if (timeEditText != null) {
        presenter.setTime(timeEditText.getText().toString(), true);
      }

      if (fnumberEditText != null) {
        fnumberEditText.requestFocus();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saving the UUID lets the recreated activity's UUIDHolder restore it and pass the same UUID
    // to QrFormPresenter.getInstance.
    if (uuidHolder != null) {
      uuidHolder.saveState(outState);
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The UUID is restored from saved state or newly generated when none is stored.
    uuidHolder = new UUIDHolder(savedInstanceState);
    presenter = QrFormPresenter.getInstance(uuidHolder.uuid);
    setContentView(R.layout.activity_qr_form);

    sumEditText = findViewById(R.id.textEdit_checkSum);
    sumErrorTextView = findViewById(R.id.textView_checkSum_error);
    dateEditText = findViewById(R.id.textEdit_checkDate);
    dateErrorTextView = findViewById(R.id.textView_checkDate_error);
    timeEditText = findViewById(R.id.textEdit_checkTime);
    timeErrorTextView = findViewById(R.id.textView_checkTime_error);
    fnumberEditText = findViewById(R.id.textEdit_checkFNumber);
    fnumerErrorTextView = findViewById(R.id.textView_checkFNumber_error);
    fdocumentEditText = findViewById(R.id.textEdit_checkFDocument);
    fdocumentErrorTextView = findViewById(R.id.textView_checkFDocument_error);
    fattributeEditText = findViewById(R.id.textEdit_checkFAttribute);
    fattributeErrorTextView = findViewById(R.id.textView_checkFAttribute_error);
    sendButton = findViewById(R.id.button_send);
    backButton = findViewById(R.id.imageView_back);
    topNotificationView = findViewById(R.id.appBarLayout_notification);
    notificationTitleTextView = findViewById(R.id.textView_notificationTitle);
    notificationDescriptionTextView = findViewById(R.id.textView_notificationDescription);
    loadingLayout = findViewById(R.id.elementLoading_layout);

    if (sendButton != null) {
      sendButton.setOnClickListener(this);
    }

    if (backButton != null) {
      backButton.setOnClickListener(this);
    }

    if (sumEditText != null) {
      sumEditText.setOnFocusChangeListener(this);
      sumEditText.setOnEditorActionListener(this);
      sumEditText.addTextChangedListener(new TextWatcherImpl(FieldType.TOTAL_SUM));
    }

    if (fnumberEditText != null) {
      fnumberEditText.setOnFocusChangeListener(this);
      fnumberEditText.setOnEditorActionListener(this);
      fnumberEditText.addTextChangedListener(new TextWatcherImpl(FieldType.FNUMBER));
    }

    if (fdocumentEditText != null) {
      fdocumentEditText.setOnFocusChangeListener(this);
      fdocumentEditText.setOnEditorActionListener(this);
      fdocumentEditText.addTextChangedListener(new TextWatcherImpl(FieldType.FDOCUMENT));
    }

    if (fattributeEditText != null) {
      fattributeEditText.setOnFocusChangeListener(this);
      fattributeEditText.setOnEditorActionListener(this);
      fattributeEditText.addTextChangedListener(new TextWatcherImpl(FieldType.FATTRIBUTE));
    }

    if (dateEditText != null) {
      // TYPE_NULL stops the soft keyboard from opening, so these fields are filled only through
      // the pickers.
      dateEditText.setInputType(InputType.TYPE_NULL);
      dateEditText.setOnFocusChangeListener(this);
      dateEditText.setOnClickListener(this);
    }

    if (timeEditText != null) {
      timeEditText.setInputType(InputType.TYPE_NULL);
      timeEditText.setOnFocusChangeListener(this);
      timeEditText.setOnClickListener(this);
    }

    // setView comes last, after every view and listener is bound, so any values the presenter
    // pushes right away land in the fields.
    presenter.setView(this);
  }

  /**
   * Forwards each edit of one field to the presenter with false, the in-progress flag. One
   * instance is attached to each typed field.
   */
  private final class TextWatcherImpl implements TextWatcher {
    @FieldType
    private final int fieldType;

    private TextWatcherImpl(@FieldType final int fieldType) {
      this.fieldType = fieldType;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      //not implemented
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      //not implemented
    }

    @Override
    public void afterTextChanged(Editable s) {
      if (presenter == null) {
        return;
      }

      final String text = s.toString();
      // The field type is mapped to its EditText only to restore the cursor afterwards.
      final EditText editText = fieldType == FieldType.FDOCUMENT ? fdocumentEditText
        : fieldType == FieldType.FNUMBER ? fnumberEditText
          : fieldType == FieldType.FATTRIBUTE ? fattributeEditText
          : fieldType == FieldType.TOTAL_SUM ? sumEditText
          : null;
      // The cursor is read before the presenter call, since that call may replace the text. It is
      // 0 if no EditText matched.
      final int start = editText == null ? 0 : editText.getSelectionStart();

      switch (fieldType) {
        case FieldType.FDOCUMENT:
          presenter.setFDocument(text, false);
          break;

        case FieldType.FNUMBER:
          presenter.setFNumber(text, false);
          break;

        case FieldType.FATTRIBUTE:
          presenter.setFAttribute(text, false);
          break;

        case FieldType.TOTAL_SUM:
          presenter.setTotalSum(text, false);
          break;
      }

      // The presenter may rewrite the text; keep the cursor where it was
      if (editText != null) {
        // Clamping covers text that got shorter: a cursor at 7 in text cut to 5 characters lands
        // at 5.
        editText.setSelection(Math.min(start, editText.length()));
      }
    }
  }
}
