package com.motorola.messaging.addressingwidget;

import android.app.AlertDialog;

/**
 * A dialog for replacing the addresses in the addressbar
 */
class EditAddress extends AlertDialog {

    /**
     * The single-argument onDone is for text entered with the Enter key. The two-argument form is
     * for a chosen suggestion and its list position.
     */
    public interface OnDoneListener {

        /**
         * Listen on done action
         * 
         * @param address the address the user entered
         */
        void onDone(String address);

        /**
         * Listen on done action
         * 
         * @param address the address the user selected
         * @param position is the position of the address
         */
        void onDone(String address, int position);
    }

    /**
     * Both handlers below call this listener directly, so it must be set before either handler
     * runs.
     */
    private OnDoneListener mDoneListener = null;

    /**
     * Tells the parent that user selected one of the suggestion lists entries.
     * 
     * @param address selected address entry
     * @param position position of the selected entry
     */
    protected void handlePerformCompletion(String address, int position) {
        mDoneListener.onDone(address, position);
    }

    /**
     * Tell the parent that the user pressed the enter key
     * 
     * @param address text entered by the user
     */
    protected void handleEnterKeyPress(String address) {
        mDoneListener.onDone(address);
    }

    /**
     * Disable constructor
     */
    protected EditAddress() {
        super(null);
    }

}
