package com.motorola.messaging.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.motorola.messaging.R;

/**
 * A dialog that picks a number between a minimum and a maximum.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final NumberPicker mNumberPicker;
    private final OnNumberSetListener mCallback;

    public interface OnNumberSetListener {
        void onNumberSet(int number);
    }

    public NumberPickerDialog(Context context, OnNumberSetListener callback, int number,
            int minNumber, int maxNumber) {
        super(context);
        mCallback = callback;
        mNumberPicker = new NumberPicker(context);
        mNumberPicker.setMinValue(minNumber);
        mNumberPicker.setMaxValue(maxNumber);
        mNumberPicker.setValue(number);
        setView(mNumberPicker);
        setTitle(R.string.pref_title_msg_delete);
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null) {
            mNumberPicker.clearFocus();
            mCallback.onNumberSet(mNumberPicker.getValue());
        }
    }
}
