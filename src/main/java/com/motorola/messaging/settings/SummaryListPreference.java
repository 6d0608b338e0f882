/*
 * A list preference whose dialog shows each entry with a summary line and a radio button that
 * marks the current value. Picking a row sets the value through the change listener and closes the
 * dialog. Closing is always reported to the base class as negative, so the value is never applied
 * twice.
 */
package com.motorola.messaging.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.motorola.messaging.R;

public class SummaryListPreference extends ListPreference {
    /**
     * Indexed in parallel with the entries; it must be set, with one summary per entry, before the
     * dialog opens.
     */
    private CharSequence[] mEntrySummaries;

    public SummaryListPreference(Context context) {
        super(context);
    }

    public void setEntrySummaries(CharSequence[] entrySummaries) {
        mEntrySummaries = entrySummaries;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Each row uses the custom multichoice layout, with the entry text in text1.
        ListAdapter adapter = new ArrayAdapter<CharSequence>(getContext(),
                R.layout.preferencelv_dialog_multichoice,
                R.id.text1, getEntries()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView summary = (TextView)view.findViewById(R.id.summary);
                summary.setText(mEntrySummaries[position]);
                RadioButton checkMark = (RadioButton)view.findViewById(R.id.rb_checkmark);

                // findIndexOfValue returns -1 when the value is unset or not in the list, so no
                // row is checked.
                if (position == findIndexOfValue(getValue())) {
                    checkMark.setChecked(true);
                }
                else {
                    checkMark.setChecked(false);
                }

                return view;
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "which" is the row position, used to look up the matching entry value.
                String value = getEntryValues()[which].toString();
                if (!value.equals(getValue())) {
                    // Picking the current value does nothing, and the change listener can veto a
                    // new one.
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                }

                performItemClick(dialog);
            }
        };

        builder.setAdapter(adapter, listener);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Passing false stops the base class from applying its own clicked index, since the click
        // listener has already set the value.
        super.onDialogClosed(false);
    }

    private void performItemClick(DialogInterface dialog) {
        // Records a non-button position as the clicked button before dismissing.
        onClick(dialog, ListView.INVALID_POSITION);
        dialog.dismiss();
    }
}
