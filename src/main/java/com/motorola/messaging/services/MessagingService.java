/*
 * Bound service that sends a text message to each of its recipients as SMS or MMS for remote
 * callers and reports each outcome through a callback. A binder sendMessage call takes an id from
 * a shared static counter, wraps message, callback and flags, and queues them to a handler on a
 * private HandlerThread, so sends run serially off the binder thread. Per recipient,
 * doSendToRecipient validates body and address, measures the text, decides whether MMS is needed,
 * and sends by SmsMessageSender or as a single-text-slide MMS draft. Failures return numeric
 * reason codes.
 */
package com.motorola.messaging.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.contracts.messaging.IMessagingService;
import com.motorola.contracts.messaging.IMessagingServiceCallback;
import com.motorola.contracts.messaging.Message;
import com.motorola.messaging.R;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.frameworkadapter.motorola.SmsMessageExtension;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ContentRestriction;
import com.motorola.messaging.model.ContentRestrictionException;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.ExceedMessageSizeException;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Recycler;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.MmsMessageSender;
import com.motorola.messaging.transaction.SmsMessageSender;
import com.motorola.messaging.util.MmsException;

public class MessagingService extends Service{
    private MessagingServiceHandler mHandler;
    private static int sRequestIdGen = 0;

    /**
     * Called by binder thread that handles message sending requests.
     * 
     * The request is queued to this service's handler thread.
     * 
     * @return Returns a request id.
     */
    private int enqueueSendRequest(Message message, IMessagingServiceCallback callback,
            int flags) {
        int requestId;
        // The counter is static and binder calls can arrive on several threads at once, so it is
        // guarded by the class lock; ids start at 0 and rise by one per request.
        synchronized (MessagingService.class) {
            requestId = sRequestIdGen++;
        }
        SendMessageRequest request = new SendMessageRequest();
        request.message = message;
        request.requestId = requestId;
        request.callback = callback;
        request.flags = flags;
        
        // The handler handles only one kind of message, so no what code is set; obj carries the
        // request.
        android.os.Message handlerMessage = android.os.Message.obtain();
        handlerMessage.obj = request;
        // Returns before anything is sent; the caller uses the id to match later callbacks to this
        // call.
        mHandler.sendMessage(handlerMessage);
        
        return requestId;
    }
    
    /**
     * Sends this request.
     * 
     * Called on this service's handler thread.
     * 
     * @throws RemoteException
     */
    private void doSend(SendMessageRequest request) throws RemoteException {
        if(Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessagingService", "Sending message " + request.requestId);
        }
        
        Message message = request.message;
        
        // No recipients produce one failure callback with an empty address and code 3; otherwise
        // each recipient is sent and reported on its own.
        if(message.getRecipientList().isEmpty()) {
            request.callback.onSendRequestFailed(request.requestId, "", 3);
        } else {
            for(String address : message.getRecipientList()) {
                doSendToRecipient(request, address);
            }
        }
    }
    
    /**
     * Sends this request to one recipient.
     * 
     * @throws RemoteException
     */
    private void doSendToRecipient(SendMessageRequest request, String address)
            throws RemoteException {
        Message message = request.message;
        IMessagingServiceCallback callback = request.callback;
        String body = "";
        
        // A null or empty body fails with code 4 for that recipient only.
        if(TextUtils.isEmpty(message.getMessageBody())){
            callback.onSendRequestFailed(request.requestId, address, 4);
            return;
        }

        boolean appendEmailAddress = MessageSettings.isSmsEmailEnabled();
        // add email address for sending the message if supported
        if(((ContactUtils.isEmailAddress(address) || 
                ContactUtils.isAliasAddress(address))) && appendEmailAddress) {
            body = address + " " + message.getMessageBody();
        } else if(!ContactUtils.isMessagableAddress(this, address)) {
            // Reached when the email branch does not apply; an address ContactUtils does not
            // accept as messagable fails with code 3.
            callback.onSendRequestFailed(request.requestId, address, 3);
            return;
        } else {
            body = message.getMessageBody();
        }
        
        // As used below, smsParams[0] is tested against 1 as a segment count, smsParams[1] is
        // compared with a character limit, and smsParams[3] equal to 1 is treated as 7-bit
        // encoding.
        int[] smsParams = getBodyParams(body);
        try {
            ContentRestriction contentRestrict = 
                ContentRestrictionManager.getContentRestriction(Model.CreationMode.COMPOSE);

            // An ExceedMessageSizeException from this check or from either send maps to code 2;
            // any other Throwable maps to code 1.
            contentRestrict.checkTextSize(body.length());
            Uri outUri;
            if (isMMSRequired(address, smsParams)) {
                // Check whether a subject should be added
                boolean subjectEnabled = isSubjectSendEnable(address, smsParams);
                outUri = sendMms(message.getMessageBody(), address, subjectEnabled);
            } else {
                // A delivery report is requested when bit 1 of the caller's flags is set, e.g.
                // flags 3 gives true and flags 2 gives false.
                boolean deliveryReport = isFlagEnable(request.flags, 1);
                outUri = sendSms(address, message.getMessageBody(), deliveryReport);
            }
            // outUri can be null when MMS draft creation produced no message.
            callback.onSendRequestProcessed(outUri, request.requestId, address);
        } catch (ExceedMessageSizeException e) {
            callback.onSendRequestFailed(request.requestId, address, 2);
        } catch (Throwable e) {
            callback.onSendRequestFailed(request.requestId, address, 1);
        }
        
    }
    
    /**
     * Convenience class for keeping track of send message requests.
     * 
     */
    private class SendMessageRequest {
        public Message message;
        public int requestId;
        public IMessagingServiceCallback callback;
        public int flags;
    }

    @Override
    public void onCreate() {
        // One background thread per service instance; the handler takes one message at a time, so
        // sends complete in arrival order.
        HandlerThread backgroundThread = new HandlerThread(MessagingService.class.getSimpleName());
        backgroundThread.start();

        mHandler = new MessagingServiceHandler(backgroundThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // quitSafely still processes messages already due, so sends queued before destruction
        // finish before the looper stops.
        mHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    private IMessagingService.Stub messagingServiceImpl = new IMessagingService.Stub() {
        
        @Override
        public int sendMessage(Message message, 
                IMessagingServiceCallback callback, int flags) throws RemoteException {
            return enqueueSendRequest(message, callback, flags);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return messagingServiceImpl; 
    }
    
    /*
     * Handler specific to this service
     */
    private class MessagingServiceHandler extends Handler {
        public MessagingServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(android.os.Message message) {
            try {
                // A RemoteException thrown by a failure callback escapes doSend, which ends that
                // request's remaining recipients; it is logged here and the handler moves on to
                // the next message.
                doSend((SendMessageRequest) message.obj);
            } catch (RemoteException e) {
                // Not much that we can do
                Logger.error("MessagingService", 
                        "Messaging Service callback comunication error", e);
            }
        }
    }

    private boolean isFlagEnable(int flags, int flag) {
        // Bit test, e.g. flags 5 with flag 1 gives 5 & 1 = 1, so true.
        return (flags & (flag)) != 0;
    }

    private Uri sendSms(String dest, String smsMsg, boolean deliveryEnable)
            throws MmsException {
        
        SmsMessageSender sender = new SmsMessageSender(this, new String[] { dest },
                smsMsg, 0, deliveryEnable);

        sender.sendMessage(-1L);
        
        // The Recycler prunes old messages in the thread that holds the message just sent.
        Recycler.getInstance().deleteOldMessagesByThread(this,
                        sender.getMessageUri());
        
        return sender.getMessageUri();
    }

    private Uri sendMms(String smsMsg, String dest, boolean subjEnable) throws MmsException {
        PduPersister persister = PduPersister.getPduPersister(this);
        Uri messageUri = createTemporaryMmsMessage(this, smsMsg,
                new String[] { dest }, persister, subjEnable);

        // A null URI means no draft was created, so nothing is sent and null goes back to the
        // caller.
        if (messageUri != null) {
            MmsMessageSender sender = new MmsMessageSender(this, messageUri);
            sender.sendMessage(0L);
            Recycler.getInstance().deleteOldMessagesByThread(this, messageUri);
        }
        return messageUri;
    }

    private int[] getBodyParams(String body) {
        return SmsMessageExtension.calculateLength(body, MessageSettings
                .getSmsForce7BitEncoding(), MessageSettings
                .getIfSupportNationalTable(), MessageSettings
                .getIfSupportLockingShiftTable(), MessageSettings
                .getCurrentLanguage());
    }

    private Uri createTemporaryMmsMessage(Context context, String msg, String[] dests,
            PduPersister persister, boolean addSubject) throws MmsException {

        SendReq sendReq = new SendReq();
        // When a subject is requested, it is a fixed localized default string, not anything taken
        // from the message.
        if (addSubject) {
            fillMessageHeaders(sendReq, dests, 
                    context.getString(R.string.email2sms_default_subject));
        } else {
            fillMessageHeaders(sendReq, dests, null);
        }

        SmilModel smilModel = SmilModel.createNew(Model.CreationMode.COMPOSE, true);

        // Add slide to SMIL
        SlideModel slideModel = new SlideModel();
        // A restriction failure while building the slide, or any exception while adding the text,
        // surfaces as a plain MmsException.
        try{
            smilModel.addSlide(slideModel);
        } catch (ContentRestrictionException e) {
            throw new MmsException(); 
        }
        // Add text to Slide
        TextModel textModel = new TextModel(context, "text_"
                + System.currentTimeMillis() + ".txt");
        try {
            slideModel.add(textModel);
        } catch (Exception ex) {
            Logger.error("MessagingService", "Exception while manipulating text", ex);
            throw new MmsException();
        }
        textModel.setText(msg);
           
        ConversationManager.MessageData ret = ConversationManager.createDraftMmsMessage(sendReq, smilModel);
        // Observers registered on the model are cleared once the draft has been persisted.
        smilModel.unregisterAllModelChangedObservers();
        return (ret == null)?null:ret.uri;
    }

    private boolean isMMSRequired(String dest, int[] smsParams) {
        boolean isMMS2MultipleSmsSegments;
        boolean isMMS2MoreThanOneSms;
        boolean isMMS2Non7BitEncoding;
        boolean isMessageTooLong;
        boolean isMMSRequired;
        
        // For any destination, text over the configured SMS character limit goes as MMS.
        isMMS2MoreThanOneSms = isSmsExceededLimit(smsParams);
        // Email and alias destinations have more triggers: multiple segments or non-7-bit text
        // when the matching convert setting is on (non-7-bit counts only when 7-bit is not
        // forced), or SMS email being disabled. E.g. smsParams[0] = 2 with
        // convert-on-multiple-segments enabled gives MMS.
        if (ContactUtils.isEmailAddress(dest) || ContactUtils.isAliasAddress(dest)) {
            // Check if message text is more than one SMS
            isMMS2MultipleSmsSegments = smsParams[0] != 1
                    && MessageSettings.getSmsEmailConvertToMmsOnMultipleSegmentsEnabled();
            // Check if message text is non 7 bit encoding
            isMMS2Non7BitEncoding = smsParams[3] != 1
                    && !MessageSettings.getSmsForce7BitEncoding()
                    && MessageSettings.getSmsEmailConvertToMmsOnNon7BitEncodingEnabled();
            // Check if SMS email is disabled
            isMessageTooLong = !MessageSettings.isSmsEmailEnabled();    
            isMMSRequired = isMMS2MultipleSmsSegments || isMMS2Non7BitEncoding || 
                    isMMS2MoreThanOneSms || isMessageTooLong;
        } else {
            isMMSRequired = isMMS2MoreThanOneSms;
        }

        return isMMSRequired;
    }

    private boolean isSubjectSendEnable(String dest, int[] smsParams) {
        // Only real email addresses get a subject, not aliases, and only when the text is within
        // the character limit.
        return ContactUtils.isEmailAddress(dest) && !isSmsExceededLimit(smsParams);
    }
    
    private boolean isSmsExceededLimit(int[] smsParams) {
        // When a limit is configured, it is looked up per encoding, with smsParams[3] != 1
        // selecting the non-7-bit limit; e.g. 200 counted characters against a limit of 160
        // exceeds it.
        return MessageSettings.getSMSCharacterLimitAvailable() &&
        smsParams[1] >
            MessageSettings.getSMSCharacterLimit(
                smsParams[3] != 1);
    }

    private static String[] fillMessageHeaders(SendReq request, String[] dests, String subject) {
        EncodedStringValue[] encodedNumbers = encodeStrings(dests);
        if (encodedNumbers != null) {
            // The MMS setting decides whether recipients go in Cc or To; with no destinations,
            // neither is set.
            if (MessageSettings.getMmsUseCCForRecipients()) {
                request.setCc(encodedNumbers);
            } else {
                request.setTo(encodedNumbers);
            }
        }

        if (!TextUtils.isEmpty(subject)) {
            request.setSubject(new EncodedStringValue(subject));
        }

        // The date is set in seconds, so milliseconds are divided by 1000, e.g. 5000 becomes 5.
        request.setDate(System.currentTimeMillis() / 1000);

        // The array is returned unchanged; the caller here ignores it.
        return dests;
    }

    private static EncodedStringValue[] encodeStrings(String[] array) {
        int count = array.length;
        // An empty array yields null rather than an empty result, and fillMessageHeaders checks
        // for that.
        if (count > 0) {
            EncodedStringValue[] encodedArray = new EncodedStringValue[count];
            for (int i = 0; i < count; i++) {
                encodedArray[i] = new EncodedStringValue(array[i]);
            }
            return encodedArray;
        }
        return null;
    }
}
