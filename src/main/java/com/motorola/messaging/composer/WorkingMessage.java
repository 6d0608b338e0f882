/*
 * Holds one message being written in the compose screen and decides whether it goes out as SMS or
 * MMS, using the reason bits in mMmsState. The activity sets text, subject, priority, recipients
 * and media. Each setter sets or clears one reason bit through updateState, which remaps the
 * priority and calls the MessageStatusListener when the protocol flips. Media live in a SmilModel
 * that is created on first need, and plain text is copied into its first slide only when MMS is
 * required. Drafts are read from and written to the SMS and MMS providers, mostly on TaskManager
 * background tasks. send() hands the content to an SMS or MMS worker on a background task and then
 * treats the message as discarded.
 */
package com.motorola.messaging.composer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.messaging.activity.ComposeMessageActivity;
import com.motorola.messaging.activity.MessagingPreferenceActivity;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.contact.RecipientIdCache;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.frameworkadapter.motorola.VCalUtils;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.AudioModel;
import com.motorola.messaging.model.ContentRestrictionException;
import com.motorola.messaging.model.ExceedMessageSizeException;
import com.motorola.messaging.model.ICalModel;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.ResolutionException;
import com.motorola.messaging.model.RestrictedModeExceedSizeException;
import com.motorola.messaging.model.RestrictedModeNonCoreException;
import com.motorola.messaging.model.RestrictedModeResolutionException;
import com.motorola.messaging.model.RestrictedModeUnsupportedContentException;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.model.UnsupportContentTypeException;
import com.motorola.messaging.model.VcardModel;
import com.motorola.messaging.model.VideoModel;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.InvalidHeaderValueException;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Recycler;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.slideshow.SlideshowEditor;
import com.motorola.messaging.transaction.MessageSender;
import com.motorola.messaging.transaction.MmsMessageSender;
import com.motorola.messaging.transaction.SmsMessageSender;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.util.List;

/**
 * The constructor is private, so instances come only from createEmpty or loadDraft. The activity
 * passed in also serves as the Context, the Activity and the MessageStatusListener for every
 * callback below.
 */
public class WorkingMessage {

    /**
     * Gates only the debug and verbose logging; no other behaviour depends on it.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * Column order matters. readDraftMmsMessage reads index 0 as the row id for the draft URI,
     * passes indexes 1 and 2 together to extractEncStrFromCursor to build the subject, and reads
     * index 3 as the priority.
     */
    private static final String[] MMS_DRAFT_PROJECTION = { "_id",
            "sub", "sub_cs", "pri" };

    /**
     * readDraftSmsMessage reads index 0 as the draft body and index 1 as its priority.
     */
    private static final String[] SMS_DRAFT_PROJECTION = { "body",
            "priority" };

    /**
     * Provider URI of the saved MMS draft, or null until createOrUpdateDraftMms returns one.
     * saveAsMms hands it back unchanged when nothing has changed since the last save.
     * asyncDeleteDraftMmsMessage and deleteDraftMmsMessage set it back to null.
     */
    private Uri mMessageUri = null;

    /**
     * Body as typed. It starts as an empty string and may have the signature appended. For MMS it
     * is pushed into slide 0 by syncTextToSlideshow and rebuilt from slide 0 by
     * syncTextFromSlideshow. Several methods call toString() on it, so it must not be null when
     * they run.
     */
    private CharSequence mText;

    /**
     * Slideshow that carries all MMS media, or null when there is none. resetCurrentSmilModel,
     * setSmilModel, discard and asyncUpdateDraftSmsMessage let go of it, and they unregister its
     * observers when they hold it.
     */
    private SmilModel mSmilModel;

    /**
     * Numeric media kind: 0 means none, and any value above 0 counts as an attachment in
     * hasMMSAttachment. hasSlideshow treats 4 as a slideshow and checks 8 against the slide count.
     * getAttachmentType reports -1 instead while media is being added.
     */
    private int mAttachmentType;

    private CharSequence mSubject;

    /**
     * Holds either an SMS value (0 or 2) or an MMS value (128 to 130). adjustPriority keeps it in
     * the range that matches the current protocol.
     */
    private int mPriority;

    private final Activity mActivity;

    private final Context mContext;

    private final ContentResolver mContentResolver;

    /**
     * Set by discard and cleared by unDiscard. It blocks saveDraft and makes saveAsMms throw.
     */
    private boolean mDiscarded = false;

    /**
     * Set by send once the worker is queued. unDiscard leaves it set, so a sent message stays
     * discarded for good.
     */
    private boolean mInternallyDiscarded = false;

    /**
     * Static, so it is shared by every instance. asyncDeleteEmptyMessage in any message waits on
     * the send queued last before it touches the thread. The workers set it back to null when they
     * finish.
     */
    private static TaskManager.Task<?> mSendingTask = null;

    /**
     * Unresolved address strings from the recipient editor. While non-null they take the place of
     * the conversation's recipients in getRecipientCount and resetRecipientsAttributes.
     * syncWorkingRecipients resolves them into the conversation and then sets this field back to
     * null.
     */
    private List<String> mWorkingRecipients;

    /**
     * Thread id the conversation had before syncWorkingRecipients gave it new recipients.
     * clearPreviousThread deletes that thread's SMS draft and the thread if it is empty, then
     * resets this to 0.
     */
    private long mPreviousThreadId;

    /**
     * Receives protocol, attachment, draft-load and send callbacks. onDraftsLoaded and
     * onMessageSent are called from background tasks.
     */
    private final MessageStatusListener mStatusListener;

    /**
     * Dirty flag for drafts. saveDraft writes only when it is set, and saveAsMms returns the
     * existing URI when it is clear. Nearly every setter sets it, and saveDraft and saveAsMms
     * clear it.
     */
    private boolean mHasChanged = false;

    /**
     * Target of saves and sends. It is set by setConversation, which loadDraft calls only after
     * the background load; saveDraft throws while it is null.
     */
    private Conversation mConversation;
    
    /**
     * Cached, trimmed signature. Null means it has not been read yet, and an empty string means no
     * signature is configured or enabled.
     */
    private String mSignature;
    
    /**
     * Separate mask for the SMS-to-email combination. Bit 0x01 follows the needsMms argument of
     * setRecipientsAttributes, 0x02 is set by setHasNon7BitEncoding, and 0x04 by setSegmentCount.
     * updateCombinedSmsEmailState folds the mask into the COMBINED bit of mMmsState.
     */
    private int mSmsEmailCombinedState;

    /**
     * While true, setMMSAttachment does not notify the listener of type changes. The message still
     * counts as worth saving and as MMS content in syncTextToSlideshow.
     */
    private boolean mIsAddingMedia = false;

    /**
     * True only while loadDraft's background task fills this message. The task clears it just
     * before calling onDraftsLoaded.
     */
    private boolean mLoading = false;

    /**
     * Chooses which character limit setCharacterCount checks. setHasNon7BitEncoding leaves it
     * unchanged when 7-bit encoding is forced.
     */
    private boolean mHasNon7BitEncoding = false;
    /**
     * True for a group message, whose addresses go in To or Cc. False for a multiple-single
     * message, which makeSendReq sends as Bcc when the group-type feature is on. With more than
     * one recipient, a group message always requires MMS.
     */
    private boolean mMessageGroupType;

    /**
     * Bit mask of the reasons why this message must be sent as MMS. If zero,
     * this message will be sent as SMS.
     */
    private int mMmsState;

    /**
     * Each reason is one distinct bit of mMmsState. updateState sets or clears one at a time and
     * stateString names them. FORCE_MMS gets special handling in updateState.
     */
    private static final int RECIPIENTS_REQUIRE_MMS = 1;

    private static final int SUBJECT_REQUIRES_MMS = 2;

    private static final int ATTACHMENT_REQUIRES_MMS = 4;

    private static final int SEGMENT_LENGTH_REQUIRES_MMS = 0x8;

    /**
     * Its bit value is above FORCE_MMS and COMBINED_SMS_EMAIL_STATES_REQUIRE_MMS. Only the bit
     * matters, not where the value sits in the list.
     */
    private static final int CHARACTER_COUNTER_REQUIRES_MMS = 0x40;

    /**
     * If true, this message MUST be sent as MMS, due to final conditions.
     */
    private static final int FORCE_MMS = 0x10;

    /**
     * If true, the email address in sms/email cannot send as sms and must use
     * mms
     */
    private static final int COMBINED_SMS_EMAIL_STATES_REQUIRE_MMS = 0x20;

    /**
     * addSignature must run after the constructor, which has already set mText to an empty string.
     * The result is either empty or a newline followed by the signature, and it is not marked as
     * changed.
     */
    public static WorkingMessage createEmpty(ComposeMessageActivity activity) {
        if (LOCAL_LOG) {
            Logger.verbose("WorkingMessage", true, true, "createEmpty");
        }
        final WorkingMessage msg = new WorkingMessage(activity);
        msg.addSignature();
        return msg;
    }

    /**
     * Update the attachment type from the current slideshow
     */
    private void correctAttachmentState(boolean notify) {
        // The type is recomputed from the slideshow's media. A result of 0 drops the model
        // entirely, so hasMMSAttachment becomes false and the attachment bit can clear.
        final int oldAttachmentType = mAttachmentType;
        mAttachmentType = MessageUtils.getMMSMediaType(mSmilModel);
        if (mAttachmentType == 0) {
            resetCurrentSmilModel();
        }

        // The bit is updated even when the type is unchanged, so a reloaded draft with media
        // always gets ATTACHMENT_REQUIRES_MMS.
        updateState(ATTACHMENT_REQUIRES_MMS, hasMMSAttachment(), notify);

        // The listener hears about the change only when notify is set and the type really differs.
        // Loading paths pass false.
        if (notify && (oldAttachmentType != mAttachmentType)) {
            mStatusListener.onAttachmentChanged();
        }

    }

    /**
     * Rebuilds this message from a stored MMS. It creates the SmilModel from the PDU body and
     * takes the subject and priority. The message counts as a group message unless the PDU has a
     * Bcc field. It returns false and logs on any MmsException or when no model can be built.
     */
    private boolean loadFromUri(Uri uri) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "loadFromUri, uri=", uri);
        }

        MmsInfo mmsInfo = null;

        // The load happens before any field is written except the model, so a rejected message
        // type leaves the subject, priority and URI as they were.
        try {
            // Load the slideshow
            mmsInfo = getPduInfoFromUri(uri);
            mSmilModel = SmilModel.createNew(mContext,
                    Model.CreationMode.COMPOSE, mmsInfo.pduBody, true);
            MessageUtils.showUnsupportedContentWarning(mActivity, mSmilModel);

            if (mSmilModel == null) {
                Logger.error("WorkingMessage", "Couldn't load uri=" + uri);
                return false;
            }

            final CharSequence cs = mmsInfo.subject;
            setSubject(cs, false);
            
            setPriority(mmsInfo.priority);
            
            // Properly setup the message type (message group vs
            // multiple-single message)
            mMessageGroupType = !mmsInfo.hasBccRecipients;
        } catch (final MmsException ex) {
            Logger.error("WorkingMessage", "Couldn't load uri", ex);
            return false;
        }
        // Set only after a successful load, so a failed load keeps the previous draft URI.
        mMessageUri = uri;

        // Order matters. The text has to be read from slide 0 before correctAttachmentState, which
        // may null out a model with no media.
        syncTextFromSlideshow();
        correctAttachmentState(false);
        return true;
    }

    /**
     * Rejects any message type other than the two accepted ones by throwing MmsException, which
     * loadFromUri turns into false. A missing subject leaves result.subject null.
     */
    private MmsInfo getPduInfoFromUri(Uri uri) throws MmsException {
        final MmsInfo result = new MmsInfo();
        final PduPersister p = PduPersister.getPduPersister(mContext);
        final MultimediaMessagePdu pdu = (MultimediaMessagePdu) p.load(uri);
        final int msgType = pdu.getMessageType();
        // Only send requests (128) and retrieve confirmations (132) are accepted
        if ((msgType != 128)
                && (msgType != 132)) {
            throw new MmsException();
        }
        
        // The raw PDU priority is passed to setPriority later, and adjustPriority then maps it
        // against the current protocol.
        result.priority = pdu.getPriority();
        
        final EncodedStringValue sub = pdu.getSubject();
        if (sub != null) {
            result.subject = sub.getString();
        }

        result.pduBody = pdu.getBody();
        // Only the presence of a Bcc field is checked, not its contents.
        result.hasBccRecipients = (pdu.getBcc() != null);

        return result;
    }

    /**
     * Load the draft message for the specified conversation, or a new empty
     * message if none exists.
     * 
     * @param activity The compose view that is used to display the view.
     * @param conv The conversation to load the draft message for, or a new
     *            conversation if there is no draft message.
     * @return An empty message or the draft of the given conversation.
     */
    public static WorkingMessage loadDraft(final ComposeMessageActivity activity, 
            final Conversation conv) {
        if (LOCAL_LOG) {
            Logger.verbose("WorkingMessage", "loadDraft");
        }
        
        final WorkingMessage msg;
        // There are three paths. With recipients and a stored draft, the message is returned at
        // once with mLoading set and is filled in the background. With recipients and no draft,
        // the result is an empty message with the signature. With no recipients, the result is an
        // empty message that may be seeded with saved text.
        if (conv.getRecipients().size() > 0) {
            if (conv.hasDraft()) {
                msg = new WorkingMessage(activity);
                // Fields are written by the background task after loadDraft returns. Callers
                // should check isLoadingDrafts until onDraftsLoaded fires.
                msg.mLoading = true;
                final WorkingMessage message = msg;
                Runnable runnable = new Runnable() {
                    
                    public void run() {
                        // loadFromConversation returns true for an SMS draft with text or for a
                        // loaded MMS draft. The signature is added only when neither exists.
                        if (!message.loadFromConversation(conv)) {
                            message.addSignature();
                        }
                        
                        // Properly setup the message type (message group vs
                        // multiple-single message)
                        if (conv.getRecipients().size() == 1) {
                            // A single-recipient thread always takes the group type from
                            // preferences, which overrides whatever the loaded draft set.
                            message.mMessageGroupType = MessagingPreferenceActivity
                                    .isDefaultMessageGroupType(activity
                                            .getApplicationContext());
                        }
                        // setConversation must come after the load, so the recipient bits are
                        // worked out against the group type the draft left behind. It does not
                        // notify the listener.
                        message.setConversation(conv);
                        message.mLoading = false;
                        // Fire the listener
                        message.mStatusListener.onDraftsLoaded();
                    }
                };
                
                // Run in background
                TaskManager.getInstance().runBackgroundTask(runnable,
                        2, "loading_drafts");
            } else {
                msg = createEmpty(activity);
            }
    
        } else {
            // A new thread has no conversation set yet; saveDraft throws until setConversation is
            // called.
            msg = createEmpty(activity);
            // When saved text exists, setText replaces the signature that createEmpty added, and
            // the message is marked changed. Example: signature "Bob" and saved text "hi" give a
            // body of "hi", not "hi\nBob".
            final String temporarySavedText = MessageSettings.getSavedText();
            if (!TextUtils.isEmpty(temporarySavedText)) {
                msg.setText(temporarySavedText);
            }
        }
    
        return msg;
    }
    
    /**
     * Return true if any draft is being loaded
     */
    public boolean isLoadingDrafts() {
        return mLoading;
    }

    /**
     * Load the draft message for the specified conversation, or a new empty
     * message if none exists.
     * 
     * @param conv The conversation to load the draft message for, or a new
     *            conversation if there is no draft message.
     * @return true if mms draft or sms draft has been already loaded.
     */
    private boolean loadFromConversation(final Conversation conv) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "loadFromConversation %s", conv);
        }

        // An SMS draft with non-empty text wins and ends the search. An SMS draft with empty text
        // still sets the priority and a non-group type before the MMS draft is tried. Thread ids
        // of 0 or less have nothing stored and return false.
        boolean hasMmsDraft = false;
        final long threadId = conv.getThreadId();
        if (threadId > 0) {
            // Look for an SMS draft first.
            final SmsInfo smsInfo = readDraftSmsMessage(mContext, threadId, conv);
            // A null result means no type-3 row exists in the thread. An empty body counts as no
            // SMS draft for the return value.
            if (smsInfo != null) {
                mText = smsInfo.body;
                
                setPriority(smsInfo.priority);
                
                // Properly setup the message type (message group vs
                // multiple-single message)
                mMessageGroupType = false;

                // The return is true here even though no MMS draft was looked at, so the caller
                // skips adding the signature.
                if (!TextUtils.isEmpty(mText)) {
                    return true;
                }
            }

            // Look for an MMS draft next.
            final MmsInfo mmsInfo = readDraftMmsMessage(mContext, threadId);
            // Without a draft row or its URI, the message stays as the SMS path left it, and the
            // return is false.
            if (mmsInfo != null) {
                if (mmsInfo.uri != null) {
                    // loadFromUri already applied the subject and priority from the PDU. The
                    // values from the draft row are then applied over them, and a null subject
                    // from the row is skipped.
                    if (loadFromUri(mmsInfo.uri)) {
                        if (mmsInfo.subject != null) {
                            setSubject(mmsInfo.subject, false);
                        }

                        setPriority(mmsInfo.priority);
                        
                        hasMmsDraft = true;
                    }
                }
            }
        }
        return hasMmsDraft;
    }

    /**
     * Runs at most once per instance, because any non-null mSignature, even an empty one, stops
     * further reads. Both the MessageSettings feature switch and the user preference must be on. A
     * missing signature string becomes an empty string, and a present one is trimmed.
     */
    private void loadSignature() {
        if (mSignature == null) {

            if (MessageSettings.getSmsMmsSignatureEnable()) {
                final boolean signatureEnabled = PreferenceManager
                        .getDefaultSharedPreferences(mContext).getBoolean(
                                "pref_key_enable_signature", false);
                if (signatureEnabled) {
                    final String sigText = PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getString("pref_key_message_signature",
                                    null);
                    mSignature = (sigText != null) ? sigText.trim() : "";
                } else {
                    mSignature = "";
                }
            } else {
                mSignature = "";
            }
        }
    }

    /**
     * Add the message signature (if any at settings) to the existing text
     */
    public void addSignature() {
        // The signature always goes after a newline. Example: signature "Bob" and text "hi" give
        // "hi\nBob", and empty text gives "\nBob". Calling this twice appends it twice, and
        // mHasChanged is not touched.
        loadSignature();
        if (!TextUtils.isEmpty(mSignature)) {
            if (TextUtils.isEmpty(mText)) {
                mText = buildInitialSignature();
            } else {
                mText = mText + buildInitialSignature();
            }
        }
    }
    
    /**
     * Loads the signature first, so the result is never null.
     */
    public String getSignature() {
        loadSignature();
        return mSignature;
    }

    public void setText(CharSequence text) {
        // Only a real change sets mHasChanged, so setting the same text again does not cause a new
        // draft write.
        if (!TextUtils.equals(mText, text)) {
            mText = text;
            mHasChanged = true;
        }
    }

    public CharSequence getText() {
        return mText;
    }

    public boolean hasText() {
        // Text made only of whitespace counts as no text.
        return (mText != null) && (TextUtils.getTrimmedLength(mText) > 0);
    }

    /**
     * Both shorter overloads pass null for the media source and data. changeMedia calls
     * mediaData.getBytes() for type 6, so type 6 callers use the five-argument form.
     */
    public int setMMSAttachment(int type, Uri dataUri, boolean append) {
        return setMMSAttachment(type, dataUri, null, append);
    }

    public int setMMSAttachment(int type, Uri dataUri, String mediaSrc, boolean append) {
        return setMMSAttachment(type, dataUri, mediaSrc, null, append);
    }

    /**
     * Returns 0 on success or a negative code. -1 comes from MmsException or
     * ContentRestrictionException, -2 from a size overflow, -3 from an unsupported content type,
     * -4 from a resolution error, and -6 from any of the four restricted-mode rejections. -5 comes
     * from appendMedia when no new slide can be added. IllegalArgumentException from an unknown
     * type is not caught and reaches the caller.
     */
    public int setMMSAttachment(int type, Uri dataUri, String mediaSrc, String mediaData, boolean append) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "setMMSAttachment type=%d uri= %s mediaSrc=%s",
                    type, dataUri, mediaSrc);
        }

        int result = 0;
        mHasChanged = true;
        // A model is created on first use so both branches below have a slideshow to edit.
        ensureSmilModel();

        try {
            if (append) {
                result = appendMedia(type, dataUri);
            } else {
                changeMedia(type, dataUri, mediaSrc, mediaData);
            }
        } catch (final MmsException e) {
            Logger.error("WorkingMessage", "unknown errror", e);
            result = -1;
        } catch (RestrictedModeNonCoreException e) {
            Logger.error("WorkingMessage", "MMS non core type", e);
            result = -6;
        } catch (RestrictedModeResolutionException e) {
            Logger.error("WorkingMessage", "MMS non core type (resolution)", e);
            result = -6;
        } catch (RestrictedModeExceedSizeException e) {
            Logger.error("WorkingMessage", "MMS non core type (size exceeded)", e);
            result = -6;
        } catch (RestrictedModeUnsupportedContentException e) {
            Logger.error("WorkingMessage", "MMS unsupported content type for restricted mode", e);
            result = -6;
        } catch (UnsupportContentTypeException e) {
            Logger.error("WorkingMessage", "MMS unsupported content type", e);
            result = -3;
        } catch (final ExceedMessageSizeException e) {
            Logger.error("WorkingMessage", "MMS size exceeded", e);
            result = -2;
        } catch (final ResolutionException e) {
            Logger.error("WorkingMessage", "unsupported resolution", e);
            result = -4;
        } catch (final ContentRestrictionException e) {
            Logger.error("WorkingMessage", "unsupported content", e);
            result = -1;
        }

        // On failure, a message whose only MMS reason is FORCE_MMS drops back to SMS, because the
        // media meant to force it never loaded.
        if (result != 0) {
            if (isMMSStateForced()) {
                updateState(FORCE_MMS, false, true);// remove forced state -
                                                    // inserted media failed to
                                                    // be loaded
            }
        } else {
            // Appending past the first slide switches the type to 4, which hasSlideshow treats as
            // a slideshow. When the body holds only the signature or the string resource checked
            // in hasOnlyImmutableString, it is emptied so it does not become slide text.
            if (append && (mSmilModel.getSlideCount() > 1)) {
                type = 4;
                if (hasOnlyImmutableString()) {
                    setText(""); // remove recipients error text from body
                }
            }
        
            // No callback while mIsAddingMedia is set, because setAddingMedia calls
            // onAttachmentChanged itself whenever that flag is set.
            if (mAttachmentType != type) {
                mAttachmentType = type;
                if (!mIsAddingMedia) {
                    mStatusListener.onAttachmentChanged();
                }
            }
        }

        // Update the requires MMS protocol state
        updateState(ATTACHMENT_REQUIRES_MMS, hasMMSAttachment(), true);

        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "setMMSAttachment, result=" + result);
        }

        return result;
    }

    /**
     * Types 5, 6 and 7 are placed in the model's attachment list by changeMedia and cannot be
     * appended. Every other value, including 0, counts as slide media.
     */
    private boolean isSlideMedia(int type) {
        return ((type != 5) &&
                (type != 6) &&
                (type != 7));
    }

    /**
     * True only when FORCE_MMS is the single bit set. FORCE_MMS combined with any real reason
     * returns false.
     */
    private boolean isMMSStateForced() {
        return (mMmsState == FORCE_MMS);
    }

    public void removeMmsForcedState() {
        updateState(FORCE_MMS, false, true);
    }

    /**
     * Notifies even when the flag did not change, so the activity can redraw. While the flag is
     * set, getAttachmentType returns -1.
     */
    public void setAddingMedia(boolean addingMedia) {
        mIsAddingMedia = addingMedia;
        mStatusListener.onAttachmentChanged();
    }

    public boolean isAddingMedia() {
        return mIsAddingMedia;
    }

    /**
     * Return true if message is not empty and has only signature
     */
    public boolean hasOnlySignature(boolean ignoreWhiteSpaces) {
        // Needs mText to be non-null. It checks the current body with the same rules as the
        // private overload.
        return hasOnlySignature(mText.toString(), ignoreWhiteSpaces);
    }
    
    /**
     * Return true if message is not empty and has only signature
     */
    private boolean hasOnlySignature(String textToCheck, boolean ignoreWhiteSpaces) {
        
        // Always false while there is no signature, which includes one that has never been loaded.
        // Exact mode matches only the newline-plus-signature form that addSignature builds.
        // Lenient mode also accepts surrounding whitespace or a lone newline. Example: signature
        // "Bob" and text " Bob \n" give true in lenient mode and false in exact mode.
        boolean result = false;
        
        if (!TextUtils.isEmpty(mSignature)) {
            
            if (!ignoreWhiteSpaces) {
                String tempSignature = buildInitialSignature();
                result = TextUtils.equals(textToCheck, tempSignature);
            } else {
                String tempText = textToCheck.trim(); 
                if (TextUtils.equals(tempText, mSignature) || TextUtils.equals(textToCheck, "\n")) {
                    result = true;
                }
            }
        }
        
        return  result;
    }
    
    /**
     * Must match what addSignature appends, because exact-mode hasOnlySignature compares against
     * this string.
     */
    private String buildInitialSignature() {
        return "\n" + mSignature;
    }

    /**
     * Return true if there is valuable content to be stored at draft
     */
    public boolean isWorthSaving() {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "isWorthSaving");
        }
        // Saving is worthwhile when any one of these holds: an attachment, a non-blank subject, a
        // slideshow, media being added, text beyond the signature or the fixed string, or the
        // FORCE_MMS bit. A body holding only the signature is not enough on its own.
        return !(!hasMMSAttachment() && !hasSubject() && !hasSlideshow() && !isAddingMedia()
                && (!hasText() || hasOnlyImmutableString()) && ((mMmsState & FORCE_MMS) <= 0));
    }

    /**
     * Treats text equal to the string resource, or text that is only the signature after trimming,
     * as empty. isWorthSaving, syncTextToSlideshow and setMMSAttachment depend on this. mText must
     * be non-null.
     */
    public boolean hasOnlyImmutableString() {
        boolean result = false;
        final String currentText = mText.toString();
        final String invalidRecipientsString = mContext.getResources().getString(
                2131427435);
        
        if (TextUtils.equals(currentText, invalidRecipientsString)
                || hasOnlySignature(currentText, true)) {
            result = true;
        }
        
        return result;
    }

    /**
     * Text starts as "" rather than null because later calls use mText.toString(). The group type
     * starts from preferences; loadFromUri, loadFromConversation and loadDraft may change it.
     */
    private WorkingMessage(ComposeMessageActivity activity) {
        mContext = activity;
        mContentResolver = mContext.getContentResolver();
        mStatusListener = activity;
        mActivity = activity;
        mAttachmentType = 0;
        mText = "";

        mMessageGroupType = MessagingPreferenceActivity
                .isDefaultMessageGroupType(activity.getApplicationContext());
    }

    /**
     * Creates a model holding one empty slide only when none exists, so an existing slideshow is
     * never replaced.
     */
    private void ensureSmilModel() {
        if (mSmilModel == null) {
            final SmilModel smilModel = SmilModel.createNew(
                    Model.CreationMode.COMPOSE, true);
            final SlideModel slideModel = new SlideModel();
            try {
                smilModel.addSlide(slideModel);
            } catch (final ContentRestrictionException e) {
                Logger.error("WorkingMessage", "Failed to add slide", e);
                // When the first slide is rejected, the new model's observers are released and
                // mSmilModel stays as it was. The caller gets no error.
                smilModel.unregisterAllModelChangedObservers();
                return;
            }
            mSmilModel = smilModel;
        }
    }

    private void changeMedia(int type, Uri uri, String mediaSrc, String mediaData)
            throws MmsException, ContentRestrictionException {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "changeMedia");
        }

        SlideModel slide;

        // Zero slides, or more than one, are replaced by a single fresh slide. Example: a
        // three-slide show becomes one empty slide, and the slide text is lost.
        if ((mSmilModel.getSlideCount() > 1) || (mSmilModel.getSlideCount() == 0)) {
            mSmilModel.clear();
            slide = new SlideModel();
            mSmilModel.addSlide(slide);
        } else {
            // With exactly one slide, only its text is kept before the model is cleared and the
            // slide put back. Typed text survives swapping one attachment for another.
            slide = mSmilModel.getSlide(0);
            slide.keepOnlyText();
            mSmilModel.clear();
            mSmilModel.addSlide(slide);
        }

        // Type 0 clears the media. FORCE_MMS is cleared without notifying here, and
        // setMMSAttachment then recomputes the attachment bit with notification.
        if (type == 0) {
            updateState(FORCE_MMS, false, false); // - attachment removed - hide
                                                  // alert dialog
        } else {
            final MediaModel mediaModel;
            switch (type) {
                case 1:
                    mediaModel = new ImageModel(mContext.getApplicationContext(),
                            Model.CreationMode.COMPOSE, uri);
                    break;
                case 2:
                    mediaModel = new VideoModel(mContext.getApplicationContext(),
                            Model.CreationMode.COMPOSE, uri);
                    break;
                case 3:
                    mediaModel = new AudioModel(mContext.getApplicationContext(),
                            Model.CreationMode.COMPOSE, uri);
                    break;
                case 6:
                    // Without a media source, a name is made from the millisecond clock, for
                    // example "location_" followed by the current time value.
                    final String src = TextUtils.isEmpty(mediaSrc) ?
                            "location_" + System.currentTimeMillis() : mediaSrc;
                    mediaModel = new VcardModel(mContext.getApplicationContext(), src, mediaData.getBytes());
                    break;
                case 5:
                    mediaModel = new VcardModel(mContext.getApplicationContext(),
                            Model.CreationMode.COMPOSE, uri, mediaSrc);
                    break;
                case 7:
                    // When conversion is enabled, the converted URI is used and the caller's media
                    // source is dropped. Any failure is rethrown as MmsException, which
                    // setMMSAttachment reports as -1.
                    if (MessageSettings.getMmsConvertIcalToVcalEnabled()) {
                        try {
                            uri = VCalUtils.vCalV2ToV1(mContext, uri);
                            mediaSrc = null;
                        } catch (final Throwable t) {
                            Logger.error("WorkingMessage", "Exception while calling " +
                                    "VCalUtils::vCalV2ToV1()", t);
                            throw new MmsException(t);
                        }
                    }
                    mediaModel = new ICalModel(mContext.getApplicationContext(),
                            Model.CreationMode.COMPOSE, uri, mediaSrc);
                    break;
                default:
                    throw new IllegalArgumentException("changeMedia type=" + type
                            + ", uri=" + uri);
            }
            // Slide media go into the single slide prepared above. Other types go into the model's
            // separate attachment list.
            if (isSlideMedia(type)) {
                slide.add(mediaModel); // - proper handling only for a slide
                                       // with single attachment
            } else {
                mSmilModel.addAttachment(mediaModel);
            }
        }
    }

    /**
     * Adds an image, video or audio item on the last slide and adds a new slide unless the single
     * existing one is entirely empty. Returns -5 when the editor refuses a new slide and 0
     * otherwise. Non-slide types throw IllegalArgumentException before any change is made.
     */
    private int appendMedia(int type, Uri uri) throws MmsException,
            ContentRestrictionException, UnsupportContentTypeException {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "appendMedia");
        }
        // append frame-able media, eg. image, video, audio
        if (!isSlideMedia(type)) {
            throw new IllegalArgumentException("Attempting to append attachment");
        }

        int result = 0;
        // Type 0 passes the isSlideMedia check but is ignored here and returns 0 without touching
        // the model.
        if (type == 0) { // - not supported
        } else {
            // Example: a model with one slide that has no image, audio, video or non-empty text
            // keeps addNewSlide false, so the media go into slide 0.
            boolean addNewSlide = true;
            if (mSmilModel.getSlideCount() == 1) {
                final SlideModel slideModel = mSmilModel.getSlide(0);
                // - don't add new slide if existing one is empty
                if (!slideModel.hasImage() && !slideModel.hasAudio() &&
                        !slideModel.hasVideo() && !slideModel.hasNonEmptyText()) {
                    addNewSlide = false;
                }
            }

            final SlideshowEditor slideShowEditor = new SlideshowEditor(mContext, mSmilModel);
            // With addNewSlide false, the short-circuit skips the editor call and goes straight to
            // inserting.
            if (addNewSlide && !slideShowEditor.addNewSlide()) {
                result = -5;
            } else {
                // add attachment into a slide
                final int slidePosition = mSmilModel.getSlideCount() - 1;

                boolean mediaAdded = false;
                try {
                    final MediaModel mediaModel;
                    if (type == 1) {
                        mediaModel = new ImageModel(mContext.getApplicationContext(),
                                Model.CreationMode.SLIDESHOW, uri);
                    } else if (type == 2) {
                        mediaModel = new VideoModel(mContext.getApplicationContext(),
                                Model.CreationMode.SLIDESHOW, uri);
                    } else if (type == 3) {
                        mediaModel = new AudioModel(mContext.getApplicationContext(),
                                Model.CreationMode.SLIDESHOW, uri);
                    } else {
                        throw new IllegalArgumentException("changeMedia type="
                                + type + ", uri=" + uri);
                    }

                    final SlideModel slide = mSmilModel.getSlide(slidePosition);
                    slide.add(mediaModel);
                    mediaAdded = true;
                } finally {
                    // in case media insertion failed - remove empty slide
                    if (!mediaAdded) {
                        slideShowEditor.removeSlide(slidePosition);
                    }
                }
            }
        }

        return result;
    }

    public boolean hasMMSAttachment() {
        return (mAttachmentType > 0);
    }

    public SmilModel getSmilModel() {
        return mSmilModel;
    }

    public boolean exceedsMsgSizeLimit() {
        return ((mSmilModel != null) && mSmilModel.exceedsMsgSizeLimit());
    }

    /**
     * Type 4 always counts as a slideshow. Type 8 counts only with several slides, or with one
     * slide that hasSimpleSlideshow rejects, so mSmilModel must be non-null when the type is 8.
     */
    public boolean hasSlideshow() {
        boolean result = false;
        if (mAttachmentType == 4) {
            result = true;
        } else if (mAttachmentType == 8) {
            if ((mSmilModel.getSlideCount() > 1) ||
                    ((mSmilModel.getSlideCount() == 1) && !mSmilModel.hasSimpleSlideshow())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns -1 while media is being added, so callers see neither the old type nor the new one
     * during that time.
     */
    public int getAttachmentType() {
        return isAddingMedia() ? -1 : mAttachmentType;
    }

    /**
     * Always marks the message changed, even when the subject is the same; removeSubjectIfEmpty
     * restores the flag afterwards. A blank or null subject clears SUBJECT_REQUIRES_MMS.
     */
    public void setSubject(CharSequence subject, boolean notify) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "setSubject");
        }
        mSubject = subject;
        mHasChanged = true;
        updateState(SUBJECT_REQUIRES_MMS, hasSubject(), notify);
    }

    public CharSequence getSubject() {
        return mSubject;
    }

    public boolean hasSubject() {
        return (mSubject != null) && (TextUtils.getTrimmedLength(mSubject) > 0);
    }

    /**
     * Ignored entirely while the priority feature is off, which leaves mPriority at its current
     * value, 0 by default.
     */
    public void setPriority(int priority) {
        if (MessageSettings.getSmsMmsPriorityEnable()) {
            mPriority = priority;
            adjustPriority();
            mHasChanged = true;
        }
    }
    
    /**
     * Map the priority between the SMS values (0, 2) and the MMS values
     * (128, 129, 130) according to the current protocol.
     */
    private void adjustPriority() {
        // Example: SMS value 2 becomes 130 once MMS is required, and returning to SMS turns 130
        // back into 2. 128 and 129 both become 0, so 128 goes 128 → 0 → 129 over a round trip.
        // Unknown values fall back to 129 or 0.
        if (requiresMms()) {
            switch (mPriority) {
                case 0:
                    mPriority = 129;
                    break;
                case 2:
                    mPriority = 130;
                    break;
                case 128:
                case 129:
                case 130:
                    // priority is ok
                    break;
                default:
                    mPriority = 129;
                    break;
            }
        } else {
            switch (mPriority) {
                case 0:
                case 2:
                    // priority is ok
                    break;
                case 128:
                case 129:
                    mPriority = 0;
                    break;
                case 130:
                    mPriority = 2;
                    break;
                default:
                    mPriority = 0;
                    break;
            }
        }
    }

    public int getPriority() {
        return mPriority;
    }

    private void syncTextToSlideshow() {
        // A real slideshow keeps its own per-slide text, so nothing is copied into it.
        if ((mSmilModel == null) || hasSlideshow()) {
            return;
        }

        final boolean hasValidText =
                !hasOnlyImmutableString() && !TextUtils.isEmpty(mText);  
        final boolean hasMmsContent = hasSubject() || hasMMSAttachment() || isAddingMedia();

        // With neither usable text nor any other MMS content, the model is left untouched.
        if (!hasValidText && !hasMmsContent) {
            return;
        }

        SlideModel slideModel;
        if (mSmilModel.getSlideCount() == 0) {
            slideModel = new SlideModel();
            try {
                mSmilModel.addSlide(slideModel);
            } catch (final ContentRestrictionException e) {
                Logger.error("WorkingMessage", "Failed to add slide", e);
                return;
            }
        }
        slideModel = mSmilModel.getSlide(0);
        TextModel textModel;
        if (!slideModel.hasText()) {
            try {
                textModel = new TextModel(mContext, "text_" + System.currentTimeMillis() + ".txt");
                slideModel.add(textModel);
            } catch (final ExceedMessageSizeException ex) {
                Logger.error("WorkingMessage", "Failed to add slide", ex);
                return;
            }
        } else {
            textModel = slideModel.getText();
        }
        if (textModel != null) {
            // Signature-only text is still copied when other MMS content exists, because
            // hasValidText only decides the early return above.
            textModel.setText(mText);
        }
    }

    private void syncTextFromSlideshow() {
        // Don't sync text for real slideshows.
        mText = "";
        // mText is cleared first, so with no model or a real slideshow the body ends up empty.
        // Only a simple slideshow with text on slide 0 restores it.
        if ((mSmilModel != null) && mSmilModel.hasSimpleSlideshow()) {
            final SlideModel slideModel = mSmilModel.getSlide(0);
            if (slideModel.hasText()) {
                mText = slideModel.getText().getText();
            }
        }
    }

    /**
     * Recipients are resolved first because that can change the conversation's recipients and
     * thread, and the protocol bits that requiresMms checks. SMS saves read mText directly, so
     * slide text and subject cleanup run only for MMS.
     */
    private void prepareForSave(boolean notify) {
        // Make sure our working set of recipients is resolved
        // to first-class Contact objects before we save.
        syncWorkingRecipients();

        if (requiresMms()) {
            ensureSmilModel();
            syncTextToSlideshow();

            // Make sure empty subjects don't get saved
            removeSubjectIfEmpty(notify);
        }
    }

    private void removeSubjectIfEmpty(boolean notify) {
        if (!hasSubject()) {
            // setSubject always sets mHasChanged, so the old value is put back. Clearing an empty
            // subject alone must not trigger another draft save.
            final boolean hasChanged = mHasChanged;
            // Setting the subject to null should have no effect on whether
            // we are counted as "has changed".
            setSubject(null, notify);
            mHasChanged = hasChanged;
        }
    }

    public void syncWorkingRecipients() {
        // Requires mConversation whenever a working list is present. The list is consumed whether
        // or not it matched.
        if (mWorkingRecipients != null) {
            final ContactList recipients = mConversation.getRecipients();
            if (!recipients.matches(mWorkingRecipients)) {
                final ContactList contacts = ContactList.getByNumbers(mWorkingRecipients,
                        false, true);
                // Kept so clearPreviousThread can remove the draft left under the old recipients'
                // thread.
                mPreviousThreadId = mConversation.getThreadId();
                mConversation.setRecipients(contacts);
                mHasChanged = true;
            }
            mWorkingRecipients = null;
        }
    }


    public Uri saveAsMms() {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "saveAsMms mConversation=%s", mConversation);
        }

        // Unlike saveDraft, this throws instead of silently skipping a discarded message.
        if (isDiscarded()) {
            throw new IllegalStateException("save() called on discarded message");
        }

        // Nothing changed since the last save
        if (!mHasChanged && (mMessageUri != null)) {
            return mMessageUri;
        }

        // Forced MMS is set before prepareForSave, so requiresMms is true there and the text is
        // copied into the slideshow. It does not notify, so the subject field is not toggled.
        updateState(FORCE_MMS, true, false); // - save as MMS

        prepareForSave(true);

        // The draft request always carries priority 129 here, while send and
        // asyncUpdateDraftMmsMessage use mPriority.
        final SendReq sendReq = makeSendReq(mConversation, mSubject, 129);

        // Save it as a mms message
        mMessageUri = createOrUpdateDraftMms(mConversation, mMessageUri, mSmilModel, sendReq);

        mConversation.setDraftState(true);

        mHasChanged = false;

        return mMessageUri;
    }

    /**
     * Does nothing when the message is discarded or unchanged. The work runs on a background task
     * only when TaskManager reports a conflict for id 1; otherwise it runs inline on the caller's
     * thread.
     */
    public void saveDraft() {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "saveDraft");
        }

        // We don't have discarded the message and its content has changed.
        if (!isDiscarded() && mHasChanged) {
            // The check comes before any work is queued, so a missing conversation fails on the
            // caller's thread.
            if (mConversation == null) {
                throw new IllegalStateException("saveDraft() called with no conversation");
            }
            final Runnable runnable = new Runnable() {
                public void run() {

                    prepareForSave(false);

                    if (requiresMms()) {
                        asyncUpdateDraftMmsMessage(mConversation);
                    } else {
                        // Always delete the Mms draft first, then create the
                        // sms draft
                        asyncDeleteDraftMmsMessage();

                        final String content = mText.toString();
                        // Empty or signature-only text is not stored as an SMS draft, even though
                        // the MMS draft was already queued for deletion above.
                        if (!TextUtils.isEmpty(content) && !hasOnlySignature(content, true)) {
                            asyncUpdateDraftSmsMessage(mConversation,
                                    content);
                        }
                    }
                }
            };
            
            // Inline runs still queue their provider writes as separate background tasks through
            // the async helpers.
            if (TaskManager.getInstance().hasConflict(1)) {
                TaskManager.getInstance().runBackgroundTask(runnable, 
                        1, "save_drafts");
            } else {
                runnable.run();
            }

            // These are set at once, before a background save has finished. A failed write still
            // leaves the message marked as saved.
            mConversation.setDraftState(true);
            mHasChanged = false;
        }
    }

    /**
     * Discard the message. This is useful when the user has indicated that they
     * do not wish to save the message, but have not yet actually destroyed the
     * message (eg when asking whether to save or discard).
     */
    public void discard() {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "discard");
        }

        // Only the first call acts. It releases the slideshow's observers and queues removal of
        // the MMS draft, the SMS draft and the thread if empty. The model itself is kept, so
        // unDiscard can resume editing.
        if (!isDiscarded()) {
            mDiscarded = true;

            if (mSmilModel != null) {
                mSmilModel.unregisterAllModelChangedObservers();
            }

            clearDrafts();
        }
    }

    /**
     * Called from discard and after a successful SMS send. mMessageUri is set to null at once,
     * while the deletes run on background tasks. mConversation may be null, and the helpers skip
     * it then.
     */
    private void clearDrafts() {

        // Delete our message from the DB
        asyncDeleteDraftMmsMessage();
        asyncDeleteDraftSmsMessage(mConversation);
        asyncDeleteEmptyMessage(mConversation);
        if (mConversation != null) {
            mConversation.setDraftState(false);
        }
    }

    /**
     * Reloading must be explicitly allowed.
     */
    public void unDiscard() {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "unDiscard");
        }

        // Only the user flag is cleared. A message made discarded by send stays discarded.
        if (isDiscarded()) {
            mDiscarded = false;

            // Do not reset mHasChanged.
        }
    }

    /**
     * Has the message been discarded?
     * 
     * @return True if the message has been discarded.
     */
    public boolean isDiscarded() {
        return mDiscarded || mInternallyDiscarded;
    }

    /**
     * Keys must match readStateFromBundle. MMS stores the draft URI and the slideshow's own state.
     * SMS stores the body and puts any old MMS draft URI under a separate key, so the reader
     * deletes it.
     */
    public void writeStateToBundle(Bundle bundle) {
        if (hasSubject()) {
            bundle.putString("subject", mSubject.toString());
        }

        bundle.putInt("mms_state", mMmsState);

        // Save mms message state
        if (requiresMms()) {
            if (mMessageUri != null) {
                bundle.putParcelable("msg_uri", mMessageUri);
            }
            if (mSmilModel != null) {
                mSmilModel.writeStateToBundle(bundle);
            }
        } else {
            // Requires mText to be non-null, as elsewhere.
            bundle.putString("sms_body", mText.toString());

            if (mMessageUri != null) {
                bundle.putParcelable("msg_uri_to_delete", mMessageUri);
            }
        }
        
        bundle.putInt("priority", mPriority);

        // Properly save the multiple-single/messae group type
        bundle.putBoolean("is_group_message", mMessageGroupType);
    }
    
    /**
     * A null bundle leaves the message untouched. Everything restored counts as changed, so the
     * next saveDraft writes it.
     */
    public void readStateFromBundle(final Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // setSubject sets the subject bit first, but the saved mask then overwrites the whole
        // state, so the restored mask wins.
        setSubject(bundle.getString("subject"), false);
        mMmsState = bundle.getInt("mms_state", 0);
        // The mask is restored before this check, so the same branch is taken as when the bundle
        // was written.
        if (requiresMms()) {
            mMessageUri = bundle.getParcelable("msg_uri");
            final SmilModel smil = SmilModel.readStateFromBundle(mContext, bundle);
            if (smil != null) {
                setSmilModel(smil, false);
            }

        } else {
            mText = bundle.getString("sms_body");
            final Uri uriToBeDeleted = bundle.getParcelable("msg_uri_to_delete");
            if (uriToBeDeleted != null) {
                // An MMS draft left from before the message became SMS is deleted in the
                // background.
                asyncDelete(uriToBeDeleted, null, null);
            }
        }

        // Restored directly, without adjustPriority, because the mask it was saved with is
        // restored as well.
        mPriority = bundle.getInt("priority");

        // Load the group type of the message, which allow to properly
        // restore the UI
        mMessageGroupType = bundle.getBoolean("is_group_message");

        mHasChanged = true;
    }

    public void setWorkingRecipients(List<String> recipientList, boolean hasEmailOrAlias) {
        setWorkingRecipients(recipientList, hasEmailOrAlias, true);
    }

    private void setWorkingRecipients(List<String> recipientList, boolean hasEmailOrAlias,
            boolean notify) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "setWorkingRecipients");
        }
        mWorkingRecipients = recipientList;

        // More than one address counts as multiple recipients, and a null list counts as none.
        setRecipientsAttributes(recipientList != null && recipientList.size() > 1
                ? true
                        : false, hasEmailOrAlias, notify);
    }

    public boolean hasMultipleRecipients() {
        final boolean result = getRecipientCount() > 1;
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "hasMultipleRecipients, result=" + result);
        }
        return result;
    }

    /**
     * A working list takes priority even when empty. The conversation is used only when no working
     * list exists, and a null conversation gives 0.
     */
    public int getRecipientCount() {
        int count = 0;

        if (mWorkingRecipients != null) {
            count = mWorkingRecipients.size();
        } else if ((mConversation != null) && (mConversation.getRecipients().size() != 0)) {
            count = mConversation.getRecipients().size();
        }

        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "getNumRecipients OUT, num=" + count);
        }
        return count;
    }

    /**
     * Recipient bits are recomputed without notifying the listener. setRecipientsAttributes also
     * marks the message changed.
     */
    public void setConversation(Conversation conv) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "setConversation %s -> %s",
                    mConversation, conv);
        }
        mConversation = conv;
        setRecipientsAttributes(conv.getRecipients().size() > 1 ? true
                : false, conv.getRecipients().containsEmailOrAlias(), false);
    }

    /**
     * Set whether the current message is a message group
     * 
     * @param isMessageGroupType
     */
    public void setMessageGroupType(boolean isMessageGroupType) {
        // An unchanged value does nothing. A change re-derives the recipient bits and notifies the
        // listener.
        if (mMessageGroupType != isMessageGroupType) {
            mMessageGroupType = isMessageGroupType;
            resetRecipientsAttributes();
        }
    }

    /**
     * Reset the recipients attributes according to the current message attributes.
     */
    private void resetRecipientsAttributes() {
        // Needs either a working list or a conversation; the conversation is read only when no
        // working list exists.
        if (mWorkingRecipients != null) {
            setRecipientsAttributes(mWorkingRecipients.size() > 1 ? true : false,
                    containsEmailOrAlias(mWorkingRecipients), true);
        } else {
            setRecipientsAttributes(
                    mConversation.getRecipients().size() > 1 ? true : false, mConversation
                            .getRecipients().containsEmailOrAlias(), true);
        }
    }

    /**
     * True when any of the addresses is an e-mail or alias address.
     */
    private static boolean containsEmailOrAlias(List<String> addresses) {
        // An empty list returns false.
        for (final String address : addresses) {
            if (ContactUtils.isEmailAddress(address)
                    || ContactUtils.isAliasAddress(address)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMessageGroupType() {
        return mMessageGroupType;
    }

    private void setRecipientsAttributes(boolean hasMultipleRecipients, boolean needsMms,
            boolean notify) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "setRecipientsAttributes, " +
                    "hasMultipleRecipients=" + hasMultipleRecipients +
                    ", hasEmail=" + needsMms + ", notify=" + notify);
        }

        // Example: two phone numbers in group mode always set RECIPIENTS_REQUIRE_MMS. In
        // multiple-single mode they do not, so each recipient can be sent an SMS.
        if (hasMultipleRecipients && isMessageGroupType()) {
            // A group message requires MMS
            updateState(RECIPIENTS_REQUIRE_MMS, true, notify);
        } else if (!MessageSettings.isSmsEmailEnabled()) {
            // Without the SMS-to-email feature, an email or alias address alone forces MMS.
            updateState(RECIPIENTS_REQUIRE_MMS, needsMms, notify);
        } else {
            // MULTI-RECIPIENTS_REQUIRES_MMS must be false, even there are
            // multiple recipients as the email address should be
            // treated as the sole sms/email address
            updateState(RECIPIENTS_REQUIRE_MMS, false, notify);

            // Update the requires MMS protocol state
            updateCombinedSmsEmailState(RECIPIENTS_REQUIRE_MMS, needsMms, notify);
        }
        mHasChanged = true;
    }

    /**
     * Example: with a threshold of 3, four segments set SEGMENT_LENGTH_REQUIRES_MMS. With the
     * conversion option on, any count above one also sets bit 0x04 of the combined mask, which
     * forces MMS only together with an email recipient.
     */
    public void setSegmentCount(int segmentCount) {

        // Update the requires MMS protocol state
        if (MessageSettings.getSmsEmailConvertToMmsOnMultipleSegmentsEnabled()) {
            updateCombinedSmsEmailState(0x04,
                    segmentCount > 1, true);
        }
        updateState(SEGMENT_LENGTH_REQUIRES_MMS,
                (segmentCount > MessageSettings.getSmsMmsThreshold()), true);
        mHasChanged = true;
    }

    /**
     * The limit depends on mHasNon7BitEncoding, so setHasNon7BitEncoding should run before this
     * when both change. With the limit feature off, the bit is always cleared.
     */
    public void setCharacterCount(int characterCount) {
        updateState(CHARACTER_COUNTER_REQUIRES_MMS, MessageSettings
                .getSMSCharacterLimitAvailable()
                && characterCount > MessageSettings
                .getSMSCharacterLimit(mHasNon7BitEncoding), true);

        mHasChanged = true;
    }

    public void setHasNon7BitEncoding(boolean value, boolean notify) {
        // Ignored entirely while 7-bit encoding is forced, which leaves both the flag and the
        // combined mask as they were.
        if (!MessageSettings.getSmsForce7BitEncoding()) {
            mHasNon7BitEncoding = value;
            if (MessageSettings.getSmsEmailConvertToMmsOnNon7BitEncodingEnabled()) {
                updateCombinedSmsEmailState(0x02, value, notify);
                mHasChanged = true;
            }
        }
    }

    /**
     * Any reason bit counts, FORCE_MMS included.
     */
    public boolean requiresMms() {
        return (mMmsState > 0);
    }

    public boolean requiresMMSForLength() {
        return ((mMmsState & SEGMENT_LENGTH_REQUIRES_MMS) > 0)
                || ((mMmsState & CHARACTER_COUNTER_REQUIRES_MMS) > 0);
    }

    /**
     * True when no bit other than the combined SMS/email one is set, which includes a state of
     * zero.
     */
    public boolean requiresMMSOnlyForSMSEmail() {
        return (mMmsState & ~(COMBINED_SMS_EMAIL_STATES_REQUIRE_MMS)) == 0;
    }

    private static String stateString(int state) {
        String result;
        if (state == 0) {
            result = "<none>";
        } else {
            StringBuilder sb = new StringBuilder();
            if ((state & RECIPIENTS_REQUIRE_MMS) > 0) {
                sb.append("RECIPIENTS_REQUIRE_MMS | ");
            }
            if ((state & SUBJECT_REQUIRES_MMS) > 0) {
                sb.append("SUBJECT_REQUIRES_MMS | ");
            }
            if ((state & ATTACHMENT_REQUIRES_MMS) > 0) {
                sb.append("ATTACHMENT_REQUIRES_MMS | ");
            }
            if ((state & SEGMENT_LENGTH_REQUIRES_MMS) > 0) {
                sb.append("SEGMENT_LENGTH_REQUIRES_MMS | ");
            }
            if ((state & FORCE_MMS) > 0) {
                sb.append("FORCE_MMS | ");
            }
            if ((state & COMBINED_SMS_EMAIL_STATES_REQUIRE_MMS) > 0) {
                sb.append("COMBINED_SMS_EMAIL_STATES_REQUIRE_MMS | ");
            }
            if ((state & CHARACTER_COUNTER_REQUIRES_MMS) > 0) {
                sb.append("CHARACTER_COUNTER_REQUIRES_MMS | ");
            }
            sb.delete(sb.length() - 3, sb.length());
            result = sb.toString();
        }
        return result;
    }

    private void updateState(int state, boolean on, boolean notify) {
        if (LOCAL_LOG) {
            Logger.verbose("WorkingMessage", true, true, "updateState");
        }

        final int oldState = mMmsState;
        // Setting a bit that is already set, or clearing one that is already clear, leaves the
        // mask unchanged and triggers no callback.
        if (on) {
            mMmsState |= state;
        } else {
            mMmsState &= ~state;
        }

        // - for appended but failed image attachment during message sending
        if ((mMmsState == FORCE_MMS) && ((oldState & ~FORCE_MMS) > 0)) {
            // When FORCE_MMS is all that is left after real reasons were cleared, the message
            // drops back to SMS. Example: 0x14 (attachment plus forced) with the attachment bit
            // cleared leaves 0x10, which becomes 0.
            mMmsState = 0;
        }

        // FORCE_MMS alone does not count as a protocol change. Going from 0 to forced-only, or
        // from forced-only to 0, sends no callback, but adding a real reason to a forced-only
        // state does.
        final boolean protocolChanged =
                ((oldState == 0) && ((mMmsState & ~FORCE_MMS) > 0)) ||
                        (((oldState & ~FORCE_MMS) > 0) && (mMmsState == 0)) ||
                        ((oldState == FORCE_MMS) && ((mMmsState & ~FORCE_MMS) > 0));

        // Unlike protocolChanged, this counts FORCE_MMS. Forcing MMS still remaps the priority
        // into the MMS range.
        final boolean protocolModeChanged = ((oldState == 0) && (mMmsState != 0)) ||
                ((oldState != 0) && (mMmsState == 0));
        if (protocolModeChanged) {
            adjustPriority();
        }

        // onProtocolChanged gets the bit that triggered the change, not the whole mask.
        if (notify && protocolChanged) {
            // If the protocol has changed, we need to notify the compose
            // activity so it can show or hide the subject as appropriate.
            mStatusListener.onProtocolChanged(mMmsState != 0, state);
        }

        if ((oldState != mMmsState) && LOCAL_LOG) {
            Logger.verbose("WorkingMessage", "updateState: %s%s = %s",
                    (on ? "+" : "-"),
                    stateString(state),
                    stateString(mMmsState));
        }
    }

    /**
     * Bit 0x01 must be present along with at least one other bit. Example: an email recipient
     * (0x01) plus non-7-bit text (0x02) gives 0x03, which is above 1 with bit 0 set, so
     * COMBINED_SMS_EMAIL_STATES_REQUIRE_MMS is set. 0x01 alone, or 0x06 alone, clears it.
     */
    private void updateCombinedSmsEmailState(int state, boolean on, boolean notify) {
        if (on) {
            mSmsEmailCombinedState |= state;
        } else {
            mSmsEmailCombinedState &= ~state;
        }
        // Recomputed on every call, so clearing either reason can drop the combined bit again.
        if (mSmsEmailCombinedState > 1 && (mSmsEmailCombinedState & 0x01) == 1) {
            updateState(COMBINED_SMS_EMAIL_STATES_REQUIRE_MMS, true, notify);
        } else {
            updateState(COMBINED_SMS_EMAIL_STATES_REQUIRE_MMS, false, notify);
        }
    }

    public void send() {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "send");
        }

        // Runs on the caller's thread, so recipients are resolved and slide text synced before the
        // protocol is chosen below.
        prepareForSave(true);

        final Conversation conv = mConversation;
        final SmilModel smil = mSmilModel;
        if (smil != null) {
            smil.unregisterAllModelChangedObservers();
        }

        Runnable sendWorker;

        // The request, URI, priority and slideshow are captured in finals, so edits after this
        // call do not reach the worker. The slideshow is prepared for sending before the worker is
        // queued.
        if (requiresMms()) {
            final Uri messageUri = mMessageUri;
            final PduPersister persister = PduPersister.getPduPersister(mContext);
            final SendReq sendReq = makeSendReq(conv, mSubject, mPriority);
            final int priority = mPriority;

            smil.prepareToSend();

            sendWorker = new Runnable() {
                public void run() {
                    sendMmsWorker(conv, messageUri, persister, smil, sendReq, priority);
                }
            };
        } else {
            // The body is copied now. sendSmsWorker still reads mPriority when it runs.
            final String msgText = mText.toString();
            sendWorker = new Runnable() {
                public void run() {
                    sendSmsWorker(conv, msgText);
                }
            };
        }

        mStatusListener.onPreMessageSent();
        // From here the message counts as discarded, so saveDraft and saveAsMms no longer write
        // over what is being sent.
        mInternallyDiscarded = true;
        // Stored in the static field so asyncDeleteEmptyMessage in any instance can wait on this
        // send.
        mSendingTask = TaskManager.getInstance().runBackgroundTask(sendWorker, "send_msg");
    }

    public int getCurrentNonTextSmilSize() {
        int size = 0;
        if (mSmilModel != null) {
            size = mSmilModel.getNonTextMediaSize();
        }
        return size;
    }

    private void sendSmsWorker(Conversation conv, String msgText) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "sendSmsWorker mConversation=%s, conv=%s",
                    mConversation, conv);
        }

        // ensureThreadId gives a new conversation its thread before the sender uses the id.
        final long threadId = conv.ensureThreadId();
        final String[] dests = conv.getRecipients().getAddressesAsArray();

        final MessageSender sender = new SmsMessageSender(mContext, dests, msgText,
                mPriority, MessageSettings.getMmsSmsReportState());

        boolean sent = false;
        try {
            sender.sendMessage(threadId);
            sent = true;
        } catch (final Exception e) {
            Logger.error("WorkingMessage", "Failed to send SMS message, threadId=" + threadId, e);
        }

        // Cleared before clearDrafts, because asyncDeleteEmptyMessage would otherwise block on the
        // very task that queued it.
        mSendingTask = null;

        clearPreviousThread();
        // On success the drafts are removed. On any exception the text is stored back as the
        // thread's SMS draft, so it is not lost.
        if (sent) {
            clearDrafts();
        } else {
            // Keep the unsent text as a draft of the thread.
            asyncUpdateDraftSmsMessage(conv, msgText);
        }

        // Runs whether or not the send succeeded, so the recipient cache and the listener are
        // always updated.
        RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
        mStatusListener.onMessageSent();
    }

    private void sendMmsWorker(Conversation conv, Uri mmsUri, PduPersister persister,
            SmilModel smil, SendReq sendReq, int priority) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "sendMmsWorker: update draft MMS, uri="
                    + mmsUri);
        }

        // The draft flag is cleared before the draft row is written, because the row is about to
        // become the outgoing message.
        conv.setDraftState(false);

        // If the draft message doesn't get saved before sending.
        final Uri newMessageUri = createOrUpdateDraftMms(conv, mmsUri, smil, sendReq);
        // A null URI only logs a warning. The sender, the recycler and the listener below run only
        // when a URI exists.
        if (newMessageUri == null) {
            Logger.warn("WorkingMessage", "sendMmsWorker: null URI, abort sending");
        } else {
            final MessageSender sender = new MmsMessageSender(mContext, priority, newMessageUri);
            try {
                // A false result means the content went out by SMS, so the stored MMS copy is
                // deleted.
                if (!sender.sendMessage(conv.getThreadId())) {
                    // The message was sent through SMS protocol, we should
                    // delete the copy which was previously saved in
                    // outbox
                    SqliteManager.delete(mContext, mContentResolver,
                            newMessageUri, null, null);
                }

                // Make sure this thread isn't over the limits in message count
                Recycler.getInstance().deleteOldMessagesByThread(mContext, conv.getThreadId());
            } catch (final Exception e) {
                Logger.error("WorkingMessage", "Failed to send message, uri="
                        + newMessageUri + ", exception=" + e);
            }

            mSendingTask = null;

            // Runs after a failed send as well, because the exception is caught above.
            RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
            mStatusListener.onMessageSent();
        }
    }

    /**
     * Plain holder. uri is filled only by readDraftMmsMessage, while pduBody and hasBccRecipients
     * are filled only by getPduInfoFromUri.
     */
    private static class MmsInfo {
        public Uri uri;
        public String subject;
        public PduBody pduBody;
        public int priority;
        public boolean hasBccRecipients;
    }

    /**
     * The body defaults to an empty string, but readDraftSmsMessage overwrites it with whatever
     * the cursor returns.
     */
    private static class SmsInfo {
        public String body = "";
        public int priority;
    }

    private static MmsInfo readDraftMmsMessage(Context context, long threadId) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "readDraftMmsMessage tid=%d", threadId);
        }

        MmsInfo mmsInfo = null;
        final ContentResolver cr = context.getContentResolver();
        // The thread id is a long and is concatenated straight into the selection.
        final String selection = "thread_id = " + threadId;
        final Cursor cursor = SqliteManager.query(context, cr, Telephony.Mms.Draft.CONTENT_URI,
                MMS_DRAFT_PROJECTION, selection, null, null);

        if (cursor != null) {
            try {
                // Only the first draft row of the thread is read; any others are ignored. No
                // cursor or no row returns null.
                if (cursor.moveToFirst()) {
                    mmsInfo = new MmsInfo();
                    mmsInfo.uri = ContentUris.withAppendedId(Telephony.Mms.Draft.CONTENT_URI,
                            cursor.getLong(0));
                    mmsInfo.subject = MessageUtils.extractEncStrFromCursor(cursor,
                            1, 2);
                    mmsInfo.priority = cursor.getInt(3);
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
        return mmsInfo;
    }

    private SendReq makeSendReq(Conversation conv, CharSequence subject, int priority) {
        // The recipients come from the conversation, so syncWorkingRecipients must have run first
        // for the addresses to be current.
        final String[] dests = conv.getRecipients().getAddressesAsArray();

        final SendReq req = new SendReq();
        final EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(dests);
        if (encodedNumbers != null) {
            // All addresses go into exactly one header. Bcc is used for a multiple-single message
            // with several recipients when the group-type feature is on, otherwise Cc if
            // configured, otherwise To.
            if (MessageSettings.getGroupMessageTypeEnabled() && hasMultipleRecipients()
                    && !isMessageGroupType()) {
                req.setBcc(encodedNumbers);
            } else if (MessageSettings.getMmsUseCCForRecipients()) {
                req.setCc(encodedNumbers);
            } else {
                req.setTo(encodedNumbers);
            }
        }
        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject.toString()));
        }

        // An invalid priority is logged and left out, and the request is still built.
        if (MessageSettings.getSmsMmsPriorityEnable()) {
            try {
                req.setPriority(priority);
            } catch (InvalidHeaderValueException e) {
                Logger.warn("WorkingMessage",
                        "Exception when adding MMS Priority: " + e);
            }
        }

        // The MMS date header is in seconds, so the millisecond clock is divided by 1000.
        req.setDate(System.currentTimeMillis() / 1000);
        return req;
    }

    private void asyncUpdateDraftMmsMessage(final Conversation conv) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "asyncUpdateDraftMmsMessage, conv=%s, uri=%s",
                    conv, mMessageUri);
        }

        // The request, URI and model are captured now. mMessageUri is written only when the
        // background task finishes.
        final SendReq sendReq = makeSendReq(conv, mSubject, mPriority);
        final Uri msgUri = mMessageUri;
        final SmilModel smilModel = mSmilModel;

        Runnable runnable =  new Runnable() {
            
            public void run() {
                // When the captured URI was null, this stores the new draft's URI, so later saves
                // update it instead of creating another.
                mMessageUri = createOrUpdateDraftMms(conv, msgUri, smilModel, sendReq);
                conv.setDraftState(true);
                RecipientIdCache.updateNumbers(conv.getThreadId(), conv
                        .getRecipients());
            }
        };
        
        TaskManager.getInstance().runBackgroundTask(runnable,
                1, "update_draft_mms");
    }

    private Uri createOrUpdateDraftMms(Conversation conv, Uri mmsUri,
            SmilModel smil, SendReq sendReq) {
        // Create Uri if not exist.
        if (mmsUri == null) {
            // A failed create leaves mmsUri null. A thread id is taken only when it is positive.
            final ConversationManager.MessageData msgData = ConversationManager
                    .createDraftMmsMessage(sendReq, smil);
            if (msgData != null) {
                mmsUri = msgData.uri;
                if (msgData.threadId > 0) {
                    conv.setThreadId(msgData.threadId);
                }
            }
        } else {
            // make sure that the conversation instance has
            // a correct thread id.
            conv.ensureThreadId();
            // The thread id is ensured before the update, so the SMS-draft deletion below targets
            // a real thread.
            ConversationManager.updateDraftMmsMessage(sendReq, smil, mmsUri);
        }

        // Delete old sms draft for the current thread
        ConversationManager.deleteDraftSmsMessage(conv.getThreadId());
        // Both branches remove the thread's SMS draft and the previous thread's draft, so the MMS
        // draft replaces any SMS one.
        clearPreviousThread();

        return mmsUri;
    }

    private void clearPreviousThread() {
        // Acts only once per recipient change, because the reset to 0 turns later calls into
        // no-ops.
        if (mPreviousThreadId > 0) {
            ConversationManager.deleteDraftSmsMessage(mPreviousThreadId);
            Conversation.deleteEmpty(mContext, mPreviousThreadId);
            Conversation.setDraftState(mPreviousThreadId, false);
            mPreviousThreadId = 0;
        }
    }

    private static SmsInfo readDraftSmsMessage(Context context, long threadId,
            Conversation con) {
        SmsInfo smsInfo = null;
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "readDraftSmsMessage tid=%d", threadId);
        }

        final ContentResolver cr = context.getContentResolver();
        // Non-positive thread ids skip the query and return null.
        if (threadId > 0) {
            // type 3 is a draft SMS
            final Cursor cursor = SqliteManager
                    .query(context,
                            cr,
                            ContentUris
                                    .withAppendedId(Telephony.Sms.Conversations.CONTENT_URI,
                                            threadId),
                            SMS_DRAFT_PROJECTION, "type=3", null, null);

            if (cursor != null) {
                try {
                    // Only the first draft row is read; its body may be null if the column is
                    // empty.
                    if (cursor.moveToFirst()) {
                        smsInfo = new SmsInfo();
                        smsInfo.body = cursor.getString(0);
                        smsInfo.priority = cursor.getInt(1);
                    }
                } finally {
                    SqliteManager.closeCursor(cursor);
                }
            }
        }
        return smsInfo;
    }

    private void asyncUpdateDraftSmsMessage(final Conversation conv,
            final String contents) {
        // The model is dropped at once on the caller's thread, so the message is plain text from
        // here. The old model is passed on so its observers are released after the MMS draft rows
        // are deleted.
        final SmilModel smilModel = mSmilModel;
        mSmilModel = null;
        
        final Runnable runnable = new Runnable() {
            
            public void run() {
                final long threadId = conv.ensureThreadId();

                conv.setDraftState(true);

                // With no thread id available, nothing is written, though the draft flag was
                // already set above.
                if (threadId > 0) {
                    final ContentValues values = new ContentValues(4);

                    values.put("thread_id", threadId);
                    values.put("body", contents);
                    values.put("type", 3);
                    // mPriority is read when the task runs, not when it was queued.
                    values.put("priority", mPriority);

                    SqliteManager.insert(mContext, mContentResolver, Telephony.Sms.CONTENT_URI, values);
                    // Every MMS draft of the thread is removed after the SMS row is inserted, so
                    // only the SMS draft remains.
                    deleteDraftMmsMessage(threadId, smilModel);
                    RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
                    clearPreviousThread();
                }
            }
        };
        
        TaskManager.getInstance().runBackgroundTask(runnable,
                1, "update_draft_sms");
    }

    private void asyncDelete(final Uri uri, final String selection, final String[] selectionArgs) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "asyncDelete %s where %s",
                    uri, selection);
        }
        
        final Runnable runnable = new Runnable() {
            
            public void run() {
                SqliteManager.delete(mContext, mContentResolver, uri,
                        selection, selectionArgs);
            }
        };
        
        TaskManager.getInstance().runBackgroundTask(runnable, "async_delete");
    }

    /**
     * mMessageUri is cleared right away so later saves create a new draft instead of updating the
     * deleted one.
     */
    private void asyncDeleteDraftMmsMessage() {
        if (mMessageUri != null) {
            asyncDelete(mMessageUri, null, null);
            mMessageUri = null;
        }
    }

    private void asyncDeleteDraftSmsMessage(Conversation conv) {
        // A missing conversation or thread id makes this a no-op. Otherwise every type-3 row of
        // the thread is deleted.
        final long threadId = (conv == null) ? 0 : conv.getThreadId();

        if (threadId > 0) {
            asyncDelete(ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI,
                    threadId), "type=3", null);
        }
    }

    private void asyncDeleteEmptyMessage(Conversation conv) {
        if (LOCAL_LOG) {
            Logger.debug("WorkingMessage", "asyncDeleteEmptyMessage");
        }
        
        final long threadId = (conv == null) ? 0 : conv.getThreadId();

        if (threadId > 0) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    // Waits for any queued send to finish, so deleteEmpty checks the thread only
                    // after the send has run.
                    if (mSendingTask != null) {
                        mSendingTask.blockUntilFinish();
                    }
                    Conversation.deleteEmpty(mContext, threadId);
                }
            };
            TaskManager.getInstance().runBackgroundTask(
                    runnable, "async_delete_empty_message");
        }
    }

    private void deleteDraftMmsMessage(long threadId, SmilModel smilModel) {
        // Removes every MMS draft of the thread, not only mMessageUri, and then clears the URI.
        ConversationManager.deleteDraftMmsMessage(threadId);
        mMessageUri = null;
        if (smilModel != null) {
            smilModel.unregisterAllModelChangedObservers();
        }
    }

    private void resetCurrentSmilModel() {
        if (mSmilModel != null) {
            mSmilModel.unregisterAllModelChangedObservers();
        }
        mSmilModel = null;
    }

    public void setSmilModel(final SmilModel model, final boolean notify) {
        // The old model's observers are released before it is replaced.
        if (mSmilModel != null) {
            mSmilModel.unregisterAllModelChangedObservers();
        }
        if (model != null) {
            // The new model is registered as its own observer before text and attachment state are
            // rebuilt from it. The message is then marked changed.
            model.registerModelChangedObserver(model);
        }
        mSmilModel = model;
        syncTextFromSlideshow();
        correctAttachmentState(notify);
        mHasChanged = true;
    }

    public void copyWorkingRecipients(WorkingMessage oldMessage) {
        // Does nothing when the old message has no unresolved list. The same list object is
        // shared, not copied, and the listener is not notified.
        if (oldMessage.mWorkingRecipients != null) {
            // Whether any recipient is an email or alias address is taken
            // from the working recipients themselves
            setWorkingRecipients(oldMessage.mWorkingRecipients,
                    containsEmailOrAlias(oldMessage.mWorkingRecipients), false);
        }
    }

    public long getMmsMessageId() {
        long value = 0;
        // Returns 0 for an SMS message or an unsaved draft. Otherwise it returns the id that ends
        // the draft URI.
        if (requiresMms() && (mMessageUri != null)) {
            value = ContentUris.parseId(mMessageUri);
        }
        return value;
    }

    /**
     * Interface that defines message status listener methods.
     */
    public interface MessageStatusListener {
        /**
         * Method called when message protocol is changed.
         * 
         * @param requiresMms If true, message type must be MMS.
         * @param stateChange What state changed that caused the protocol
         *                   change.
         */
        void onProtocolChanged(boolean requiresMms, int stateChange);

        /**
         * Method called after the drafts from a conversation were completely
         * loaded
         */
        void onDraftsLoaded();
        
        /**
         * Method called before a message is sent.
         */
        void onPreMessageSent();

        /**
         * Method called after a message is sent.
         */
        void onMessageSent();

        /**
         * Method called when an attachment status changes.
         */
        void onAttachmentChanged();
    }

}
