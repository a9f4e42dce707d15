/*
 * Builds and shows an AlertDialog for choosing an integer between a minimum and maximum, using
 * minus and plus buttons, a value field and an optional price field, and reports the choice
 * through an OnNumberSetListener. The setters configure title, cancelability, price display and
 * editability and take effect at the next show, which inflates fresh views on each call. The
 * current choice lives in the value field of this object. Button taps and typing both change it,
 * and OK reports it only when it lies in range; otherwise a new dialog is shown. Cancel, back or
 * an outside tap reports cancelled together with the current value and price.
 */
package com.quarera.phoenix2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import theme.ThemeConfig;

import app.menu.RepeatClickHelper;

public class NumberPickerDialog {

    private final int minValue;
    private final int maxValue;
    /**
     * Defaults to true; when false the dialog gets no Cancel button and no cancel listener.
     */
    private boolean cancelable;
    /**
     * Current choice; -1 while the value field is empty, and typing can put it outside the range
     * until OK checks it.
     */
    private int value;
    private final Context context;
    private String title;
    private EditText priceField;
    private EditText valueField;
    private ImageButton minusButton;
    private ImageButton plusButton;
    /**
     * Defaults to a listener that ignores the result, so show works without setOnValueSetListener.
     */
    private OnNumberSetListener listener;
    private boolean showPrice;
    /**
     * When false, show leaves the value field's focus settings as the layout defines them.
     */
    private boolean valueEditable;

    /**
     * price is -1 when the price field is empty.
     */
    public interface OnNumberSetListener {
        void onValueSet(boolean cancelled, int value, int price);
    }

    /**
     * @param context  the context to inflate the views from
     * @param minValue the minimum allowed value
     * @param maxValue the maximum allowed value
     * @param value    the initial value to be shown
     */
    public NumberPickerDialog(Context context, int minValue, int maxValue, int value) {
        // Rejects a start value outside min..max; for example (0, 3, 4) throws
        // IllegalArgumentException.
        if (value < minValue || value > maxValue) {
            throw new IllegalArgumentException();
        }
        cancelable = true;
        this.context = context;
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
        listener = new OnNumberSetListener() {
            @Override
            public void onValueSet(boolean cancelled, int confirmed, int price) {
                ignoreValue(cancelled, confirmed, price);
            }
        };
    }

    /**
     * Runs on every show, so these fields always point at the most recently inflated views; the
     * text watcher keeps value in step with typing.
     */
    private void bindViews(View view) {
        priceField = view.findViewById(R.id.price);
        valueField = view.findViewById(R.id.value);
        valueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                onValueTextChanged(editable);
            }
        });
        minusButton = view.findViewById(R.id.minus_button);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMinusClick(v);
            }
        });
        plusButton = view.findViewById(R.id.plus_button);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlusClick(v);
            }
        });
    }

    private int readPrice() {
        String price = priceField.getText().toString();
        // An empty field gives -1; any other text is parsed as an integer.
        return price.isEmpty() ? -1 : Integer.valueOf(price);
    }

    private void onMinusClick(View v) {
        decrement();
    }

    private void onPlusClick(View v) {
        increment();
    }

    private static void ignoreValue(boolean cancelled, int confirmed, int price) {
        // nothing
    }

    /**
     * An out-of-range value, including -1 from an empty field, reopens a fresh dialog starting at
     * that value instead of reporting it.
     */
    private void onOkClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (value < minValue || value > maxValue) {
            show();
            return;
        }
        listener.onValueSet(false, value, readPrice());
    }

    private void onCancelClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Cancel and the cancel listener below both report cancelled=true with the current value
        // and price.
        listener.onValueSet(true, value, readPrice());
    }

    private void onCancelled(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        listener.onValueSet(true, value, readPrice());
    }

    /**
     * Forces the soft keyboard to show while a text field has focus.
     */
    private static void onValueFocusChange(final AlertDialog alert, View view, boolean hasFocus) {
        if (hasFocus) {
            Window window = alert.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    /**
     * The keyboard's Done action presses OK, so the range check in onOkClick still applies.
     */
    private static boolean onPriceEditorAction(final AlertDialog alert, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    private static boolean onValueEditorAction(final AlertDialog alert, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    /**
     * A value below the minimum snaps to it, one above it steps down by one, and at the minimum it
     * stays; writing the field then runs onValueTextChanged again.
     */
    private void decrement() {
        if (value < minValue) {
            value = minValue;
        } else if (value > minValue) {
            value -= 1;
        }
        valueField.setText(String.valueOf(value));
    }

    /**
     * A value above the maximum snaps to the maximum, one below the minimum to the minimum; at the
     * maximum it stays the same.
     */
    private void increment() {
        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        } else if (value < maxValue){
            value += 1;
        }
        valueField.setText(String.valueOf(value));
    }

    /**
     * Parses the text into value and rewrites the field when parsing changed its form, e.g. "007"
     * becomes "7". The rewrite calls this method again, which then finds equal lengths and stops.
     * The cursor is then moved to the end.
     */
    private void onValueTextChanged(CharSequence value) {
        String valueText = value.toString();
        if (valueText.length() == 0) {
            this.value = -1;
        } else {
            this.value = Integer.valueOf(valueText);
            if (valueText.length() != String.valueOf(this.value).length()) {
                valueField.setText(String.valueOf(this.value));
            }
            valueField.setSelection(valueField.getText().length());
        }
    }

    /**
     * Setters return this for chaining and take effect at the next show.
     */
    public NumberPickerDialog setOnValueSetListener(OnNumberSetListener listener) {
        this.listener = listener;
        return this;
    }

    public NumberPickerDialog setTitleRes(int resId) {
        title = context.getString(resId);
        return this;
    }

    public NumberPickerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Only controls whether the price field is shown and wired to focus and Done; readPrice reads
     * the field either way.
     */
    public NumberPickerDialog setShowPrice(boolean show) {
        showPrice = show;
        return this;
    }

    public NumberPickerDialog show() {
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.number_picker, null);
        bindViews(dialogView);

        // In the dark theme both button icons are tinted white.
        if (ThemeConfig.FeatureFlags.isDarkTheme()) {
            final int dayColor = Color.WHITE;
            plusButton.getDrawable().setColorFilter(dayColor, PorterDuff.Mode.SRC_IN);
            minusButton.getDrawable().setColorFilter(dayColor, PorterDuff.Mode.SRC_IN);
        }

        // Setting the text runs the watcher, so value is parsed back from its own string.
        valueField.setText(String.valueOf(value));

        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setTitle(title)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                onOkClick(dialogInterface, which);
                            }
                        });
        if (cancelable) {
            dialog.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    onCancelClick(dialogInterface, which);
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            onCancelled(dialogInterface);
                        }
                    });
        }

        // The alert is created before the field listeners are wired because they need it to reach
        // its window and OK button.
        final AlertDialog alert = dialog.create();

        // A single focus listener is shared by the price and value fields.
        final View.OnFocusChangeListener onFocus = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                onValueFocusChange(alert, view, hasFocus);
            }
        };

        if (showPrice) {
            priceField.setVisibility(View.VISIBLE);
            priceField.setOnFocusChangeListener(onFocus);
            priceField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    return onPriceEditorAction(alert, textView, actionId, keyEvent);
                }
            });
        }

        if (valueEditable) {
            valueField.setFocusable(true);
            valueField.setFocusableInTouchMode(true);
            valueField.setCursorVisible(true);
            valueField.setSelectAllOnFocus(true);
            valueField.setOnFocusChangeListener(onFocus);
            valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    return onValueEditorAction(alert, textView, actionId, keyEvent);
                }
            });
        }

        // Applied after bindViews has set the click listeners on both buttons.
        RepeatClickHelper.attachDefaultRepeat(minusButton);
        RepeatClickHelper.attachDefaultRepeat(plusButton);

        alert.show();
        return this;
    }

    public NumberPickerDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public NumberPickerDialog setValueEditable(boolean editable) {
        this.valueEditable = editable;
        return this;
    }
}
