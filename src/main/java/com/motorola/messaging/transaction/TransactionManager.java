/*
 * Gives the transaction layer one shared entry point. `init` stores the context, content resolver
 * and telephony manager in static fields, so it must run before `wakeUpService`,
 * `wakeUpServiceWithIntentData` or `getDownloadManager`, which read `mContext`. `getInstance`
 * hands out a single object, and the unit-test `UTManager` may supply that object instead. Its
 * getters lazily build shared managers kept in static fields, and its factory methods build new or
 * copied transactions. It also unpacks SMS receive/send results from intents, runs shell commands
 * and starts `TransactionService` with explicit intents.
 */
package com.motorola.messaging.transaction;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class TransactionManager
{
    protected static final boolean DEBUG = true;
    /**
     * True only when both `DEBUG` and `Logger.MSG_DEVELOPMENT` are true, and it gates all verbose
     * logging here, including reading a command's output in `doRuntime`.
     */
    protected static final boolean LOCAL_LOG = TransactionManager.DEBUG && Logger.MSG_DEVELOPMENT;

    private static final String TAG = "TransactionManager";

    /**
     * Set only by `init`, from `UTManager.init`, when `MSG_UNIT_TEST_ENABLED` is on, and read by
     * `getInstance` on every call.
     */
    private static boolean mTestsEnabled = false;
    /**
     * These manager fields are static, so every `TransactionManager` object shares them; each is
     * built on the first call of its getter and then reused.
     */
    private static NetworkManager mNetworkManager = null;
    private static DownloadManager mDownloadManager = null;
    private static MOSmsManager mMOSmsManager = null;
    private static ConversationManager mConversationManager = null;
    private static TransactionManager sInstance = null;
    private Handler mServiceHandler = null;

    protected static Context mContext = null;
    protected static ContentResolver mResolver = null;
    protected static TelephonyManager mTelephonyManager = null;

    /**
     * Plain holder filled by `getSMSResultFromIntent`; each field takes a default when its extra
     * is missing from the intent.
     */
    public static class SmsResultData
    {
        public int destsSetId;
        public int noOfSegments;
        public int resultCode;
        public int errorCode;
        public int noOfDestinations;
    }

    public static void init(Context context)
    {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "init");
        }
        mContext = context;
        mResolver = context.getContentResolver();
        mTelephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (MessageSettings.MSG_UNIT_TEST_ENABLED) {
            mTestsEnabled = UTManager.init(mContext, mResolver, mTelephonyManager);
        }
    }

    /**
     * With tests enabled, `sInstance` is replaced by `UTManager.getInstance()` on every call; if
     * that yields null, a plain `TransactionManager` is created and kept instead.
     */
    public static TransactionManager getInstance()
    {
        if (mTestsEnabled) {
            sInstance = UTManager.getInstance();
        }

        if (sInstance == null) {
            sInstance = new TransactionManager();
        }
        return sInstance;
    }

    /**
     * An interrupt ends the wait early and is swallowed, so callers cannot tell a full sleep from
     * a cut-short one.
     */
    public static void sleep(String str, long time)
    {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Sleep " + str + ", time=" + time);
        }
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException ex) {
        }
    }

    /**
     * Builds an explicit intent with the given action, aimed at `TransactionService`, and starts
     * it through `MessageUtils`.
     */
    public static void wakeUpService(String action)
    {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "wakeup TransactionService - START");
        }
        Intent intent = new Intent(action);
        intent.setClass(mContext, TransactionService.class);
        MessageUtils.startService(mContext, intent);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "wakeup TransactionService - END");
        }
    }

    /**
     * Changes the caller's intent in place by setting its target class, so its extras and action
     * reach the service unchanged.
     */
    public static void wakeUpServiceWithIntentData(Intent intent)
    {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "wakeup TransactionService - START");
        }
        intent.setClass(mContext, TransactionService.class);
        MessageUtils.startService(mContext, intent);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "wakeup TransactionService - END");
        }
    }

    /**
     * An empty command array does nothing. Otherwise the process is started but never waited on,
     * and its stdout is read and logged line by line only when `LOCAL_LOG` is true. An
     * `IOException` from starting or reading is logged as a warning, and the `finally` block
     * closes the readers and the process streams.
     */
    public static void doRuntime(String[] cmd)
    {
        InputStream in = null;
        InputStreamReader reader = null;
        BufferedReader bReader = null;
        Process process = null;
        try {
            if (cmd.length > 0) {
                Runtime run = Runtime.getRuntime();
                process = run.exec(cmd);
                in = process.getInputStream();
                reader = new InputStreamReader(in);
                bReader = new BufferedReader(reader);
                if (LOCAL_LOG) {
                    String line;
                    Logger.verbose(TAG, "Output of running %s is: ", Arrays.toString(cmd));
                    while ((line = bReader.readLine()) != null) {
                        Logger.verbose(TAG, line);
                    }
                }
            }
        }
        catch (IOException ioEx) {
            Logger.warn(TAG, "doRuntime", ioEx);
        }
        finally {
            try {
                if (in != null)
                    in.close();
                if (reader != null)
                    reader.close();
                if (bReader != null)
                    bReader.close();
                if (process != null) {
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                }
            }
            catch (IOException ioEx1) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "Unable to close stream");
                }
            }
        }
    }

    public NetworkManager getNetworkManager()
    {
        if (mNetworkManager == null) {
            mNetworkManager = new NetworkManager();
        }
        return mNetworkManager;
    }

    public DownloadManager getDownloadManager()
    {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "getDownloadManager");
        }
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(mContext);
        }
        return mDownloadManager;
    }

    public MOSmsManager getMOSmsManager()
    {
        if (mMOSmsManager == null) {
            mMOSmsManager = new MOSmsManager();
        }
        return mMOSmsManager;
    }

    public ConversationManager getConversationManager()
    {
        if (mConversationManager == null) {
            mConversationManager = new ConversationManager();
        }
        return mConversationManager;
    }

    /**
     * Unlike the managers above, a new `HttpUtils` is built on every call, bound to the given
     * transaction.
     */
    public HttpUtils getHttpUtils(Context context, Transaction tx)
    {
        return new HttpUtils(context, tx);
    }

    public NotificationTransaction createNotificationTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String contentLocation)
    {
        return new NotificationTransaction(context, serviceId, connectionSettings,
                contentLocation);
    }

    public NotificationTransaction createNotificationTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, NotificationInd notification)
    {
        return new NotificationTransaction(context, serviceId, connectionSettings, notification);
    }

    public NotificationTransaction createNotificationTransaction(NotificationTransaction tx)
    {
        return new NotificationTransaction(tx);
    }

    public RetrieveTransaction createRetrieveTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String uri)
    {
        return new RetrieveTransaction(context, serviceId, connectionSettings, uri);
    }

    public RetrieveTransaction createRetrieveTransaction(RetrieveTransaction tx)
    {
        return new RetrieveTransaction(tx);
    }

    /**
     * Copies a transaction by checking its runtime type and calling the matching copy constructor.
     * Any other type, or null, gives null.
     */
    public Transaction createTransaction(Transaction tx)
    {
        if (tx instanceof SendTransaction) {
            return new SendTransaction((SendTransaction) tx);
        }
        else if (tx instanceof NotificationTransaction) {
            return createNotificationTransaction((NotificationTransaction) tx);
        }
        else if (tx instanceof RetrieveTransaction) {
            return createRetrieveTransaction((RetrieveTransaction) tx);
        }
        else if (tx instanceof ReadRecTransaction) {
            return new ReadRecTransaction((ReadRecTransaction) tx);
        }
        return null;
    }

    public SmsMessage[] getSMSFromIntent(Intent intent)
    {
        return Telephony.Sms.Intents.getMessagesFromIntent(intent);
    }

    /**
     * Missing extras fall back to result -1, errorCode 0, destinations_set_id -1, max_parts 1 and
     * max_destinations 1. For example, an intent carrying only result=0 gives a one-segment,
     * one-destination result with set id -1.
     */
    public SmsResultData getSMSResultFromIntent(Intent intent)
    {
        SmsResultData resultData = new SmsResultData();
        resultData.resultCode = intent.getIntExtra("result", -1);
        resultData.errorCode = intent.getIntExtra("errorCode", 0);
        resultData.destsSetId = intent.getIntExtra("destinations_set_id", -1);
        resultData.noOfSegments = intent.getIntExtra("max_parts", 1);
        resultData.noOfDestinations = intent.getIntExtra("max_destinations", 1);
        return resultData;
    }

    /**
     * Only stored here; nothing in this class reads it back.
     */
    public void setServiceHandler(Handler handler)
    {
        mServiceHandler = handler;
    }

    /**
     * Empty hook: the base class takes no action when a transaction is processed.
     */
    public void onTransactionProcess(Transaction transaction)
    {
    }
    
    /**
     * Pass-through hook that returns the send status unchanged.
     */
    public int onSentStatus(int status)
    {
        return status;
    }

    /**
     * Pass-through hook that returns the retrieve status unchanged.
     */
    public int onRetrieveStatus(int status)
    {
        return status;
    }
}
