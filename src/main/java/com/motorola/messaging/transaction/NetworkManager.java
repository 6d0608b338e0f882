package com.motorola.messaging.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.frameworkadapter.motorola.MotoConnectivity;
import com.motorola.messaging.frameworkadapter.motorola.TelephonyManagerExtension;
import com.motorola.messaging.frameworkadapter.telephony.Phone;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.CustomerManager;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.StringUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Resource manager SMS/MMS module. It includes
 * some methods to get network status like network availability,
 * network information, miscellaneous network methods, etc...
 */
public class NetworkManager {

    private final static String TAG = "NetworkManager";

    private static final boolean DEBUG = true;
    /**
     * Verbose logging needs both this class flag and the development build flag.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /* External variables */
    private static Context mContext = null;
    private static ContentResolver mResolver = null;
    private static ConnectivityManager mConnMgr = null;
    private static TelephonyManager mTelephonyManager = null;
    private static TelephonyManagerExtension mTelephonyManagerExt = null;

    //
    // List of MMS errors for MT and MO, mapping the integer error code
    // to a string resource ID.
    private static HashMap<Integer, Integer> MOMMSErrorMap = null;
    private static HashMap<Integer, Integer> MTMMSErrorMap = null;
    private static HashMap<Integer, Integer> CDMASMSErrorMap = null;

    private static HashMap<Uri, String> MMSErrorDetail = null;

    private static String mApnMCC;
    private static String mApnMNC;

    //
    // List of emulation calls
    public enum CallState {
        NONE, IDLE, RINGING, OFFHOOK
    }

    public enum VoiceAndData {
        NONE, SUPPORTED, NOT_SUPPORTED
    }

    protected static CallState mEmulateCall = CallState.NONE;
    protected static VoiceAndData mEmulVoiceAndData = VoiceAndData.NONE;

    /**
     * This method is used to initialize the class, and it must be called
     * first.
     * @param context The application context.
     */
    public static void init(Context context) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "init");
        }

        mContext = context;
        mResolver = mContext.getContentResolver();
        mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManagerExt = new TelephonyManagerExtension(mContext);

        // The maps are built only on the first init(). Later calls refresh the context and service
        // handles but keep the maps.
        if (MOMMSErrorMap == null) {
            MOMMSErrorMap = new HashMap<Integer, Integer>();
            addMOMMSErrorsToMap();
        }

        if (MTMMSErrorMap == null) {
            MTMMSErrorMap = new HashMap<Integer, Integer>();
            addMTMMSErrorsToMap();
        }

        if (CDMASMSErrorMap == null) {
            CDMASMSErrorMap = new HashMap<Integer, Integer>();
            addCDMASMSErrorsToMap();
        }

        if (MMSErrorDetail == null) {
            MMSErrorDetail = new HashMap<Uri, String>();
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                retrieveAPNMccMnc();
            }
        };
        // The MCC/MNC query runs off the calling thread, so init() returns before mApnMCC and
        // mApnMNC are set.
        TaskManager.getInstance().runBackgroundTask(r, "Initialize_MccMnc");
    }

    /*
     * Add the additional error detail for the MMS identified by the Uri.
     * Call removeMMSErrorDetail(Uri) once it has been handled.
     */
    public static void addMMSErrorDetail(Uri uri,
            String error) {
        // Only one detail is kept per Uri, so a later call replaces the earlier text. The entry
        // stays until removeMMSErrorDetail is called.
        MMSErrorDetail.put(uri, error);
    }

    /**
     * This method adds the MMS sending (MO) errors to a map,
     * pairing each error code with the resId of a string
     * describing it. Called from init().
     */
    private static void addMOMMSErrorsToMap() {
        MOMMSErrorMap.put(128, 2131427661);
        MOMMSErrorMap.put(129, 2131427662);
        MOMMSErrorMap.put(130, 2131427663);
        MOMMSErrorMap.put(131, 2131427664);
        MOMMSErrorMap.put(132, 2131427665);
        MOMMSErrorMap.put(133, 2131427666);
        MOMMSErrorMap.put(134, 2131427667);
        MOMMSErrorMap.put(135, 2131427668);
        MOMMSErrorMap.put(136, 2131427669);

        MOMMSErrorMap.put(192, 2131427670);
        MOMMSErrorMap.put(193, 2131427665);
        MOMMSErrorMap.put(194, 2131427666);
        MOMMSErrorMap.put(195, 2131427667);
        MOMMSErrorMap.put(196, 2131427671);

        MOMMSErrorMap.put(224, 2131427672);
        MOMMSErrorMap.put(225, 2131427663);
        MOMMSErrorMap.put(226, 2131427664);
        MOMMSErrorMap.put(227, 2131427665);
        MOMMSErrorMap.put(228, 2131427666);
        MOMMSErrorMap.put(229, 2131427668);
        MOMMSErrorMap.put(230, 2131427673);
        MOMMSErrorMap.put(231, 2131427674);
        MOMMSErrorMap.put(232, 2131427675);
        MOMMSErrorMap.put(233, 2131427676);
        MOMMSErrorMap.put(234, 2131427677);
        MOMMSErrorMap.put(235, 2131427678);

        MOMMSErrorMap.put(255, 2131427662);
        MOMMSErrorMap.put(404, 2131427666);
    }

    /**
     * This method adds the MMS retrieve (MT) errors to a map,
     * pairing each error code returned by the network with the
     * resId of a string describing what happened. Called from init().
     */
    private static void addMTMMSErrorsToMap() {
        MTMMSErrorMap.put(128, 2131427661);
        MTMMSErrorMap.put(192, 2131427670);
        MTMMSErrorMap.put(193, 2131427666);
        MTMMSErrorMap.put(194, 2131427667);
        MTMMSErrorMap.put(224, 2131427672);
        MTMMSErrorMap.put(225, 2131427663);
        MTMMSErrorMap.put(226, 2131427666);
        MTMMSErrorMap.put(227, 2131427668);

        MTMMSErrorMap.put(404, 2131427666);

        MTMMSErrorMap.put(255, 2131427662);
    }

    /**
     * This method adds the CDMA SMS sending errors to a map,
     * pairing each error code with the resId of a string
     * describing it. Called from init().
     */
    private static void addCDMASMSErrorsToMap() {
        CDMASMSErrorMap.put(0, 2131427611);
        CDMASMSErrorMap.put(1, 2131427612);
        CDMASMSErrorMap.put(2, 2131427613);
        CDMASMSErrorMap.put(3, 2131427614);
        CDMASMSErrorMap.put(4, 2131427615);
        CDMASMSErrorMap.put(5, 2131427616);
        CDMASMSErrorMap.put(6, 2131427617);
        CDMASMSErrorMap.put(31, 2131427618);
        CDMASMSErrorMap.put(32, 2131427619);
        CDMASMSErrorMap.put(33, 2131427620);
        CDMASMSErrorMap.put(34, 2131427621);
        CDMASMSErrorMap.put(35, 2131427622);
        CDMASMSErrorMap.put(36, 2131427623);
        CDMASMSErrorMap.put(37, 2131427624);
        CDMASMSErrorMap.put(38, 2131427624);
        CDMASMSErrorMap.put(39, 2131427625);
        CDMASMSErrorMap.put(40, 2131427626);
        CDMASMSErrorMap.put(47, 2131427627);
        CDMASMSErrorMap.put(48, 2131427628);
        CDMASMSErrorMap.put(63, 2131427629);
        CDMASMSErrorMap.put(64, 2131427630);
        CDMASMSErrorMap.put(65, 2131427631);
        CDMASMSErrorMap.put(66, 2131427632);
        CDMASMSErrorMap.put(67, 2131427633);
        CDMASMSErrorMap.put(95, 2131427634);
        CDMASMSErrorMap.put(96, 2131427635);
        CDMASMSErrorMap.put(97, 2131427636);
        CDMASMSErrorMap.put(98, 2131427637);
        CDMASMSErrorMap.put(99, 2131427638);
        CDMASMSErrorMap.put(100, 2131427639);
        CDMASMSErrorMap.put(101, 2131427640);
        CDMASMSErrorMap.put(102, 2131427641);
        CDMASMSErrorMap.put(103, 2131427642);
        CDMASMSErrorMap.put(104, 2131427643);
        CDMASMSErrorMap.put(105, 2131427644);
        CDMASMSErrorMap.put(106, 2131427645);
        CDMASMSErrorMap.put(107, 2131427646);
        CDMASMSErrorMap.put(108, 2131427647);
        CDMASMSErrorMap.put(255, 2131427648);

        CDMASMSErrorMap.put(0x8000 , 2131427649);
        CDMASMSErrorMap.put(0x8001 , 2131427650);
        CDMASMSErrorMap.put(0x8002 , 2131427651);
        CDMASMSErrorMap.put(0x8003 , 2131427652);
        CDMASMSErrorMap.put(0x8004 , 2131427653);
        CDMASMSErrorMap.put(0x8005 , 2131427654);
        CDMASMSErrorMap.put(0x8006 , 2131427655);
        CDMASMSErrorMap.put(0x8007 , 2131427656);
        CDMASMSErrorMap.put(0x8008 , 2131427657);
        CDMASMSErrorMap.put(0x8009 , 2131427658);
        CDMASMSErrorMap.put(0x800A , 2131427659);
        CDMASMSErrorMap.put(0x800B , 2131427660);
    }

    /**
     * This method returns the description of the error happened
     * when trying to send an MMS. The description is obtained from
     * an hashmap where each error is paired with a resId of a string
     * describing the event.
     * @param error Error code we want to convert into a description.
     * @return The error description, or a default message if the
     *          error is not present in the pre-defined list.
     */
    public static String getMMSMOErrorDescription(int error) {
        Integer stID = MOMMSErrorMap.get(error);
        // Code 0 always gets the fallback string, even if a mapping for it were added. Unknown
        // codes get the same fallback.
        if ((error == 0) || (stID == null)) {
            stID = 2131427662;
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "getMMSMOErrorDescription, error=" + error
                    + ", desc=" + mContext.getString(stID));
        }
        return mContext.getString(stID);
    }

    /**
     * This method returns the description of the error happened
     * when trying to receive an MMS. The description is obtained
     * from an hashmap where each error is paired with a resId of
     * a string describing the event.
     * @param error Error code we want to convert into a description.
     * @return The error description, or a default message if the
     *          error is not present in the pre-defined list.
     */
    public static String getMMSMTErrorDescription(int error) {
        Integer stID = MTMMSErrorMap.get(error);
        // Code 0 and codes missing from the MT map fall back to the same resource as the MO
        // lookup.
        if ((error == 0) || (stID == null)) {
            stID = 2131427662;
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "getMMSMTErrorDescription, error=" + error
                    + ", desc=" + mContext.getString(stID));
        }
        return mContext.getString(stID);
    }

    /*
     * Get the additional detail for the specific MMS.
     */
    public static String getMMSErrorDetail(Uri uri) {
        return MMSErrorDetail.get(uri);
    }

    /*
     * Remove the additional detail once the error has been handled.
     */
    public static void removeMMSErrorDetail(Uri uri) {
        MMSErrorDetail.remove(uri);
    }

    public static String getCDMASMSErrorDescription(int resultCode, int error) {
        // Codes missing from the map get a separate generic resource. Codes 37 and 38 share one
        // entry.
        if (CDMASMSErrorMap.get(error) != null) {
            return mContext.getString(CDMASMSErrorMap.get(error));
        }
        return mContext.getString(2131427589);
    }

    /* Only for debugging purposes */
    public static void showAllNetworkInfo() {
        NetworkInfo[] networks = mConnMgr.getAllNetworkInfo();
        if (networks != null) {
            int size = networks.length;
            Logger.debug(TAG, "showAllNetworkInfo, num network founds=" + size);
            for (int cont = 0; cont < size; cont++) {
                NetworkInfo info = networks[cont];
                Logger.debug(TAG, "showAllNetworkInfo, network " + cont + " = " + info);
            }
        }
    }

    /**
     * This method checks if the network supports concurrent
     * voice and data calls.
     * It can work in emulation mode.
     * @return True if the network supports concurrent voice and data
     */
    public static boolean isConcurrentVoiceAndData() {
        boolean result;
        // Any emulated setting other than NONE overrides the value reported by the telephony
        // extension.
        if (mEmulVoiceAndData != VoiceAndData.NONE) {
            result = (mEmulVoiceAndData == VoiceAndData.SUPPORTED);
        } else {
            result = mTelephonyManagerExt.isConcurrentVoiceAndData();
        }

        int networkType = mTelephonyManager.getNetworkType();
        Logger.info(TAG, "MMS-STATUS - Concurrent voice and data, support=" + result
                    + ", gsm mode=" + MessageSettings.isGSM()
                    + ", network=" + networkType);
        return result;
    }

    /**
     * This method lets other applications know if there is a call on progress.
     * It can work on emulation mode.
     * @return True if there is a call on progress
     */
    public static boolean isOnCall() {
        boolean onCall = false;

        // While emulation is active, only IDLE counts as not on a call. RINGING and OFFHOOK both
        // count as on a call.
        if (mEmulateCall != CallState.NONE) {
            onCall = (mEmulateCall != CallState.IDLE);
        } else if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            onCall = true;
        }

        return onCall;
    }

    /**
     * Called when the call has dropped
     */
    public static void onCallDropped() {
        Logger.info(TAG, "MMS-STATUS - Call has dropped");
        // Only the emulated state is reset. When emulation is off, this only logs.
        if (mEmulateCall != CallState.NONE) {
            mEmulateCall = CallState.IDLE;
        }
    }

    /**
     * Called when the data has been suspended.
     */
    public static void onDataSuspended() {
        Logger.info(TAG, "MMS-STATUS - Data Suspended (MMS and voice call is not supported)");
    }

    public NetworkInfo getConnectedMmsNetwork() {
        NetworkInfo apnInfo = null;

        try {
            int dataConnection = getDefaultMMSDataConnection();
            apnInfo = mConnMgr.getNetworkInfo(dataConnection);
            // A network that exists but is not connected is reported as null, so callers see null
            // for both cases.
            if ((null != apnInfo) && apnInfo.isConnected()) {
                return apnInfo;
            } else {
                apnInfo = null;
            }
        } finally {
            Logger.debug(TAG, "getConnectedMmsNetwork, apn info=" + apnInfo);
        }
        return apnInfo;
    }

    /**
     * This method checks if the MMS APN settings are configured.
     * @return True if valid MMS transaction settings are found.
     */
    public static boolean hasMmsApn() {
        boolean result = false;
        // The ANY retrieve type asks for any usable MMS settings, not a specific transaction kind.
        TransactionSettings tSettings = new TransactionSettings(mContext, TransactionSettings.RetrieveType.ANY, null);
        if (tSettings != null) {
            result = tSettings.isValid();
        }

        if ((!result) && LOCAL_LOG) {
            Logger.debug(TAG, "MMS-STATUS - MMS APN not configured");
        }

        return result;
    }

    /**
     * For info about the string format of an APN type, see
     * android.provider.Telephony.Carriers.TYPE
     */
    public static boolean isValidAPNType(String APNType) {
        // HIPRI-typed APNs count only when HIPRI use for MMS is enabled in settings.
        if (isValidAPNType(APNType, Phone.APN_TYPE_MMS) ||
                (MessageSettings.isMMSHIPRIEnabled() && isValidAPNType(APNType, Phone.APN_TYPE_HIPRI))) {
            return true;
        }

        return false;
    }

    /**
     * For info about the string format of an APN type, see
     * android.provider.Telephony.Carriers.TYPE
     */
    public static boolean isValidAPNType(String APNtypeStr, String requestedType) {
        // A null or empty type string matches every requested type, as does a list entry equal to
        // APN_TYPE_ALL. Entries are compared exactly, with no trimming or case folding, so
        // "default, mms" does not match "mms".
        if (TextUtils.isEmpty(APNtypeStr)) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "isValidAPNType true, EMPTY");
            }
            return true;
        }

        for (String type : APNtypeStr.split(",")) {
            if (type.equals(requestedType)) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "isValidAPNType true, type=" + type);
                }
                return true;
            } else if (type.equals(Phone.APN_TYPE_ALL)) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "isValidAPNType true, ALL");
                }
                return true;
            }
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "isValidAPNType false, type searched=" + requestedType);
        }
        return false;
    }
    
    /**
     * This function checks if there is any APN of type "default" returning true if yes and false otherwise
     * @return True if there is an APN of type "default"
     */
    public static boolean isDefaultApnAvailable() {

        final String[] APN_PROJECTION = {"name", "type"};
        final int APN_COLUMN_NAME = 0;
        final int APN_COLUMN_TYPE = 1;

        final Uri table = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current");

        Cursor cursor = SqliteManager.query(mContext, mResolver, table, APN_PROJECTION, null
                , null, null);

        if (cursor == null) {
            Logger.warn(TAG, "isDefaultApnAvailable, no APNs found on database, apn");
            return false;
        }

        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(APN_COLUMN_NAME);
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "isDefaultApnAvailable, verifying APN " + name);
                }
                String type = cursor.getString(APN_COLUMN_TYPE);
                // Because isValidAPNType accepts an empty type, an APN with no type counts as a
                // default APN here.
                if (isValidAPNType(type, Phone.APN_TYPE_DEFAULT)) {
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "isDefaultApnAvailable, default APN found");
                    }
                    return true;
                }
            }
        } finally {
            // The cursor is closed on every path, including the early return from inside the loop.
            SqliteManager.closeCursor(cursor);
        }

        return false;
    }

    /**
     * This needs TransactionManager's instance to hold a NetworkManager, because mustUseHIPRI is
     * an instance method.
     */
    public static int getDefaultMMSDataConnection() {
        NetworkManager netManager = TransactionManager.getInstance().getNetworkManager();
        if (netManager.mustUseHIPRI()) {
            return ConnectivityManager.TYPE_MOBILE_HIPRI;
        } else {
            return ConnectivityManager.TYPE_MOBILE_MMS;
        }
    }

    public static String getDefaultMMSFeature() {
        NetworkManager netManager = TransactionManager.getInstance().getNetworkManager();
        if (netManager.mustUseHIPRI()) {
            return Phone.FEATURE_ENABLE_HIPRI;
        } else {
            return Phone.FEATURE_ENABLE_MMS;
        }
    }

    public boolean isMmsApnConnected() {
        NetworkInfo apnInfo = getConnectedMmsNetwork();
        boolean result = false;

        if (apnInfo != null) {
            result = apnInfo.isConnected();
            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - MMS APN connected state: " + result);
            }
        }

        return result;
    }

    /**
     * Given a string host address, it returns an IP address, or
     * possible more than one IP address.
     * This method works in any network (IPv4 or IPv6), and can
     * return more than one address.
     * @param isIpv6 True for IPv6 searching, IPv4 otherwise.
     * @param hostname Address of the host that is being searched.
     * @return The IP address(es) of the host.
     * @throws IOException Exception launched if the host does not exist.
     * @throws UnknownHostException
     */
    public static InetAddress[] getIpFromHost(final boolean isIpv6, 
            final String hostname) throws IOException, UnknownHostException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Get IP for host, isIpV6=" + isIpv6 + ", host=" + hostname);
        }

        InetAddress[] addresses = MotoConnectivity.getAllByName2(hostname, isIpv6);
        // A null result from the resolver is reported as an unknown host instead of being returned
        // to the caller.
        if (null == addresses) {
            throw new IOException("Cannot establish route for " + hostname +
                ": Unknown host");
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Host found, number of ip addresses=" + addresses.length);
        }

        return addresses;
    }

    /**
     * Standard method (only for IPv4)
     */
    public static int getIpFromHost(final String hostname) throws IOException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Get IP for host=" + hostname);
        }

        int inetAddr = lookupHost(hostname);
        // A lookup failure arrives as -1 from lookupHost and is turned into an exception here.
        if (inetAddr == -1) {
            throw new IOException("Cannot establish route for " + hostname +
                ": Unknown host");
        } else {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "lookupHost RET, inetAddr=" + inetAddr);
            }
            return inetAddr;
        }
    }

    /**
     * Look up a host name and return the result as an int.
     * also works if the host is already in a numeric format
     *
     * @param hostname host name
     *
     * @return the IP address as an int in network byte order
     */
    private static int lookupHost(String hostname) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }

        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                |  (addrBytes[0] & 0xff);
        return addr;
    }

    /**
     *
     * Version IPv6 support
     */
    public static void requestRouteToHost(
            final boolean isIPv6,
            final int dataConnection,
            final InetAddress inetAddr) throws IOException{

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "requestRouteToHost, isIPv6=" + isIPv6
                        + ", dataConnection=" + dataConnection + ", inetAddr="
                        + inetAddr);
        }

        try {
            if (!MotoConnectivity.requestRouteToHostAddress(mConnMgr, dataConnection, inetAddr, 0) ) {
                throw new IOException("Cannot establish route to proxy " + inetAddr);
            }
        } catch (UnsupportedOperationException e) {
            // Not supported from targetSdk 23: the platform routes through the connected network.
        }
    }

    /**
     * Standard method (only for IPv4)
     */
    public static void requestRouteToHost(
            final int dataConnection,
            final int inetAddr) throws IOException {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "requestRouteToHost, dataConnection=" + dataConnection
                        + ", inetAddr=" + inetAddr);
        }

        try {
            if (!mConnMgr.requestRouteToHost(dataConnection, inetAddr)) {
                throw new IOException("Cannot establish route to proxy " + inetAddr);
            }
        } catch (UnsupportedOperationException e) {
            // Not supported from targetSdk 23: the platform routes through the connected network.
        }
    }

    private boolean checkMmsNetworkAvailability() {
        boolean isAvailable = true;
        // Any one of these restrictions makes the network unavailable, and the framework's network
        // info is not consulted.
        if (!hasMmsApn() || isAirplaneModeEnabled() || !isSIMCardReady() || !isDataEnabled()) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - Restricted conditions: keep availability disabled");
            }
            isAvailable = false;
            
        } else {
            // If the default APN is not available, keep the availability enabled;
            // otherwise rely on the framework's network info.
            if (MessageSettings.isGSM() && !isDefaultApnAvailable()) {
                Logger.warn(TAG, "MMS-STATUS - Default APN not available, enabling availability");
            } else {
                int networkType = getDefaultMMSDataConnection();
                NetworkInfo mobileInfo = mConnMgr.getNetworkInfo(networkType);
                if (mobileInfo == null || !mobileInfo.isAvailable()) {
                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "MMS-STATUS - Network is not available (framework)");
                    }
                    isAvailable = false;
                }
            }            
        }
        return isAvailable;
    }
    
    public boolean isMmsNetworkAvailable() {
        /* Check if MMS is allowed to be used.*/
        boolean status = checkMmsNetworkAvailability();
        
        if (status == false) {
            Logger.info(TAG, "MMS-STATUS - MMS Network is not available");

            // If MMS APN is already connected, assume available
            if (isMmsApnConnected()) {
                Logger.warn(TAG, "MMS-STATUS - MMS Network is not available but APN is connected, suppose network available");
                status = true;
            }
            
        }

        return status;
    }

    public boolean isAirplaneModeEnabled() {
        // A missing setting reads as 0, which means airplane mode is off.
        return Settings.System.getInt(mResolver, Settings.System.AIRPLANE_MODE_ON, 0) > 0;
    }

    public boolean isSIMCardReady() {

        // Outside GSM mode there is no SIM check, and the SIM is always reported ready.
        if (!MessageSettings.isGSM()) {
            if (LOCAL_LOG) {
                Logger.warn(TAG, "isSIMCardReady, called but not in GSM mode!");
            }
            return true;
        }

        int simStatus = mTelephonyManager.getSimState();

        if (simStatus != TelephonyManager.SIM_STATE_READY) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "isSIMCardReady, SIM is not ready = " + simStatus);
            }
            return false;
        }

        return true;
    }

    private  static boolean checkBackgroundDataEnabled() {
        return false;
    }

    public static boolean isRoaming() {
        return mTelephonyManager.isNetworkRoaming();
    }

    public static boolean isInternationalRoaming() {

        if (isRoaming()) {
            String sim_countryCode = mTelephonyManager.getSimCountryIso();
            String network_countryCode = mTelephonyManager.getNetworkCountryIso();

            // Roaming counts as international only when the SIM and network country ISO codes
            // differ.
            if (!sim_countryCode.equals(network_countryCode)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDataEnabled()
    {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.
                CONNECTIVITY_SERVICE);

            // Without a ConnectivityManager the mobile data setting is not checked
            if (null != cm && !MotoConnectivity.getMobileDataEnabled(cm)
                       && !MessageSettings.getEnableMmsWhenDataDisabled()) {
                return false;
            } else if (checkBackgroundDataEnabled()
                     && (Settings.Secure.getInt(mResolver,
                             Settings.Secure.BACKGROUND_DATA, 0) == 0)) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "isDataEnabled, background data disabled");
                }
                return false;
            } else if (isRoaming()) {
                int settingAdvanced =
                    Settings.Secure.getInt(mResolver,
                        Settings.Secure.DATA_ROAMING, 0);
                if (0 == settingAdvanced) {
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "isDataEnabled, roaming data disabled");
                    }
                    return false;
                }
            }
        return true;
    }

    public int startUsingNetworkFeature(int networkType, String feature) {
        try {
            return mConnMgr.startUsingNetworkFeature(networkType, feature);
        } catch (UnsupportedOperationException e) {
            // Not supported from targetSdk 23: the platform brings the MMS network up, and its
            // connectivity broadcast says when it is connected.
            return isMmsApnConnected() ? Phone.APN_ALREADY_ACTIVE : Phone.APN_REQUEST_STARTED;
        }
    }

    public int stopUsingNetworkFeature(int networkType, String feature) {
        try {
            return mConnMgr.stopUsingNetworkFeature(networkType, feature);
        } catch (UnsupportedOperationException e) {
            return -1;
        }
    }

    private static boolean isIPv4Address(String hostAddress) {
        // Leading and trailing dots are rejected here because split drops trailing empty strings,
        // so "1.2.3.4." would otherwise split into four valid octets. An inner empty octet, as in
        // "1..2.3", fails parseInt instead.
        if ((hostAddress != null)
                && (!hostAddress.startsWith("."))
                && (!hostAddress.endsWith("."))) {
            String[] octets = hostAddress.split("\\.");
            List<Byte> ipv4Octets = new ArrayList<Byte>();
            int octetValue;
            InetAddress ipv4Address;

            // Fewer than four octets pass this check, but InetAddress.getByAddress rejects a byte
            // array that is not 4 or 16 long. So "1.2.3" returns false through
            // UnknownHostException. A name such as "mms.host" fails at parseInt and also returns
            // false.
            if (octets.length <= 4) {
                try {
                    for (int i = 0; i < octets.length; i++) {
                        octetValue = Integer.parseInt(octets[i]);
                        if ((octetValue < 0) || (octetValue > 255)) {
                            return false;
                        }
                        ipv4Octets.add(Byte.valueOf((byte) octetValue));
                    }
                    ipv4Address = InetAddress.getByAddress(hostAddress, StringUtils.toBytesArray(ipv4Octets));
                    if (ipv4Address instanceof Inet4Address) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    return false;
                } catch (UnknownHostException e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     *  Creates a route to the MMS proxy, or to the host of the given MMSC
     *  address when no proxy is set, depending on the requested IP version.
     *
     * @param ipVersion Requested IP version: 0 any, 1 IPv6, 2 IPv6 then IPv4.
     *
     * @param hostAddress MMSC address, used when no proxy is configured.
     *
     * @param transSettings Settings from which the proxy address is read.
     *
     * @throws IOException on unknown host or if no route to the host can be established
     * @return Address the route was created for, or null when IPv6 support is disabled
     */
    public static InetAddress ensureRouteToHost(
            int ipVersion,
            String hostAddress,
            TransactionSettings transSettings) throws IOException {

        InetAddress ipVResult = null;
        String mProxyAddress = null;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "ensureRouteToHost, ipVersion=" + ipVersion);
        }

        if (transSettings.isProxySet()){
            mProxyAddress = transSettings.getProxyAddress();
        } else {
           // Without a proxy, the route goes to the host part of the MMSC URL, and the scheme and
           // port are discarded.
           mProxyAddress = Uri.parse(hostAddress).getHost();
        }

        boolean isIPv4Address = isIPv4Address(mProxyAddress);

        try {
            // Unit test 200 runs a routing script before and after the route is set up
            if (MessageSettings.getUTMsgNumber() == 200) {
                TransactionManager.doRuntime(new String[]{"/system/app/route.sh"});
            }
            // With IPv6 support off, routing uses the int-based IPv4 path, and this method returns
            // null even when the route was set up. Callers must treat null as success in this
            // mode; failure arrives only as the exception.
            if (!MessageSettings.getVZWIPv6Enabled()) {
                if (ensureRouteToHost(mProxyAddress) == -1) {
                    throw new IOException("host not found or no route to host");
                }
                return null;
            }

            // A literal IPv4 proxy host always takes the IPv4 path, whatever ipVersion asks for.
            // ipVersion 1 tries IPv6 only, and 2 tries IPv6 before IPv4. Any value other than 0, 1
            // or 2 leaves the result null, which ends in the IOException below.
            if (ipVersion == 0 || isIPv4Address) {
                /* Lookup IPv4 address. */
                ipVResult = ensureRouteToHost(false, mProxyAddress);
            } else if (ipVersion == 1) {
                ipVResult = ensureRouteToHost(true, mProxyAddress);
            } else if (ipVersion == 2) {
                ipVResult = ensureRouteToHost(true, mProxyAddress);
                if (ipVResult == null) {
                    /* Try to lookup IPv4 address. */
                    ipVResult = ensureRouteToHost(false, mProxyAddress);
                }
            }

            if (ipVResult == null) {
                throw new IOException("host not found or no route to host");
            }
        } finally {
        	// This sits in finally so the after-route script also runs when no route could be made
        	// and the exception is propagating.
        	if (MessageSettings.getUTMsgNumber() == 200) {
        			TransactionManager.doRuntime(new String[]{"/system/app/after_route.sh"});
        	}
        }
        return ipVResult;
    }

    private static InetAddress ensureRouteToHost(boolean isIpv6, String hostAddress) {
        int dataConnection = -1;
        InetAddress[] ipAddresses = null;
        InetAddress ipAddress = null;
        if(LOCAL_LOG) {
            Logger.verbose(TAG, "ensureRouteToHost, ipV6=" + isIpv6);
        }

        try {
            ipAddresses = getIpFromHost(isIpv6, hostAddress);
            // Addresses are tried in resolver order, and the first one that gets a route wins. A
            // failure on one address is logged and the next one is tried. If every attempt fails,
            // the method returns null rather than throwing.
            for(int cont = 0; cont < ipAddresses.length; cont++) {
                try {
                    dataConnection = getDefaultMMSDataConnection();
                    requestRouteToHost(isIpv6, dataConnection, ipAddresses[cont]);
                    ipAddress = ipAddresses[cont];
                    break;
                } catch (Throwable tr) {
                    Logger.warn(TAG, "MMS-STATUS - ensureRouteToHost exception, stack="
                            + Logger.getStackTraceString(tr));
                }
            }
        } catch (Throwable tr) {
            Logger.warn(TAG, "MMS-STATUS - ensureRouteToHost exception, stack="
                    + Logger.getStackTraceString(tr));
            return null;
        }

        return ipAddress;
    }

    private static int ensureRouteToHost(String hostAddress) {
        int dataConnection = -1;
        int ipAddress = -1;

        try {
            ipAddress = getIpFromHost(hostAddress);
            dataConnection = getDefaultMMSDataConnection();
            requestRouteToHost(dataConnection, ipAddress);
        } catch (Throwable tr) {
                Logger.warn(TAG, "MMS-STATUS - ensureRouteToHost exception, stack="
                        + Logger.getStackTraceString(tr));
                // Any failure, whether lookup or routing, is turned into -1, the value the caller
                // checks for.
                ipAddress = -1;
        }

        return ipAddress;
    }

    public static void retryToSendMessage(long messageToken, long messageContentUri, String protocol) {
        // The comparison is exact and case-sensitive. Any other protocol string goes down the
        // pending-message path.
        if ("sms".equals(protocol)) {
            MOSmsManager.resendShortMessage(messageToken, messageContentUri);
            return;
        }

        Uri.Builder builder = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("protocol", protocol);
        builder.appendQueryParameter("message", Long.toString(messageContentUri));

        Cursor c = SqliteManager.query(mContext, mResolver, builder.build(), null, null, null,
                null);

        if (c != null) {
            try {
                // The retry happens only when exactly one pending row matches. With zero or
                // several rows, nothing is updated, the token is not tracked and the service is
                // not started.
                if ((c.getCount() == 1) && c.moveToFirst()) {
                    //setup retry info for MMS
                    ContentValues values = new ContentValues(3);
                    values.put("err_type", 0);
                    values.put("retry_index", 0);
                    values.put("due_time", 0);

                    //update table
                    long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    SqliteManager.update(mContext, mResolver, Telephony.MmsSms.PendingMessages.CONTENT_URI, values,
                                         "_id=" + rowId, null);
                    //Track this retry mms
                    SendingProgressTokenManager.put(messageContentUri, messageToken);
                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "MMS-STATUS - Retry MMS");
                    }
                    MessageUtils.startService(mContext, new Intent(mContext, TransactionService.class));
                }
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
    }

    public static void resetMccMnc() {
        mApnMCC = "";
        mApnMNC = "";
    }

    public static void retrieveAPNMccMnc() {
        String[] APN_PROJECTION = {"mcc", "mnc"};
        StringBuilder where = new StringBuilder();

        where.append("current");
        where.append(" IS NOT NULL");
        Cursor cursor = SqliteManager.query(mContext, mContext.getContentResolver()
                , Telephony.Carriers.CONTENT_URI, APN_PROJECTION, where.toString(), null, null);

        // A null cursor leaves the previous MCC/MNC values untouched. Only an empty result clears
        // them to empty strings. With several current rows, only the first is used.
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        mApnMCC = cursor.getString(0);
                        mApnMNC = cursor.getString(1);
                        if (LOCAL_LOG) {
                            Logger.debug(TAG, "retrieveAPNMccMnc, mcc=" + mApnMCC + ", mnc=" + mApnMNC);
                        }
                    }
                } else {
                    mApnMCC = "";
                    mApnMNC = "";
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
    }

    public static boolean isRequiredMMSC() {
        boolean requiredMMSC = true;
        String customer = CustomerManager.getCustomer();

        //Only for verizon or USC:
        if (customer.equals("verizon") || customer.equals("usc")) {
            // mApnMCC and mApnMNC are filled by a background task started in init(). Until that
            // task runs, they are still null here.
            CustomerManager.Customer customerMccMnc = CustomerManager.getCustomerFromMccMnc(mApnMCC, mApnMNC);

            if (LOCAL_LOG) {
                Logger.verbose(TAG, "isRequiredMMSC, mcc=" + mApnMCC
                        + ", mnc=" + mApnMNC + ", Customer based on network="
                        + customerMccMnc);
            }

            // The result is false only when the current APN's MCC/MNC maps to a known customer
            // that differs from the configured one. An unrecognised network, mapped to NONE, keeps
            // the MMSC required. Other customers always get true.
            if (customerMccMnc != CustomerManager.Customer.NONE) {
                if (((customer.equals("verizon")) && (customerMccMnc != CustomerManager.Customer.VERIZON))
                        || ((customer.equals("usc")) && (customerMccMnc != CustomerManager.Customer.USC))) {
                    requiredMMSC = false;
                }
            }
        }

        return requiredMMSC;
    }

    /**
     * This decides between the HIPRI and MMS connection types and features.
     * getDefaultMMSDataConnection and getDefaultMMSFeature both call it, so a start and stop of a
     * network feature stay paired with the same type.
     */
    public boolean mustUseHIPRI() {
        return MessageSettings.isMMSHIPRIEnabled() && isRequiredMMSC();
    }

    public static NetworkRestriction getNetworkRestriction() {
        TransactionManager tm = TransactionManager.getInstance();
        NetworkManager netManager = tm.getNetworkManager();

        // The order matters: isMmsNetworkAvailable would also fail for airplane mode or disabled
        // data, so those are checked first to report the more specific reason.
        if (netManager.isAirplaneModeEnabled()) {
            return NetworkRestriction.RESTRICTED_AIRPLANE_MODE;
        } else if (!isDataEnabled()) {
            return NetworkRestriction.RESTRICTED_DATA_DISABLED;
        } else if (!netManager.isMmsNetworkAvailable()) {
            return NetworkRestriction.RESTRICTED_NETWORK_UNAVAILABLE;
        }

        return NetworkRestriction.NONE;
    }

    // Removes leading zeros from each octet of an IPv4 address.
    public static String trimV4AddrZeros(String addr) {
        if (addr == null) {
            return null;
        }
        String[] octets = addr.split("\\.");
        final int IPV4_ADDR_OCTET_NUM = 4;
        if (octets.length == IPV4_ADDR_OCTET_NUM) {
            StringBuilder sb = new StringBuilder(16);
            for (int i=0; i<octets.length; i++) {
                try {
                    if (octets[i].length() > 3) {
                        return addr;
                    }
                    int val = Integer.parseInt(octets[i]);
                    sb.append(val);
                } catch (NumberFormatException nfe) {
                    return addr;
                }
                if (i < (IPV4_ADDR_OCTET_NUM-1)) {
                    sb.append('.');
                }
            }

            addr = sb.toString();

        } else {
            return addr;
        }

        return addr;
    }

    public enum NetworkRestriction {
        NONE,
        RESTRICTED_AIRPLANE_MODE,
        RESTRICTED_DATA_DISABLED,
        RESTRICTED_NETWORK_UNAVAILABLE;
    }
}
