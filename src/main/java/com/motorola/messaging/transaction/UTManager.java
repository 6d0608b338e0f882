/*
 * Selects and builds a scripted test variant of the messaging transaction manager, driven by a
 * unit-test number read from message settings. init stores the context, resolver and telephony
 * manager in TransactionManager's statics and reads the number. When the number differs from the
 * previous one, init restarts the step counter and drops the cached instance. getInstance then
 * lazily builds the variant for the number's range and keeps returning it. Each nested variant
 * extends UTManager and overrides a few factory or hook methods to hand back fakes, so all other
 * inherited behavior runs unchanged. The static step counter persists across calls, letting the
 * outgoing SMS variant script a different outcome per attempt.
 */
package com.motorola.messaging.transaction;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.frameworkadapter.motorola.SmsManagerExtension;
import com.motorola.messaging.frameworkadapter.telephony.Phone;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MmsException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;

import org.apache.http.HttpException;

/**
 * Holds the harness state in statics; every test variant below subclasses this class rather than
 * TransactionManager directly, so all of them see the same LOCAL_LOG flag and the same static step
 * counter.
 */
public class UTManager extends TransactionManager {
    protected static final boolean DEBUG = true;
    /**
     * True only when DEBUG and Logger.MSG_DEVELOPMENT are both true; it gates every verbose trace
     * in this class and its variants.
     */
    protected static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * Cached variant returned by getInstance; init sets it back to null whenever the test number
     * changes, which forces a fresh variant on the next getInstance call.
     */
    private static TransactionManager mUTInstance;
    /**
     * Current test number from MessageSettings; 0 means no test is selected, and its range decides
     * which variant getInstance builds.
     */
    private static int mUTNumber;
    /**
     * Number seen by the previous init call, used to detect a switch to a different test; it
     * starts at 0, so a first init that reads 0 triggers no reset.
     */
    private static int mOldUTnumber;
    /**
     * One-based attempt counter that scripted outgoing SMS cases read and advance to change their
     * outcome from one send to the next; init resets it on a new test number and reset() resets it
     * unconditionally.
     */
    private static int mUTStep;

    /**
     * Counts init calls made while a test is selected; it appears only in the getInstance log line
     * and is cleared by reset().
     */
    private static int mTestExecution = 0;

    /**
     * Returns true when a test number is selected, i.e. the setting is non-zero, even if that
     * number later maps to no variant in getInstance. It must run before getInstance so the
     * TransactionManager statics and mUTNumber are current.
     */
    public static boolean init(Context context, ContentResolver resolver,
            TelephonyManager telephonyManager) {

        if (LOCAL_LOG) {
            Logger.verbose("UTManager", "init");
        }

        // These statics are inherited by every variant; UTDownloadManager, for example, reads
        // mContext in its constructor, so they have to be set before any variant is built.
        TransactionManager.mContext = context;
        TransactionManager.mResolver = resolver;
        TransactionManager.mTelephonyManager = telephonyManager;

        mUTNumber = MessageSettings.getUTMsgNumber();

        // A change of number starts a new test: for example, going from 72 to 73 resets the step
        // to 1 and discards the 72 variant. Re-running init with the same number keeps both the
        // cached instance and the step where they were.
        if (mUTNumber != mOldUTnumber) {
            Logger.info("UTManager", "MSG-UT - Running new unit test, UT=" + mUTNumber);
            mOldUTnumber = mUTNumber;
            mUTStep = 1;
            mUTInstance = null;
        }

        boolean newInstance = mUTNumber != 0;

        // Counts only executions with an active test number; a zero setting leaves the counter
        // untouched.
        if (newInstance) {
            mTestExecution++;
        }

        return newInstance;

    }

    /**
     * Restarts the scripted step sequence and the execution count but keeps mUTNumber and the
     * cached instance, so the next getInstance returns the same variant, which then starts again
     * from its first step.
     */
    public static void reset() {
        if (LOCAL_LOG) {
            Logger.verbose("UTManager", "reset");
        }
        mUTStep = 1;
        mTestExecution = 0;
    }

    /**
     * Builds the variant only when none is cached, so every caller between two test-number changes
     * gets the same object. It returns null when no test is selected or when the number matches no
     * case.
     */
    public static TransactionManager getInstance() {

        if (LOCAL_LOG) {
            Logger.verbose("UTManager", "getInstance, MSG-UT, UT number=" + mUTNumber + ", UT execution="
                    + mTestExecution + ", UT step=" + mUTStep);
        }

        // Create a new UT
        if (mUTInstance == null) {
            // Ranges map numbers to suites: 1–50 give the incoming SMS variant, 51–100 the
            // outgoing SMS variant, 101–200 the MMS suite and 201–300 the generic suite. Any
            // number outside them, such as 0 or 301, leaves the instance null, so it is rebuilt on
            // every call and stays null.
            if (mUTNumber >= 1 && mUTNumber <= 50) {
                mUTInstance = new SMSMTManager(mUTNumber);
            } else if (mUTNumber >= 51 && mUTNumber <= 100) {
                mUTInstance = new SMSMOManager(mUTNumber);
            } else if (mUTNumber >= 101 && mUTNumber <= 200) {
                mUTInstance = runMMSTestSuite(mUTNumber);
            } else if (mUTNumber >= 201 && mUTNumber <= 300) {
                mUTInstance = runGenericTestSuite(mUTNumber);
            }
        }

        if (LOCAL_LOG) {
            Logger.verbose("UTManager", "getInstance, OUT=" + mUTInstance);
        }

        return mUTInstance;
    }

    /**
     * Maps 101–117 one-to-one to an MMS variant; numbers 118–200 fall to default and return null,
     * so getInstance yields null for them.
     */
    private static TransactionManager runMMSTestSuite(int UTnumber) {
        TransactionManager testManager = null;
        // MMS List.
        switch (UTnumber) {
            case 101:
                testManager = new MMSCall1();
                break;
            case 102:
                testManager = new MMSCall2();
                break;
            case 103:
                // APN no respond on "start using"
                // API, and no respond on "get conectivity" API.
                testManager = new MMSApnTimeout();
                break;
            case 104:
                // APN error on "start using" API.
                testManager = new MMSApnError();
                break;
            case 105:
                // Network is available.
                testManager = new MMSNetworkIsAvailable();
                break;
            case 106:
                testManager = new MMSNetworkNoService();
                break;
            case 107:
                // Acknowledge fails after automatic download.
                testManager = new MMSAutomaticDownloadAckError();
                break;
            case 108:
                // Acknowledge fails after manual download.
                testManager = new MMSManualDownloadAckError();
                break;
            case 109:
                testManager = new MMSSendPermamentFailure();
                break;
            case 110:
                testManager = new MMSDownloadPermamentFailure();
                break;
            case 111:
                testManager = new MMSRetryTemporaryFailure();
                break;
            case 112:
                testManager = new MMSTemporaryAsyncAPNSwitchFailure();
                break;
            case 113:
                testManager = new MMSTemporarySyncAPNSwitchFailure();
                break;
            case 114:
                testManager = new MMSRetryTemporaryMultipleFailure();
                break;
            case 115:
                testManager = new MMSNoResponseTimeoutFailure();
                break;
            case 116:
                testManager = new MMSExpiredMessage();
                break;
            case 117:
                testManager = new MMSLongDownload();
                break;
            default:
                break;
        }
        return testManager;

    }

    /**
     * Maps 201–206 to generic variants; 207–300 return null. The UTpersist arguments are, in
     * order, the delete delay, the persist delay, then the flags for deleting the thread, the SMS
     * draft, the MMS draft, and creating a thread.
     */
    private static TransactionManager runGenericTestSuite(int UTnumber) {
        TransactionManager testManager = null;
        // Generic list.
        switch (UTnumber) {
            case 201:
                // Delete and persist are scheduled with equal delays (500 and 500), so both sides
                // start at about the same time.
                testManager = new UTpersist(500, 500, true, false, false, false);
                break;
            case 202:
                // The delete side's delay (500) is 50 shorter than the persist delay (550), so the
                // thread deletion begins before the message is persisted.
                testManager = new UTpersist(500, 550, true, false, false, false);
                break;
            case 203:
                // Reversed timing: persist (500) begins 50 before the thread deletion (550).
                testManager = new UTpersist(550, 500, true, false, false, false);
                break;
            case 204:
                // Same timing as 202, but the background side deletes the SMS draft of the thread
                // instead of the thread itself.
                testManager = new UTpersist(500, 550, false, true, false, false);
                break;
            case 205:
                // Deletes the thread and then creates a thread for a fixed recipient while the
                // persist is still waiting.
                testManager = new UTpersist(500, 550, true, false, false, true);
                break;
            case 206:
                testManager = new SmsPowerUpResend();
                break;
            default:
                break;
        }
        return testManager;
    }

    // ===============================================================================
    // MT Manager
    // ===============================================================================

    private static class SMSMTManager extends UTManager {
        /**
         * The test number argument is not stored; this variant behaves the same for every number
         * from 1 to 50.
         */
        public SMSMTManager(int UTnumber) {
        }

        /**
         * Returns whatever Telephony.Sms.Intents.getMessagesFromIntent parses from the intent,
         * without changing the array, so incoming SMS take the normal parsing path while the
         * instance still comes from this harness.
         */
        @Override
        public SmsMessage[] getSMSFromIntent(Intent intent) {
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);

            return msgs;
        }
    }

    // ===============================================================================
    // MO Manager
    // ===============================================================================
    private static class SMSMOManager extends UTManager {
        /**
         * Scripted outcome for the next sent-status report; both fields are rewritten by setResult
         * on each report and stay 0 for numbers with no case.
         */
        private int mResultCode;
        private int mErrorCode;
        /**
         * Instance copy of the test number, fixed at construction; inside this class it hides the
         * outer static field of the same name.
         */
        private int mUTNumber;

        public SMSMOManager(int UTnumber) {
            mUTNumber = UTnumber;
        }

        /**
         * Chooses the result and error codes for the current test number; it is called once for
         * every sent-status report, so stepped cases advance mUTStep once per report.
         */
        private void setResult() {
            switch (mUTNumber) {
                case 51:
                    mResultCode = 4;
                    mErrorCode = 0;
                    break;
                case 52:
                    mResultCode = 2;
                    mErrorCode = 0;
                    break;
                case 53:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_FDN_CHECK_FAILURE;
                    mErrorCode = 0;
                    break;
                case 54:
                    // Test send time-out.
                    sleep("SmsResponse", 5000);
                    mResultCode = -1;
                    mErrorCode = 0;
                    break;
                case 55:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                    mErrorCode = 10;
                    break;
                case 56:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                    mErrorCode = 6;
                    break;
                case 57:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                    mErrorCode = 0;
                    break;
                case 58:
                    mResultCode = -1;
                    mErrorCode = 0;
                    break;
                case 60:
                    mResultCode = 4;
                    mErrorCode = 0;
                    break;
                case 61:
                    mResultCode = 2;
                    mErrorCode = 0;
                    break;
                case 62:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_FDN_CHECK_FAILURE;
                    mErrorCode = 0;
                    break;
                case 63:
                    mResultCode = -1;
                    mErrorCode = 0;
                    break;
                case 64:
                    mResultCode = 1;
                    mErrorCode = 10;
                    break;
                case 65:
                    mResultCode = 1;
                    mErrorCode = 6;
                    break;
                case 66:
                    mResultCode = 1;
                    mErrorCode = 0;
                    break;
                case 67:
                    mResultCode = 1;
                    mErrorCode = 10;
                    break;
                case 68:
                    mResultCode = 1;
                    mErrorCode = 6;
                    break;
                case 69:
                    mResultCode = 1;
                    mErrorCode = 0;
                    break;
                case 70:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                    mErrorCode = 6;
                    break;
                case 71:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                    mErrorCode = 6;
                    break;
                // Fails only on the first report: with mUTStep at 1 it returns the temporary
                // failure and moves the step to 2, and every later report gets -1 and error 0.
                case 72:
                    if (mUTStep == 1) {
                        mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                        mErrorCode = 6;
                        mUTStep++;
                    } else {
                        mResultCode = -1;
                        mErrorCode = 0;
                    }
                    break;
                // Fails on the first two reports (steps 1 and 2, step ends at 3) and gives -1 from
                // the third report on.
                case 73:
                    if (mUTStep == 1 || mUTStep == 2) {
                        mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                        mErrorCode = 6;
                        mUTStep++;
                    } else {
                        mResultCode = -1;
                        mErrorCode = 0;
                    }
                    break;
                case 74:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                    mErrorCode = 6;
                    break;
                case 75:
                    mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                    mErrorCode = 6;
                    break;
                case 76:
                    if (mUTStep == 1) {
                        mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                        mErrorCode = 6;
                        mUTStep++;
                    } else {
                        mResultCode = -1;
                        mErrorCode = 0;
                    }
                    break;
                case 77:
                    if (mUTStep == 1 || mUTStep == 2) {
                        mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                        mErrorCode = 6;
                        mUTStep++;
                    } else {
                        mResultCode = -1;
                        mErrorCode = 0;
                    }
                    break;
                // Same pattern with a bound: steps 1 and 2 fail, so the third report and every one
                // after it get -1.
                case 78:
                    if (mUTStep < 3) {
                        mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                        mErrorCode = 6;
                        mUTStep++;
                    } else {
                        mResultCode = -1;
                        mErrorCode = 0;
                    }
                    break;
                // Steps 1 to 4 fail, so four reports carry the temporary failure and the fifth
                // gets -1; mUTStep stops at 5 because the else branch leaves it unchanged.
                case 79:
                    if (mUTStep < 5) {
                        mResultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
                        mErrorCode = 6;
                        mUTStep++;
                    } else {
                        mResultCode = -1;
                        mErrorCode = 0;
                    }
                    break;
                // Numbers in the 51–100 range without a case, such as 59 or 80, leave both codes
                // at their initial 0.
                default:
                    break;
            }
        }

        /**
         * Ignores the real result carried by the intent for the two codes and fills them from the
         * script. Segment, destination and set counts still come from intent extras, defaulting to
         * 1, 1 and -1 when absent, so the caller's multipart bookkeeping sees the values it sent.
         */
        @Override
        public SmsResultData getSMSResultFromIntent(Intent intent) {
            setResult();
            SmsResultData result = new SmsResultData();
            result.resultCode = mResultCode;
            result.errorCode = mErrorCode;
            result.destsSetId = intent.getIntExtra("destinations_set_id", -1);
            result.noOfSegments = intent.getIntExtra("max_parts", 1);
            result.noOfDestinations = intent.getIntExtra("max_destinations", 1);

            Logger.info("UTManager", "getSMSResultFromIntent, resultCode=" + result.resultCode
                    + ", errorCode=" + result.errorCode);
            return result;
        }
    }

    // ===========================================================================================
    // MMS
    // ===========================================================================================
    private static class MMSCall1 extends UTManager {

    }

    // ===========================================================================================
    private static class MMSCall2 extends UTManager {

    }

    // ===========================================================================================
    private static class MMSApnTimeout extends UTManager {
        /**
         * A fresh fake network manager is returned on each call; it keeps no state, so separate
         * instances behave alike.
         */
        @Override
        public NetworkManager getNetworkManager() {
            return new UTNetworkManager();
        }

        /**
         * startUsingNetworkFeature always reports the request as started, while
         * getConnectedMmsNetwork always reports no connected network, so the MMS connection never
         * becomes usable.
         */
        private static class UTNetworkManager extends NetworkManager {
            @Override
            public int startUsingNetworkFeature(int connectionType, String feature) {
                return Phone.APN_REQUEST_STARTED;
            }

            @Override
            public NetworkInfo getConnectedMmsNetwork() {
                return null;
            }
        }
    }

    // ===========================================================================================
    private static class MMSApnError extends UTManager {
        @Override
        public NetworkManager getNetworkManager() {
            return new UTNetworkManager();
        }

        /**
         * Every start request reports failure; all other network checks use the inherited
         * behavior.
         */
        private static class UTNetworkManager extends NetworkManager {
            @Override
            public int startUsingNetworkFeature(int connectionType, String feature) {
                return Phone.APN_REQUEST_FAILED;
            }
        }
    }

    // ===========================================================================================
    private static class MMSNetworkIsAvailable extends UTManager {
        @Override
        public NetworkManager getNetworkManager() {
            return new UTNetworkManager();
        }

        /**
         * Only the availability check is forced to true; start requests and the connected-network
         * lookup use the inherited behavior.
         */
        private static class UTNetworkManager extends NetworkManager {
            @Override
            public boolean isMmsNetworkAvailable() {
                return true;
            }
        }
    }

    // ===========================================================================================
    private static class MMSNetworkNoService extends UTManager {
        @Override
        public NetworkManager getNetworkManager() {
            return new UTNetworkManager();
        }

        /**
         * Forces airplane mode off, the SIM ready and the MMS network available, so these checks
         * pass regardless of the device's state.
         */
        private static class UTNetworkManager extends NetworkManager {

            @Override
            public boolean isAirplaneModeEnabled() {
                return false;
            }

            @Override
            public boolean isSIMCardReady() {
                return true;
            }

            @Override
            public boolean isMmsNetworkAvailable() {
                return true;
            }
        }
    }

    // ===========================================================================================

    private static class MMSAutomaticDownloadAckError extends UTManager {
        /**
         * Swaps in a notification transaction whose notify-response step always throws
         * HttpException, while the rest of the notification flow stays inherited.
         */
        @Override
        public NotificationTransaction createNotificationTransaction(Context context,
                int serviceId, TransactionSettings connectionSettings, String uriString) {
            return new UTNotificationTransaction(context, serviceId, connectionSettings, uriString);
        }

        private static class UTNotificationTransaction extends NotificationTransaction {
            UTNotificationTransaction(Context context, int serviceId,
                    TransactionSettings connectionSettings, String uriString) {
                super(context, serviceId, connectionSettings, uriString);
            }

            /**
             * Throws before anything is sent, whatever status is passed, so the failure hits after
             * the message download has been handled by the inherited code.
             */
            @Override
            protected void sendNotifyRespInd(int status) throws MmsException, HttpException,
                    IOException {
                throw new HttpException("HTTP FAILURE");
            }
        }
    }

    // ===========================================================================================

    private static class MMSManualDownloadAckError extends UTManager {
        /**
         * Swaps in a retrieve transaction whose acknowledge step always throws HttpException after
         * the retrieve confirmation is obtained.
         */
        @Override
        public RetrieveTransaction createRetrieveTransaction(Context context, int serviceId,
                TransactionSettings connectionSettings, String uriString) {
            return new UTRetrieveTransaction(context, serviceId, connectionSettings, uriString);
        }

        private static class UTRetrieveTransaction extends RetrieveTransaction {
            UTRetrieveTransaction(Context context, int serviceId,
                    TransactionSettings connectionSettings, String uriString) {
                super(context, serviceId, connectionSettings, uriString);
            }

            @Override
            protected void sendAcknowledgeInd(RetrieveConf rc) throws MmsException, HttpException,
                    IOException {
                throw new HttpException("HTTP FAILURE");
            }
        }
    }

    // ===========================================================================================

    private static class MMSSendPermamentFailure extends UTManager {
        /**
         * Reports the same fixed status, 132, for every token instead of the real send status.
         */
        @Override
        public int onSentStatus(int token) {
            return 132;
        }
    }

    // ===========================================================================================

    private static class MMSDownloadPermamentFailure extends UTManager {
        /**
         * Reports the same fixed status, 225, for every token instead of the real retrieve status.
         */
        @Override
        public int onRetrieveStatus(int token) {
            return 225;
        }
    }

    // ===========================================================================================

    private static class MMSRetryTemporaryFailure extends UTManager {
        /**
         * Every transaction that asks for an HTTP helper gets one whose connection method always
         * throws HttpException, so every request made through it fails.
         */
        @Override
        public HttpUtils getHttpUtils(Context context, Transaction transaction) {
            return new UTHttpUtils(context, transaction);
        }

        private static class UTHttpUtils extends HttpUtils {
            UTHttpUtils(Context context, Transaction transaction) {
                super(context, transaction);
            }

            @Override
            protected byte[] httpConnection(long token, InetAddress hostAddress, String urlString,
                    byte[] pdu, int method, Transaction.TransactionTimeout tmoManager, boolean bypassProxy,
                    String bypassHosts, int bypassPort) throws HttpException, IOException {
                throw new HttpException("HTTP FAILURE");
            }
        }
    }

    // ===========================================================================================

    private static class MMSRetryTemporaryMultipleFailure extends UTManager {
        /**
         * Same always-failing HTTP connection as 111; the variant differs only in its test number.
         */
        @Override
        public HttpUtils getHttpUtils(Context context, Transaction transaction) {
            return new UTHttpUtils(context, transaction);
        }

        private static class UTHttpUtils extends HttpUtils {
            UTHttpUtils(Context context, Transaction transaction) {
                super(context, transaction);
            }

            @Override
            protected byte[] httpConnection(long token, InetAddress hostAddress, String urlString,
                    byte[] pdu, int method, Transaction.TransactionTimeout tmoManager, boolean bypassProxy,
                    String bypassHosts, int bypassPort) throws HttpException, IOException {
                throw new HttpException("HTTP FAILURE");
            }
        }
    }

    // ===========================================================================================

    private static class MMSNoResponseTimeoutFailure extends UTManager {
        /**
         * Gives each transaction an HTTP helper that blocks and then returns no response body.
         */
        @Override
        public HttpUtils getHttpUtils(Context context, Transaction transaction) {
            return new UTHttpUtils(context, transaction);
        }

        private static class UTHttpUtils extends HttpUtils {
            UTHttpUtils(Context context, Transaction transaction) {
                super(context, transaction);
            }

            /**
             * Blocks the calling thread for 120000 via TransactionManager.sleep, then returns null
             * instead of a response PDU, without contacting the host.
             */
            @Override
            protected byte[] httpConnection(long token, InetAddress hostAddress, String urlString,
                    byte[] pdu, int method, Transaction.TransactionTimeout tmoManager, boolean bypassProxy,
                    String bypassHosts, int bypassPort) throws HttpException, IOException {
                // Simulate a server that does not respond.
                TransactionManager.sleep("no response", 120000);
                return null;
            }
        }
    }

    // ===========================================================================================

    private static class MMSTemporaryAsyncAPNSwitchFailure extends UTManager {

        /**
         * Static, so the call count and the success flag are shared by every UTNetworkManager that
         * getNetworkManager creates, and survive across them.
         */
        static int beginNum = 0;
        static boolean beginOk = false;

        @Override
        public NetworkManager getNetworkManager() {

            return new UTNetworkManager();
        }

        private static class UTNetworkManager extends NetworkManager {

            /**
             * Traced: first call, beginNum becomes 1, so it returns "started" without making the
             * real request. Second call, beginNum becomes 2, beginOk turns true and the real
             * request is made; every later call also goes to the real request.
             */
            @Override
            public int startUsingNetworkFeature(int connectivityType, String feature) {
                beginNum++;

                if (beginNum < 2) {
                    return Phone.APN_REQUEST_STARTED;
                } else {
                    beginOk = true;
                }
                return super.startUsingNetworkFeature(connectivityType, feature);
            }

            /**
             * Hides any connected network until the second start request has gone through, so the
             * first attempt sees no connection.
             */
            @Override
            public NetworkInfo getConnectedMmsNetwork() {
                if (beginOk) {
                    return super.getConnectedMmsNetwork();
                }
                return null;
            }
        }
    }

    // ===========================================================================================

    private static class MMSTemporarySyncAPNSwitchFailure extends UTManager {

        /**
         * Static call count and flag shared across all instances, as in the asynchronous variant.
         */
        static int beginNum = 0;
        static boolean beginOk = false;

        @Override
        public NetworkManager getNetworkManager() {

            return new UTNetworkManager();
        }

        private static class UTNetworkManager extends NetworkManager {

            /**
             * The first call reports failure straight away without a real request; from the second
             * call on, beginOk is set and the request goes to the inherited implementation.
             */
            @Override
            public int startUsingNetworkFeature(int connectivityType, String feature) {
                beginNum++;

                if (beginNum < 2) {
                    return Phone.APN_REQUEST_FAILED;
                } else {
                    beginOk = true;
                }
                return super.startUsingNetworkFeature(connectivityType, feature);
            }

            /**
             * Reports no connected network until a start request has been passed through to the
             * inherited implementation.
             */
            @Override
            public NetworkInfo getConnectedMmsNetwork() {
                if (beginOk) {
                    return super.getConnectedMmsNetwork();
                }
                return null;
            }
        }
    }

    // ===========================================================================================

    private static class MMSLongDownload extends UTManager {
        /**
         * Delays both the notification and the retrieve transaction before their PDU download, so
         * a download takes at least the 55000 sleep on either path.
         */
        @Override
        public NotificationTransaction createNotificationTransaction(Context context,
                int serviceId, TransactionSettings connectionSettings, String uriString) {
            return new UTNotificationTransaction(context, serviceId, connectionSettings, uriString);
        }

        private static class UTNotificationTransaction extends NotificationTransaction {

            UTNotificationTransaction(Context context, int serviceId,
                    TransactionSettings connectionSettings, String uriString) {
                super(context, serviceId, connectionSettings, uriString);
            }

            /**
             * Sleeps first and then downloads normally, so the content is the real PDU, only late.
             */
            @Override
            protected byte[] getPdu(String url) throws HttpException, IOException {
                TransactionManager.sleep("MMSLongDownload", 55000);
                return super.getPdu(url);
            }
        }

        @Override
        public RetrieveTransaction createRetrieveTransaction(Context context, int serviceId,
                TransactionSettings connectionSettings, String uriString) {
            return new UTRetrieveTransaction(context, serviceId, connectionSettings, uriString);
        }

        private static class UTRetrieveTransaction extends RetrieveTransaction {
            UTRetrieveTransaction(Context context, int serviceId,
                    TransactionSettings connectionSettings, String uriString) {
                super(context, serviceId, connectionSettings, uriString);
            }

            @Override
            protected byte[] getPdu(String url) throws HttpException, IOException {
                TransactionManager.sleep("MMSLongDownload", 55000);
                return super.getPdu(url);
            }
        }
    }

    // ===========================================================================================
    private static class MMSExpiredMessage extends UTManager {
        /**
         * Creates the download manager on first use and reuses it, so every caller on this variant
         * shares one UTDownloadManager.
         */
        @Override
        public DownloadManager getDownloadManager() {
            if (LOCAL_LOG) {
                Logger.verbose("UTManager", "getDownloadManager");
            }

            if (mUTDownloadManager == null) {
                mUTDownloadManager = new UTDownloadManager();
            }

            return mUTDownloadManager;
        }

        /**
         * Per-instance cache filled by getDownloadManager; null until the first call.
         */
        UTDownloadManager mUTDownloadManager;

        /**
         * Its constructor reads TransactionManager.mContext, so init must have run before the
         * first getDownloadManager call.
         */
        private static class UTDownloadManager extends DownloadManager {
            UTDownloadManager() {
                super(TransactionManager.mContext);
            }

            /**
             * Returns 0 as the expiry for every notification, whatever the notification carries.
             */
            @Override
            protected long getExpiry(NotificationInd nInd) {
                return 0;
            }
        }
    }

    // ===========================================================================================
    // Generic tests suite
    // ===========================================================================================
    // ===========================================================================================
    // MO persist.
    // ===========================================================================================
    private static class UTpersist extends UTManager {

        /**
         * Flags and delays fixed at construction; the background task reads them when it runs, so
         * one instance always replays the same scenario.
         */
        boolean mDeleteThread;
        boolean mDeleteSmsFromDraft;
        boolean mDeleteMmsFromDraft;
        boolean mCreateThread;
        int mScheduledDelete;
        int mScheduledPersist;

        public UTpersist(int scheduledDelete, int scheduledPersist, boolean deleteThread,
                boolean deleteSmsFromDraft, boolean deleteMmsFromDraft, boolean createThread) {
            mScheduledDelete = scheduledDelete;
            mScheduledPersist = scheduledPersist;
            mDeleteThread = deleteThread;
            mDeleteSmsFromDraft = deleteSmsFromDraft;
            mDeleteMmsFromDraft = deleteMmsFromDraft;
            mCreateThread = createThread;
        }

        /**
         * Returns a new conversation manager on each call; all of them read the same enclosing
         * UTpersist instance's settings.
         */
        @Override
        public ConversationManager getConversationManager() {
            return new UTConversationManager();
        }

        /**
         * Not static, because the delete task reads the enclosing UTpersist's delays and flags.
         */
        private class UTConversationManager extends ConversationManager {
            /**
             * Resolves or creates the thread for the recipients, then persists through the timed
             * helper; with null recipients nothing is persisted and null is returned.
             */
            @Override
            protected Uri persist(int token, Set<String> recipients, SendReq sendReq, Uri contentUri)
                    throws MmsException {
                Uri persist = null;

                if (recipients != null) {
                    long threadId = getOrCreateThreadId(true, recipients);
                    Logger.info("UTManager", "UTpersist, threadId=" + threadId);
                    persist = persist(threadId, sendReq, contentUri, mPersister);
                }
                return persist;
            }

            /**
             * Runs two sides against the same thread: a background task that changes the thread or
             * its drafts after mScheduledDelete, and this thread, which persists the message after
             * mScheduledPersist. The gap between the two delays decides which side reaches the
             * store first.
             */
            private Uri persist(final long threadId, final SendReq sendReq, Uri contentUri,
                    PduPersister persister) throws MmsException {
                Logger.info("UTManager", "persist, threadId=" + threadId);

                // Runs the thread/draft changes concurrently with the persist below.
                Runnable deleteTask = new Runnable() {

                    @Override
                    public void run() {

                        // The background delay is what lines its changes up against the persist
                        // delay below; without it both sides would start together in every case.
                        TransactionManager.sleep("delete", mScheduledDelete);
                        Logger.info("UTManager", "UT - START");
                        if (mDeleteThread) {
                            ConversationManager.deleteThread(threadId);
                        }

                        if (mDeleteSmsFromDraft) {
                            ConversationManager.deleteDraftSmsMessage(threadId);
                        }

                        if (mDeleteMmsFromDraft) {
                            ConversationManager.deleteDraftMmsMessage(threadId);
                        }

                        // Creates or reuses a thread for a fixed address, so a new thread can
                        // appear while the persist below is still waiting.
                        if (mCreateThread) {
                            ConversationManager.getOrCreateThreadId(true, "1234");
                        }
                        Logger.info("UTManager", "UT - END");

                    }
                };
                // Hands the task to the background runner and returns at once, so the sleep below
                // starts right away.
                TaskManager.getInstance().runBackgroundTask(deleteTask, "UT_persist");

                TransactionManager.sleep("persist", mScheduledPersist);

                Logger.info("UTManager", "PERSIST - START");
                // Recipients for the persister are taken again from the send request itself, not
                // from the set used to find the thread.
                Set<String> recipients = getAllRecipients(sendReq);
                Uri uri = persister.persist(sendReq, contentUri, recipients);
                Logger.info("UTManager", "PERSIST - END");

                return uri;
            }
        }
    }

    // 206
    // ===========================================================================================
    // PowerUp resend.
    // ===========================================================================================
    private static class SmsPowerUpResend extends UTManager {
        /**
         * Returns a new outgoing SMS manager on each call, with only the folder move replaced.
         */
        @Override
        public MOSmsManager getMOSmsManager() {
            return new UTMOSmsManager();
        }

        /**
         * moveMessageToFolder is a no-op, so messages stay in their current folder while the rest
         * of the outgoing SMS handling runs as inherited.
         */
        private static class UTMOSmsManager extends MOSmsManager {
            @Override
            public void moveMessageToFolder(Uri uri, int newBoxId, int oldType, int oldBoxId) {
                // Intentionally does nothing.
            }
        }
    }
}
