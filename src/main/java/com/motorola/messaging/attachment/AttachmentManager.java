/*
 * Builds and refreshes the attachment preview area of a message editor from the state of a
 * WorkingMessage. update hides and forgets any held view, then, if the message has an attachment
 * or is adding media, createView picks a view message id, a remove message id and an image by
 * attachment type. The Bitmap and resource paths both end in the Drawable overload, which finds or
 * inflates the attachment layout and wires its buttons so that clicks post the chosen ids to the
 * handler. The loading type instead shows the progress state, clears the remove listener and tells
 * the editor layout.
 */
package com.motorola.messaging.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.motorola.messaging.R;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.view.MessageEditorLayout;
import com.motorola.messaging.view.ProgressAttachmentButton;

/**
 * Manages displaying attachments in a message.
 */
public class AttachmentManager {
    /**
     * These are the Message.what codes posted to the handler given at construction, and the
     * handler tells actions apart only by these numbers.
     */
    static public final int MSG_EDIT_SLIDESHOW = 1;
    static public final int MSG_PLAY_VIDEO = 2;
    static public final int MSG_PLAY_AUDIO = 3;
    static public final int MSG_VIEW_IMAGE = 4;
    static public final int MSG_REMOVE_ATTACHMENT = 5;
    static public final int MSG_VIEW_VCARD = 6;
    static public final int MSG_REMOVE_MULTIPLE_ATTACHMENT = 7;
    static public final int MSG_VIEW_ICAL = 8;

    private final Handler mHandler;
    private final View mRoot;
    /**
     * Cached attachment view. Null means it must be found or inflated again before use, and update
     * sets it to null on every call.
     */
    private View mView;
    private Button mRemoveButton;
    private MessageEditorLayout mMsgEditorLayout;


    public AttachmentManager(Context context, Handler handler, View root) {
        mHandler = handler;
        mRoot = root;
    }

    /**
     * Hide or show the attachment view. If view has not be inflated
     * nothing happens; no inflation of views.
     *
     * @param visibility the view visibility value from the View class.
     */
    public void setVisibility(int visibility) {
        // Before the first inflation, or right after update drops the cached view, this does
        // nothing.
        if (mView != null) {
            mView.setVisibility(visibility);
        }
    }

    private void inflateAttachmentLayout() {
        if (mView == null) {
            // An already inflated view is looked up first because a ViewStub replaces itself in
            // the hierarchy on inflate, so after the first time the stub id no longer resolves.
            mView = mRoot.findViewById(R.id.attachment_view);
            if (mView == null) {
                ViewStub stub = (ViewStub) mRoot.findViewById(R.id.attachment_view_stub);
                mView = stub.inflate().findViewById(R.id.attachment_view);
                // A freshly inflated view starts hidden, and making it visible is left to
                // setVisibility.
                mView.setVisibility(View.GONE);
            }
            // Set only when mView was null, so the button always belongs to the cached view.
            mRemoveButton = (Button) mView.findViewById(R.id.remove_attachment_button);
        }
    }

    /**
     * Update the view depending on the current WorkingMessage state.
     */
    public void update(WorkingMessage msg) {
        // The order matters: once mView is null, setVisibility can no longer reach the old view to
        // hide it.
        setVisibility(View.GONE);
        mView = null; // in case we are still hanging on to a previous one
        // Otherwise the view stays hidden and mView stays null.
        if (msg.hasMMSAttachment() || msg.isAddingMedia()) {
            createView(msg);
        }
    }

    private void createView(WorkingMessage msg) {
        // Attachment types: -1 loading, 1 image, 2 video, 3 audio, 4 slideshow,
        // 5 vCard, 6 location, 7 meeting invite, 8 other attachment
        switch (msg.getAttachmentType()) {
        case -1:
            createLoadingMediaView();
            break;

        case 4:
            createMediaView(MSG_EDIT_SLIDESHOW, MSG_REMOVE_ATTACHMENT,
                            R.drawable.ic_thb_mimetype_slideshow);
            break;

        // Video, audio and image take their thumbnail from the first slide. If that slide is null,
        // nothing is created and the view stays hidden.
        case 2: {
            SlideModel slide = msg.getSmilModel().getSlide(0);
            if (slide != null) {
                createMediaView(MSG_PLAY_VIDEO, MSG_REMOVE_ATTACHMENT,
                                slide.getVideo().getThumbnail());
            }
            break;
        }

        case 3: {
            SlideModel slide = msg.getSmilModel().getSlide(0);
            if (slide != null) {
                createMediaView(MSG_PLAY_AUDIO, MSG_REMOVE_ATTACHMENT,
                                slide.getAudio().getThumbnail());
            }
            break;
        }

        case 1: {
            SlideModel slide = msg.getSmilModel().getSlide(0);
            if (slide != null) {
                createMediaView(MSG_VIEW_IMAGE, MSG_REMOVE_ATTACHMENT,
                                slide.getImage().getThumbnail());
            }
            break;
        }

        case 5:
            createMediaView(MSG_VIEW_VCARD, MSG_REMOVE_ATTACHMENT,
                            R.drawable.ic_thb_vcard_photo);
            break;

        case 7:
            createMediaView(MSG_VIEW_ICAL, MSG_REMOVE_ATTACHMENT,
                            R.drawable.ic_thb_mtg_invite);
            break;

        case 8:
            createMediaView(MSG_REMOVE_MULTIPLE_ATTACHMENT, MSG_REMOVE_ATTACHMENT,
                            R.drawable.ic_thb_attachment);
            break;

        // Location reuses MSG_VIEW_VCARD as its view action, and type 8 uses
        // MSG_REMOVE_MULTIPLE_ATTACHMENT.
        case 6:
            createMediaView(MSG_VIEW_VCARD, MSG_REMOVE_ATTACHMENT,
                            R.drawable.ic_thb_location);
            break;

        // Types other than -1 and 1 to 8, such as 0, throw out of update after the old view has
        // already been hidden.
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Final setup of composite view.
     *
     * @param viewMessageId
     *            MSG_* ID used to decide which message is used when we click
     *            View
     * @param removeMessageId
     *            MSG_* ID used to decide which message is used when we click
     *            Remove.
     * @param thumbnail bitmap shown as the attachment background
     */
    private void createMediaView(int viewMessageId, final int removeMessageId,
                                 Bitmap thumbnail) {
        // Passing the root's Resources lets BitmapDrawable scale the thumbnail for the display
        // density.
        createMediaView(viewMessageId, removeMessageId,
                        new BitmapDrawable(mRoot.getResources(), thumbnail));
    }

    private void createMediaView(int viewMessageId, final int removeMessageId, int resId) {
        createMediaView(viewMessageId, removeMessageId, mRoot.getResources().getDrawable(
                        resId));
    }

    private void createMediaView(int viewMessageId, final int removeMessageId,
                                 Drawable drawable) {
        // This must run first because it sets mView and mRemoveButton, which are used below.
        inflateAttachmentLayout();
        ProgressAttachmentButton attachmentButtonProgress =
            (ProgressAttachmentButton) mView.findViewById(R.id.loading_att_layout);
        // Each call replaces the previous listener, so a click posts only the latest
        // removeMessageId to mHandler's queue via sendToTarget.
        mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain(mHandler, removeMessageId);
                msg.sendToTarget();
            }
        });
        attachmentButtonProgress.init(mHandler, viewMessageId, removeMessageId, drawable);
        // This clears any loading state that createLoadingMediaView left on the same button.
        attachmentButtonProgress.setLoading(false);
    }

    private void createLoadingMediaView() {
        inflateAttachmentLayout();
        ProgressAttachmentButton attachmentButtonProgress =
            (ProgressAttachmentButton) mView.findViewById(R.id.loading_att_layout);
        attachmentButtonProgress.setLoading(true);
        // While media loads, pressing remove posts nothing.
        mRemoveButton.setOnClickListener(null);

        // The editor layout is looked up again on each loading call, not cached from an earlier
        // one.
        mMsgEditorLayout = (MessageEditorLayout)mRoot.findViewById(R.id.msg_editor);
        mMsgEditorLayout.onAttachmentLoading();
    }
}
