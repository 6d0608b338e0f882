package com.motorola.messaging.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.motorola.messaging.R;

/**
 * Text View class that has enhanced URL clicking.
 */
public class LinkedTextView extends TextView implements View.OnCreateContextMenuListener {
    /**
     * Linkify map links use this as their URL prefix. The scheme check below compares against it,
     * and the lookup intent prepends it to the encoded address.
     */
    private static final String ADDRESS_URI_PREFIX = "geo:0,0?q=";

    /*
     * Runnable to run when the long click timer times out.
     * This will simulate a real long click, creating a context menu, etc.
     */
    private Runnable mLongClickRunnable = new Runnable() {
        // Clearing the state before the long click means the later ACTION_UP reaches endTouch
        // without also firing the link click.
        public void run() {
            mTouchState = NO_TOUCH;
            performLongClick();
        }
    };

    /**
     * NO_TOUCH: no link touch in progress. WAITING_FOR_CLICK: down landed on mLink, and a click
     * fires on up. DONE: the touch moved past the slop and must end without a click.
     */
    private static final int NO_TOUCH = 0;
    private static final int WAITING_FOR_CLICK = 1;
    private static final int DONE = 2;

    private int mTouchState = NO_TOUCH;
    private URLSpan mLink;
    private Spannable mSpannable;
    private Handler mHandler = new Handler();
    /**
     * Only the RGB part of this color is shown, because updateDrawState replaces the alpha byte on
     * every draw.
     */
    private AlphaBackgroundColorSpan mHighlightSpan = 
            new AlphaBackgroundColorSpan(0xFF00CED1);
    /**
     * 0 means the fade has not started. The first onDraw after startTouch records the time, and
     * endTouch resets it to 0.
     */
    private long mStartTimeMillis;
    private int mTouchStartY;
    /**
     * Listener given by callers. The superclass slot is filled only for the duration of
     * performLongClick, so callers are reached only through onCreateContextMenu.
     */
    private OnCreateContextMenuListener mExternalListener;

    /**
     * Class that behaves exactly like a BackgroundColorSpan, but lets the caller set the alpha
     */
    private static class AlphaBackgroundColorSpan extends BackgroundColorSpan {
        /**
         * Range 0-255. Only the low 8 bits survive the shift by 24, so 256 would give alpha 0.
         */
        private int mAlpha;
        
        public AlphaBackgroundColorSpan(int color) {
            super(color);
        }

        /**
         * mAlpha is not read from the parcel; it stays 0 until setAlpha is called.
         */
        public AlphaBackgroundColorSpan(Parcel src) {
             super(src);   
        }
        
        public void setAlpha(int alpha) {
            this.mAlpha = alpha;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the RGB bits and swaps in mAlpha, e.g. 0xFF00CED1 with alpha 128 becomes
            // 0x8000CED1.
            int cint = ds.bgColor;
            cint &= 0xFFFFFF;
            cint |= (mAlpha << 24);
            ds.bgColor = cint;
        }
    }

    public LinkedTextView(Context context) {
        super(context);
        // Every setText runs Linkify over phone numbers, emails, web URLs and map addresses,
        // turning them into URLSpans.
        setAutoLinkMask(Linkify.ALL);
    }

    public LinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoLinkMask(Linkify.ALL);
    }

    public LinkedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAutoLinkMask(Linkify.ALL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While idle, anything not landing on a link goes unconsumed so the parent can handle it.
        // Once a touch has started, this short-circuits, so isOverLink is not re-run and mLink
        // stays the one found on ACTION_DOWN.
        if (mTouchState == NO_TOUCH && !isOverLink(event)) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;

            case MotionEvent.ACTION_UP:
                endTouch();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchState != NO_TOUCH) {
                    // Check if the current Y position is past a "movement tolerance" threshold
                    // from the starting position. If we have moved too much, we are probably
                    // scrolling the contents, so stop consuming this event stream now.
                    int yDiff = (int)event.getY() - mTouchStartY;
                    ViewConfiguration config = ViewConfiguration.get(getContext());
                    if (Math.abs(yDiff) > config.getScaledTouchSlop()) {
                        // DONE only stops endTouch from clicking. endTouch then sets NO_TOUCH, so
                        // later moves in this stream return false.
                        mTouchState = DONE;
                        endTouch();
                    }
                }
                break;

            // Covers ACTION_CANCEL and every other action: end without clicking.
            default: // Cancel the whole thing.
                cancelTouch();
        }

        return true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Cleared first so that a non-null movement method after super.setText means the auto-link
        // pass found links in this text.
        setMovementMethod(null);
        // The requested buffer type is ignored.
        super.setText(text, BufferType.NORMAL);
        // Re-read because getText returns the linkified copy, not the argument.
        text = getText();

        // A pending touch refers to a span in the old text, so it is dropped.
        if (mTouchState != NO_TOUCH) {
            cancelTouch();
        }

        // Focusable only when there are links, so D-pad selection can reach them in onKeyDown.
        if ((getMovementMethod() != null) && (text instanceof Spannable)) {
            mSpannable = (Spannable)text;
            setFocusable(true);
        } else {
            mSpannable = null;
            setFocusable(false);
        }
    }

    /*
     * Checks for a URLSpan under the touch event and sets up the state
     * for further processing.  Returns true if there is a link under
     * the event. 
     */
    private boolean isOverLink(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_UP are tested, and each resets mLink. Other actions always
        // return false.
        if (mSpannable != null) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN) {
                mLink = null;
                int x = (int)event.getX();
                int y = (int)event.getY();

                // View to layout coordinates: touch x 50, left padding 10, scrollX 0 gives layout
                // x 40.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                URLSpan[] link = mSpannable.getSpans(off, off, URLSpan.class);

                // A tap just under the end of a link can map to the next line. Retry the previous
                // line with the same x.
                if ((link.length == 0 || off >= (layout.getLineEnd(line) - 1)) && (line > 0)) {
                    /* 
                     * Possible right at end of link on preceding line. If so, check. 
                     */
                    --line;
                    off = layout.getOffsetForHorizontal(line, x);
                    link = mSpannable.getSpans(off, off, URLSpan.class);
                }
                
                /* Ignore any link found at the end of the line. */ 
                if ((off < (layout.getLineEnd(line) - 1)) && (link.length > 0)) {
                    mLink = link[0];
                }
                return (mLink != null);
            }
        }
        return false;
    }

    /*
     * Cleans up the state related to processing a possible click on a URLSpan.
     */
    private void endTouch() {
        // Stops a pending long press from firing after the touch is over.
        mHandler.removeCallbacks(mLongClickRunnable); 
        if (mTouchState == WAITING_FOR_CLICK) {
            mLink.onClick(this); // Simulate the click on the link.
        }
        mTouchState = NO_TOUCH;
        // Lets the next touch restart the highlight fade from full alpha.
        mStartTimeMillis = 0;
        if (mSpannable != null) {
            mSpannable.removeSpan(mHighlightSpan);
        }
    }

    /*
     * ABORTS the current touch on a URLSpan, cleaning up state.
     * DOES NOT simulate a click.
     */
    private void cancelTouch() {
        // Clearing the state first makes endTouch skip the click.
        mTouchState = NO_TOUCH;
        endTouch();
    }

    /*
     * Starts a potential click on a URLSpan. Posts a deferred task to check for a long click. 
     */
    private void startTouch(MotionEvent event) {
        // If no up or cancel arrives within the long-press timeout, mLongClickRunnable opens the
        // link menu.
        mHandler.postDelayed(mLongClickRunnable, ViewConfiguration.getLongPressTimeout());
        mTouchState = WAITING_FOR_CLICK;
        mTouchStartY = (int)event.getY();
        // Starts the highlight fade in onDraw.
        invalidate();
    }

    @Override
    public boolean performLongClick() {
        /*
         * If we've got a link, install enhanced context menu, perform the long click, then de-install the menu.
         */
        if (mLink != null) {
            // Installed only when a link is held, so the link menu appears only for link long
            // presses.
            super.setOnCreateContextMenuListener(this);
        }
        boolean ret = super.performLongClick();
        super.setOnCreateContextMenuListener(null); // Don't want this listener hanging around...
        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                        View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
        // The menu holds only link entries, followed by whatever mExternalListener adds.
        menu.clear(); 
        // Uses the visible link text, not the span's URL, for the header, copy, share and contact
        // items.
        String uri = mSpannable.subSequence(
            mSpannable.getSpanStart(mLink), mSpannable.getSpanEnd(mLink))
                .toString();
        createLinkContextMenu(menu, uri, mLink);
        if (mExternalListener != null) {
            // Call the external listener, so it has a chance to add to the context menu.
            mExternalListener.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    private void createLinkContextMenu(ContextMenu menu, String uri, URLSpan link) {
        menu.clear(); 
        final String target = uri;
        MenuInflater inflater = new MenuInflater(getContext());
        inflater.inflate(R.menu.text_options, menu);
        /* This context menu is dependent upon which type of URI. */
        menu.setHeaderTitle(uri);
        // The scheme has no colon, e.g. "tel" for "tel:555"; "tel:".startsWith("tel") is what
        // matches.
        String prefix = Uri.parse(link.getURL()).getScheme();

        if ("tel:".startsWith(prefix)) {
            // Telephone link. Enable the tel section.
            menu.setGroupVisible(R.id.tel_group, true);
            addCopyItem(menu, R.id.tel_copy_item, target);
            addShareItem(menu, R.id.tel_share_item, target);
            addAddContactItem(menu, R.id.tel_add_contact_item, ContactsContract.Intents.Insert.PHONE, target);
            // Configure tel entries with correct URI and click handler
            menu.findItem(R.id.tel_call_item).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + target)));
            menu.findItem(R.id.tel_sms_item).setIntent(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", target, null)));
        } else if ("mailto:".startsWith(prefix)) {
            // EMail link. Enable the correct group and initialize
            menu.setGroupVisible(R.id.email_group, true);
            addCopyItem(menu, R.id.email_copy_item, target);
            addShareItem(menu, R.id.email_share_item, target);
            addAddContactItem(menu, R.id.email_add_contact_item, ContactsContract.Intents.Insert.EMAIL, target);
            // Configure email entries with correct routing and event handlers
            menu.findItem(R.id.email_action_item).setIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + target)));
            menu.findItem(R.id.email_sms_item).setIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", target, null)));
        } else if (ADDRESS_URI_PREFIX.startsWith(prefix)) {
            // postal link. Enable the correct group and initialize
            menu.setGroupVisible(R.id.postal_group, true);
            addCopyItem(menu, R.id.postal_copy_item, target);
            addAddContactItem(menu, R.id.postal_add_contact_item, ContactsContract.Intents.Insert.POSTAL, target);
            // Configure lookup entries with correct routing and event handlers
            menu.findItem(R.id.postal_lookup_item).setIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(ADDRESS_URI_PREFIX + Uri.encode(target))));
        } else {

            // Unknown link. Enable the url section and initialize.
            menu.setGroupVisible(R.id.url_group, true);
            addCopyItem(menu, R.id.link_copy_item, target);
            addShareItem(menu, R.id.link_share_item, target);

            // Initialize the view link entry with correct URI and click handler
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getURL()));
            // Tags the browser intent with this package name, as URLSpan's own click does.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
            menu.findItem(R.id.link_open_item).setIntent(intent);
        }
        // The platform would start an item's intent from the menu's context, which is not this
        // view's activity; each item starts it from the view's context, as the share item does.
        for (int i = 0; i < menu.size(); i++) {
            final Intent itemIntent = menu.getItem(i).getIntent();
            if (itemIntent != null) {
                menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        getContext().startActivity(itemIntent);
                        return true;
                    }
                });
            }
        }
    }

    /*
     * Populate copy menu item.
     */
    private void addCopyItem(ContextMenu menu, int menuItem, 
                                final String text) {
        MenuItem.OnMenuItemClickListener copyLinkListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ClipboardManager cm =
                    (ClipboardManager)getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                cm.setText(text);
                return true;
            }
        };
        menu.findItem(menuItem).setOnMenuItemClickListener(copyLinkListener);
    }
    
    /*
     * Populate share menu item.
     */
    private void addShareItem(ContextMenu menu, int menuItem, 
                                final String text) {
        MenuItem.OnMenuItemClickListener shareLinkListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                getContext().startActivity(send);
                return true;
            }
        };
        menu.findItem(menuItem).setOnMenuItemClickListener(shareLinkListener);
    }
    
    /*
     * Populate add as contact menu item.
     */
    private void addAddContactItem(ContextMenu menu, int menuItem, 
                                String key, String target) {
        // Lets the user pick an existing contact or create a new one, prefilled with the link text
        // under the given key.
        Intent add = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        add.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        add.putExtra(key, target);
        if (key.equals(ContactsContract.Intents.Insert.PHONE)) {
            // Numbers are saved as mobile.
            add.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        // Drops the contacts screen from the task when the task is reset from the launcher.
        add.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        menu.findItem(menuItem).setIntent(add);
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        // Only stored here. The superclass listener is set just during performLongClick.
        mExternalListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        boolean done = true;
        
        switch (mTouchState) {

        case WAITING_FOR_CLICK:
            // The first frame of a touch starts at full alpha and records the start time.
            if (mStartTimeMillis == 0) {
                mHighlightSpan.setAlpha(255);
                mStartTimeMillis = SystemClock.uptimeMillis();
            } 
            
            if (mStartTimeMillis >= 0) {
                // Fade the highlight out over the long press timeout.
                float textAlpha = (float) (SystemClock.uptimeMillis() - mStartTimeMillis)
                        / ViewConfiguration.getLongPressTimeout();
                done = (textAlpha >= 1);
                float finalAlpha = Math.min(textAlpha, 1.0f);
                mHighlightSpan.setAlpha((int) (255.0f - 255.0f * finalAlpha));
            }
            // The span is set again each frame. Setting an already-attached span moves it rather
            // than adding a second one.
            mSpannable.setSpan(mHighlightSpan, mSpannable.getSpanStart(mLink), mSpannable.getSpanEnd(mLink), 0);
            // Redraws until the fade reaches 0. The span then stays until endTouch removes it.
            if (!done) {
                invalidate();
            }
        }
    }

    @Override
    public void setEnabled(boolean enableFlag) {
        super.setEnabled(enableFlag);
        if (enableFlag) {
            // The mask and movement method only take effect on the next setText; existing text is
            // not relinked.
            setAutoLinkMask(Linkify.ALL);
            setLinksClickable(true);
        }
        else {
            setAutoLinkMask(0);
            setMovementMethod(null);
            setLinksClickable(false);
        }
    }

    /**
     * True between a DPAD_CENTER down on a link and its up or long press.
     */
    private boolean mWaitingKeyFinishEvent;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (isEnabled() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && mSpannable != null) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();

            int min = Math.min(selStart, selEnd);
            int max = Math.max(selStart, selEnd);

            URLSpan[] link = mSpannable.getSpans(min, max, URLSpan.class);
            // A new link is taken only when the selection covers exactly one URLSpan.
            if (link.length == 1) {
                mLink = link[0];
            } else {
                mLink = null;
            }
            if (mLink != null) {
                mWaitingKeyFinishEvent = true;
                // Tracking is needed for onKeyLongPress to be delivered for this key.
                event.startTracking();
                handled = true;
            }
        }

        // DPAD_CENTER and ENTER never reach TextView's own key handling.
        if (!handled && 
                keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (isEnabled() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && mWaitingKeyFinishEvent) {
            mLink.onClick(this); // Simulate the click on the link.
            mWaitingKeyFinishEvent = false;
            handled = true;
        }

        if (!handled && 
                keyCode != KeyEvent.KEYCODE_DPAD_CENTER  && keyCode != KeyEvent.KEYCODE_ENTER) {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (isEnabled() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Cleared so the key up after a long press does not also click the link.
            mWaitingKeyFinishEvent = false;
            performLongClick();
            handled = true;
        }

        if (!handled && 
                keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            handled = super.onKeyLongPress(keyCode, event);
        }
        return handled;
    }

}
