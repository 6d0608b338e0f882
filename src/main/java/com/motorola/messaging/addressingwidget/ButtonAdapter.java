package com.motorola.messaging.addressingwidget;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapts the addresses to buttons
 * 
 */
public abstract class ButtonAdapter extends BaseAdapter {

    /**
     * Retrieves the letter or icons label to display on the button
     * 
     * @param position position of the annotation in the several addresses
     * @return Label if anything to display, otherwise return null
     */
    public abstract String getButtonLabel(int position);

    /**
     * Gets the bitmap to display on the button
     * 
     * @param position position of the annotation in the several addresses
     * @return bitmap icon asked
     */
    public abstract Bitmap getButtonPicture(int position);

    /**
     * @param position
     * @return True if the item located at given position is valid, e.g. if it
     *         is in the database. Otherwise return false.
     */
    public abstract boolean isValid(int position);

    /**
     * Called whenever the user enters addresses in the address bar
     * 
     * @param annotations the entered addresses
     * @param editPosition the selected list position, or -1
     */
    public abstract void onTextReady(List<String> annotations, int editPosition);

    /**
     * Called when a button is deleted.
     * 
     * @param buttonObject the deleted button's object
     */
    public abstract void onButtonDeleted(Object buttonObject);

    /**
     * Buttons are not built from this adapter's views; always returns null.
     * 
     * @param position
     * @param convertView
     * @param parent
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Chips are not built from this adapter's views. It supplies a label, picture and validity
        // per position. onTextReady gets -1 for typed or pasted text, and the list position for a
        // chosen suggestion.
        return null;
    }

}
