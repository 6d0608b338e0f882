/*
 * Shows the delivery status of one message for each recipient as a dialog list, with the activity
 * serving only as the dialog's host. onCreate reads the message id and type from the launching
 * intent and opens dialog 0. onCreateDialog builds that dialog from getListAdapter, which asks
 * StatusReportUtils for the report items, and DeliveryReportAdapter draws each item as a row.
 * Dismissing the dialog finishes the activity.
 */
package com.motorola.messaging.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.composer.StatusReportUtils;
import com.motorola.messaging.composer.StatusReportUtils.DeliveryReportItem;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class DeliveryReportActivity extends Activity {

    /**
     * Message type and id are passed to StatusReportUtils when the list is built. Both come from
     * the intent on first launch and from the saved bundle after recreation.
     */
    private String mMessageType;
    private long mMessageId;

    private static final boolean DEBUG = true;
    /**
     * Debug logging runs only when this flag and the logger's development flag are both true.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private static final String TAG = "DeliveryReptActvy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LOCAL_LOG) {
            Logger.debug(TAG, "onCreate");
        }

        // The dialog is opened only on a fresh launch; on recreation the fields are read back in
        // onRestoreInstanceState instead. A missing message_id extra yields 0.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mMessageId = intent.getLongExtra("message_id", 0);
            mMessageType = intent.getStringExtra("message_type");
            showDialog(0);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mMessageId = savedInstanceState.getLong("message_id");
            mMessageType = savedInstanceState
                    .getString("message_type");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("message_id", mMessageId);
        outState.putString("message_type", mMessageType);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        // Only id 0 produces a dialog; any other id returns null. The adapter is given a null
        // click listener, so the rows only display data.
        if (id == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delivery_report_title);
            builder.setAdapter(getListAdapter(), null);
            dialog = builder.create();
            // Closing the dialog also ends the activity, so no empty activity stays behind.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        return dialog;
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row does not have to search its
     * layout again.
     */
    private static class ViewHolder {
        TextView recipient;
        TextView status;
        ImageView icon;
    }

    public static class DeliveryReportAdapter extends ArrayAdapter<DeliveryReportItem> {
        private LayoutInflater mInflater;

        public DeliveryReportAdapter(Context context, List<DeliveryReportItem> objects) {
            super(context, R.layout.delivery_report_listview_item, R.id.recipient_name, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every position keeps all rows from being selected or clicked.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = null;

            // A new row is inflated and given a holder only when no recycled view is offered;
            // otherwise the holder stored in the recycled view's tag is reused.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.delivery_report_listview_item, null);

                holder = new ViewHolder();
                holder.recipient = (TextView) view.findViewById(R.id.recipient_name);
                holder.status = (TextView) view.findViewById(R.id.delivery_report_status);
                holder.icon = (ImageView) view.findViewById(R.id.delivery_report_status_icon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            DeliveryReportItem item = getItem(position);

            String name = item.mRecipient;
            // The raw recipient string is shown unless the contact lookup returns an entry, in
            // which case that contact's name replaces it.
            Contact contact = Contact.get(name, false, false);
            if (contact != null) {
                name = contact.getName();
            }
            holder.recipient.setText(name);
            holder.status.setText(item.mStatusText);
            // Status 2 shows the delivered icon and status 3 the cloud icon. Every other value,
            // including 0, shows the failed icon.
            switch(item.mStatus) {
            case 2:
                holder.icon.setImageResource(R.drawable.ic_message_delivered);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.ic_cloud);
                break;
            default:
                holder.icon.setImageResource(R.drawable.ic_message_failed);
                break;
            }

            return view;
        }
    }

    private DeliveryReportAdapter getListAdapter() {
        List<DeliveryReportItem> items
                = StatusReportUtils.getDeliveryReportsForMsg(this, mMessageType, mMessageId);
        // When no report list comes back, one placeholder row is shown with an empty recipient,
        // status 0 and the unavailable text. Through the switch in getView, status 0 gives that
        // row the failed icon.
        if (items == null) {
            items = new ArrayList<DeliveryReportItem>(1);
            items.add(new DeliveryReportItem("", 0,
                    getString(R.string.delivery_report_status_unavailable)));
            Logger.warn(TAG, "cursor == null");
        }

        DeliveryReportAdapter adapter = new DeliveryReportAdapter(this, items);
        return adapter;
    }
}
