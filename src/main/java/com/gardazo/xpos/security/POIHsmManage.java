/*
 * Provides one shared client for the remote security service registered as
 * "com.pos.service.security". It wraps key loading, PIN entry, MAC, DES/SM4/RSA/ECC/SM2, key-entry
 * storage and tamper-sensor calls. Most public methods look up the service binder, forward their
 * arguments unchanged and turn a RemoteException into a fixed fallback value; a few apply IV
 * chaining locally or decode a sensor bitmask. Asynchronous events travel the other way: the
 * service calls the SecurityListener stub, which wraps each event in a Message for EventHandler.
 * The handler then passes it to every registered EventListener on the looper picked at
 * construction. The listener list is the shared state, guarded by its own monitor on both the
 * registration side and the dispatch side.
 */
package com.gardazo.xpos.security;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;

import com.gardazo.xpos.b;
import com.gardazo.xpos.c;
import com.gardazo.xpos.servicemanager.POIServiceManager;
import com.gardazo.xpos.utils.e;

import java.util.ArrayList;

/**
 * Only one instance exists, because the constructor is private and the static field below builds
 * it. Every caller therefore shares its listener list, event handler and callback Binder.
 */
public class POIHsmManage {
    private static final String TAG = "POIHsmManage";
    private static final boolean DEBUG = b.b;

    /**
     * Built during class initialization, so the constructor runs on whichever thread first touches
     * this class, and that thread's looper decides where listener callbacks are delivered.
     */
    private static POIHsmManage mInstance = new POIHsmManage();
    /**
     * One Binder created in the constructor. The same object goes to every PIN-entry, PIN-verify,
     * PIN-cancel, self-check and app-state request sent to the service.
     */
    private IBinder mICallBack;
    /**
     * Stays null when neither the constructing thread nor the process has a looper;
     * SecurityListener then drops every event it receives.
     */
    private EventHandler mEventHandler;
    /**
     * The stub handed to the service. It is registered once in the constructor and again each time
     * registerListener leaves the list with exactly one entry.
     */
    private SecurityListener mSecurityListener;
    /**
     * Guarded by synchronizing on the list itself in registerListener, unregisterListener and
     * every dispatch branch of EventHandler.
     */
    private ArrayList<EventListener> mListeners = new ArrayList<EventListener>();

    /**
     * Key-type codes forwarded as plain ints. The values are not contiguous: 0x08 and 0x0A to 0x10
     * are not defined here.
     */
    public static final int PED_TLK = 0x01;
    public static final int PED_TMK = 0x02;
    public static final int PED_TPK = 0x03;
    public static final int PED_TAK = 0x04;
    public static final int PED_TDK = 0x05;
    public static final int PED_TEK = 0x06;
    public static final int PED_TIK = 0x07;
    public static final int PED_TTK = 0x09;
    public static final int PED_TRK = 0x11;

    public static final int PED_DUKPT_TYPE_MAC = 0x00;
    public static final int PED_DUKPT_TYPE_DATA_REQUEST = 0x01;
    public static final int PED_DUKPT_TYPE_DATA_RESPONSE = 0x02;
    public static final int PED_DUKPT_TYPE_PIN = 0x03;


    /**
     * PedCalDes and PedCalDesPan match on the CBC pair 0x02 and 0x03 to apply IV chaining locally;
     * the ECB values pass straight to the service.
     */
    public static final int PED_CALC_DES_MODE_ECB_DEC = 0x00;
    public static final int PED_CALC_DES_MODE_ECB_ENC = 0x01;
    public static final int PED_CALC_DES_MODE_CBC_DEC = 0x02;
    public static final int PED_CALC_DES_MODE_CBC_ENC = 0x03;

    /**
     * These carry the same four values as the DES ECB/CBC constants above, so either set selects
     * the same branch in PedCalDes.
     */
    public static final int PED_CALC_MODE_ECB_DEC = 0x00;
    public static final int PED_CALC_MODE_ECB_ENC = 0x01;
    public static final int PED_CALC_MODE_CBC_DEC = 0x02;
    public static final int PED_CALC_MODE_CBC_ENC = 0x03;

    /**
     * AES modes sit at 0x10 and SM4 modes at 0x20, with the same low-nibble layout as the DES
     * ones. None of them match the CBC cases in PedCalDes, so they reach the service with no local
     * IV handling.
     */
    public static final int PED_CALC_DES_MODE_AES_ECB_DEC = 0x10;
    public static final int PED_CALC_DES_MODE_AES_ECB_ENC = 0x11;
    public static final int PED_CALC_DES_MODE_AES_CBC_DEC = 0x12;
    public static final int PED_CALC_DES_MODE_AES_CBC_ENC = 0x13;

    public static final int PED_CALC_DES_MODE_SM4_ECB_DEC = 0x20;
    public static final int PED_CALC_DES_MODE_SM4_ECB_ENC = 0x21;
    public static final int PED_CALC_DES_MODE_SM4_CBC_DEC = 0x22;
    public static final int PED_CALC_DES_MODE_SM4_CBC_ENC = 0x23;

    public static final int PED_CALC_RSA_MODE_NO_PADDING = 0x00;
    public static final int PED_CALC_RSA_MODE_PKCS1_PADDING = 0x01;
    public static final int PED_CALC_RSA_MODE_OAEP_PADDING = 0x02;

    public static final int PED_PROTECT_TYPE_TR31 = 0x00;
    public static final int PED_PROTECT_TYPE_DEC = 0x01;

    public static final int PED_PROTECT_KEY_TYPE_MKSK = 0x00;
    public static final int PED_PROTECT_KEY_TYPE_DUKPT = 0x01;
    public static final int PED_PROTECT_KEY_TYPE_RSA = 0x02;

    public static final int PED_PROTECT_WRITE_TYPE_TLK = 0x00;
    public static final int PED_PROTECT_WRITE_TYPE_TMK = 0x01;
    public static final int PED_PROTECT_WRITE_TYPE_DUKPT = 0x02;

    public static final int PED_PINBLOCK_RET_TYPE_DEFAULT = 0x83;

    public static final int PED_PINBLOCK_RET_TYPE_PSAM = 0x92;

    public static final int PED_VERIFY_PIN_TYPE_PLAIN = 0x86;

    public static final int PED_VERIFY_PIN_TYPE_CIPHER = 0x87;

    public static final int PED_PINBLOCK_KEYBOARD_INPUT = 0x51;
    public static final int PED_PINBLOCK_KEYBOARD_SHOW = 0x55;

    public static final int PED_PINBLOCK_FETCH_MODE_TPK = 0x01;
    public static final int PED_PINBLOCK_FETCH_MODE_DUKPT = 0x02;

    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_0 = 0x00;
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_1 = 0x01;
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_2 = 0x02;
    public static final int PED_PINBLOCK_TPK_FMT_HKEPS = 0x03;

    /**
     * Each format without the KSN_INC suffix equals its suffixed counterpart plus 0x20; for
     * example, ISO9564_0 is 0x00 with the suffix and 0x20 without it.
     */
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_0_KSN_INC = 0x00;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_1_KSN_INC = 0x01;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_2_KSN_INC = 0x02;
    public static final int PED_PINBLOCK_DUKPT_FMT_HKEPS_KSN_INC = 0x03;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_0 = 0x20;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_1 = 0x21;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_2 = 0x22;
    public static final int PED_PINBLOCK_DUKPT_FMT_HKEPS = 0x23;

    /**
     * Bit flags for the mask argument of SysHwSelfCheck, and they can be OR-ed together. MAG | ICC
     * | FLASH gives 0x0B, and ALL sets all eight low bits.
     */
    public static final int HW_SELF_CHECK_MASK_MAG = 0x01;
    public static final int HW_SELF_CHECK_MASK_ICC = 0x02;
    public static final int HW_SELF_CHECK_MASK_PICC = 0x04;
    public static final int HW_SELF_CHECK_MASK_FLASH = 0x08;
    public static final int HW_SELF_CHECK_MASK_KEY = 0x10;
    public static final int HW_SELF_CHECK_MASK_ALL = 0xFF;

    public static final int PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY = 0x80;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_A_KEY = 0x81;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_B_KEY = 0x82;
    public static final int PED_KEY_MANAGE_CMD_KEEP_STATE = 0x83;
    public static final int PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY_NEW = 0x84;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_A_KEY_NEW = 0x85;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_B_KEY_NEW = 0x86;

    public static final int PED_KEY_MANAGE_ERROR_PASSWD = 0xFEA0;
    public static final int PED_KEY_MANAGE_ERROR_CHANGE_PASSWD = 0xFE9F;
    public static final int PED_KEY_MANAGE_ERROR_TRY_PASSWD_EXCEED = 0XFE9E;

    public static final int PED_WRITE_KEY_RESULT_OK = 0x00;
    public static final int PED_WRITE_KEY_RESULT_ERROR_EMPTY = 0x01;
    public static final int PED_WRITE_KEY_RESULT_ERROR_WRITE = 0x02;
    public static final int PED_WRITE_KEY_RESULT_ERROR_CHECK = 0x03;

    /**
     * SP_STATUS_UNKNOW is -1, the same value the int wrappers in this class return on a
     * RemoteException.
     */
    public static final int SP_STATUS_UNKNOW = -1;
    public static final int SP_STATUS_OK = 0x00;
    public static final int SP_STATUS_TRIGGERED = 0x01;
    public static final int SP_STATUS_LOCK = 0x02;
    public static final int SP_STATUS_KEY_WIPED = 0x03;

    public static final int PED_WRITE_KEY_TYPE_SN = 0x01;
    public static final int PED_WRITE_KEY_TYPE_WK = 0x02;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA1024_SHA1 = 0x00;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA1024_SHA256 = 0x01;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA2048_SHA1 = 0x02;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA2048_SHA256 = 0x03;

    /**
     * Message.what codes used only between SecurityListener and EventHandler. Each of the nine
     * values maps to exactly one EventListener callback.
     */
    private static final int SECURITY_MSG_ONINFO = 1;
    private static final int SECURITY_MSG_ONERROR = 2;
    private static final int SECURITY_MSG_ONKEYBOARD_SHOW = 3;
    private static final int SECURITY_MSG_ONKEYBOARD_INPUT = 4;
    private static final int SECURITY_MSG_ONPED_PINBLOCK_RET = 5;
    private static final int SECURITY_MSG_ONPED_VERIFY_PIN = 6;
    private static final int SECURITY_MSG_ONHW_SELFCHECK_RET = 7;
    private static final int SECURITY_MSG_ONHW_SENSOR_TRIGGERED = 8;
    private static final int SECURITY_MSG_ONPED_KEY_MANAGE = 9;


    /**
     * Prefers the calling thread's looper and falls back to the main looper. The service stub is
     * registered here, before any EventListener exists, so an event arriving before
     * registerListener is dispatched to an empty list.
     */
    private POIHsmManage() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            // The main looper is consulted only when the constructing thread has no looper of its
            // own.
            looper = Looper.getMainLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
        }
        mICallBack = new Binder();
        mSecurityListener = new SecurityListener();
        // A RemoteException here is swallowed. registerListener registers the stub again once the
        // first EventListener is added.
        try {
            getService().registerListener(mSecurityListener);
        } catch (RemoteException e) {
            // ignore
        }
        e.a(TAG);
    }


    /**
     * Returns the same instance on every call; the private constructor leaves no other way to
     * obtain one.
     */
    public static POIHsmManage getDefault() {
        return mInstance;
    }

    /**
     * Looks the service up by name on every call, and nothing is cached in this class. The proxy
     * comes from the generated Stub.asInterface.
     */
    private IPosSecurity getService() {
        return IPosSecurity.Stub.asInterface(ServiceManager.getService("com.pos.service.security"));
    }

    /**
     * Wraps the four-argument DES call with CBC chaining done here. For CBC encrypt the IV is
     * mixed into the input before the call, for CBC decrypt it is mixed into the output after the
     * call, and any other mode goes straight through. Both CBC paths change the caller's arrays in
     * place.
     */
    public int PedCalDes(int type, int mode, byte[] indata, byte[] iv, com.gardazo.xpos.utils.b outputbuf) {
        switch (mode) {
            case PED_CALC_DES_MODE_CBC_ENC:
                // Only the first min(iv.length, indata.length) bytes are XOR-ed. With an 8-byte iv
                // and 16-byte indata, bytes 8 to 15 stay untouched. A null iv or null indata skips
                // the XOR, and the call proceeds with the data unchanged.
                if (iv != null && indata != null) {//mode CBC,first xor iv
                    int len = 0;
                    if (iv.length > indata.length) {
                        len = indata.length;
                    } else {
                        len = iv.length;
                    }
                    for (int i = 0; i < len; i++) {
                        indata[i] = (byte) (indata[i] ^ iv[i]);
                    }
                }
                return PedCalDes(type, mode, indata, outputbuf);
            case PED_CALC_DES_MODE_CBC_DEC:
                // Decrypts first, then XORs. The IV is applied only when the service returned 0
                // and the output holder is non-null, so a failed call leaves the output as the
                // service wrote it.
                int ret = PedCalDes(type, mode, indata, outputbuf);
                if (ret == 0 && iv != null && outputbuf != null) {//mode CBC,endxor iv
                    int len = 0;
                    // The XOR length is the smaller of iv.length and outputbuf.a. For example, an
                    // 8-byte iv against an outputbuf.a of 24 touches only indexes 0 to 7 of
                    // outputbuf.b.
                    if (iv.length > outputbuf.a) {
                        len = outputbuf.a;
                    } else {
                        len = iv.length;
                    }
                    for (int i = 0; i < len; i++) {
                        outputbuf.b[i] = (byte) (outputbuf.b[i] ^ iv[i]);
                    }
                }
                return ret;
            default:
                return PedCalDes(type, mode, indata, outputbuf);
        }
    }

    /**
     * Forwards the call unchanged and returns the service's result, or -1 if the binder call
     * throws RemoteException.
     */
    public int PedCalDes(int type, int mode, byte[] indata, com.gardazo.xpos.utils.b outputbuf) {
        try {
            return getService().PedCalDes(type, mode, indata, outputbuf);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Applies the same IV handling as the five-argument PedCalDes, step for step, and ends in the
     * four-argument PedCalDesPan overload.
     */
    public int PedCalDesPan(int type, int mode, byte[] indata, byte[] iv, com.gardazo.xpos.utils.b outputbuf) {
        switch (mode) {
            case PED_CALC_DES_MODE_CBC_ENC:
                if (iv != null && indata != null) {//mode CBC,first xor iv
                    int len = 0;
                    if (iv.length > indata.length) {
                        len = indata.length;
                    } else {
                        len = iv.length;
                    }
                    for (int i = 0; i < len; i++) {
                        indata[i] = (byte) (indata[i] ^ iv[i]);
                    }
                }
                return PedCalDesPan(type, mode, indata, outputbuf);
            case PED_CALC_DES_MODE_CBC_DEC:
                int ret = PedCalDesPan(type, mode, indata, outputbuf);
                if (ret == 0 && iv != null && outputbuf != null) {//mode CBC,endxor iv
                    int len = 0;
                    if (iv.length > outputbuf.a) {
                        len = outputbuf.a;
                    } else {
                        len = iv.length;
                    }
                    for (int i = 0; i < len; i++) {
                        outputbuf.b[i] = (byte) (outputbuf.b[i] ^ iv[i]);
                    }
                }
                return ret;
            default:
                return PedCalDesPan(type, mode, indata, outputbuf);
        }
    }

    /**
     * Reaches the service's PedCalDes method, the same remote call the four-argument PedCalDes
     * makes, and returns -1 on RemoteException.
     */
    public int PedCalDesPan(int type, int mode, byte[] indata, com.gardazo.xpos.utils.b outputbuf) {
        try {
            return getService().PedCalDes(type, mode, indata, outputbuf);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Does no local IV handling: the SM4 mode value and the data go to the service exactly as
     * given.
     */
    public int PedCalSM4(int type, int mode, byte[] indata, com.gardazo.xpos.utils.b outputbuf) {
        try {
            return getService().PedCalSM4(type, mode, indata, outputbuf);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int PedWriteKey(PedKeyInfo keyinfo, PedKcvInfo kcvinfo) {
        try {
            return getService().PedWriteKey(keyinfo, kcvinfo);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Passes tlkIndex and the KSN through to the service's PedWriteTIK; the kcvinfo object is
     * forwarded alongside.
     */
    public int PedWriteTIK(int keytype, int tlkIndex, int keylen, byte[] keyvalue, byte[] ksn,
                           PedKcvInfo kcvinfo) {
        try {
            return getService().PedWriteTIK(keytype, tlkIndex, keylen, keyvalue, ksn, kcvinfo);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Calls the service's PedWriteTIKWithMode, not PedWriteTIK. tmkIndex goes in the slot where
     * PedWriteTIK takes the TLK index, and an algorithm argument is added after it.
     */
    public int PedWriteTIKUnderTMK(int keytype, int tmkIndex, int algorithm, int keylen, byte[] keyvalue, byte[] ksn,
                                   PedKcvInfo kcvinfo) {
        try {
            return getService().PedWriteTIKWithMode(keytype, tmkIndex, algorithm, keylen, keyvalue, ksn, kcvinfo);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int PedWriteTIKAES(int keyTlkType, int keyTlkNo, int keyTlkLen, byte[] indata, byte[] ksn, PedKcvInfo kcv_info) {
        try {
            return getService().PedWriteTIKAES(keyTlkType, keyTlkNo, keyTlkLen, indata, ksn, kcv_info);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Takes no output holder and returns only an int. In this class, the onPedPinBlockRet callback
     * is the path that carries PIN-block bytes, so a listener is registered beforehand. mICallBack
     * goes with the request and is the same Binder that PedCancelPinBlock sends.
     */
    public int PedGetPinBlock(int key_type, int key_index, int pintype, int mode, byte[] pan, String supportPinlen) {
        try {
            return getService().PedGetPinBlock(key_type, key_index, pintype, mode, pan, supportPinlen, mICallBack);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedShowPinpadDialog(Bundle data) {
        return 0;
    }

    /**
     * Sends mICallBack like the other PIN-entry calls; only the service's int status comes back
     * here.
     */
    public int PedTestPinBlock() {
        try {
            return getService().PedTestPinBlock(mICallBack);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Unlike PedCalDes, this XORs the IV into indata whatever the mode value is, then calls the
     * four-argument overload. indata is modified in place, and a null iv or null indata skips the
     * XOR.
     */
    public int PedGetMac(int key_index, int mode, byte[] indata, byte[] iv, com.gardazo.xpos.utils.b outputbuf) {
        if (iv != null && indata != null) {//mode CBC,first xor iv
            // Example: an 8-byte iv and a 5-byte indata give len 5, so only those 5 bytes change
            // and iv bytes 5 to 7 are not used.
            int len = 0;
            if (iv.length > indata.length) {
                len = indata.length;
            } else {
                len = iv.length;
            }
            for (int i = 0; i < len; i++) {
                indata[i] = (byte) (indata[i] ^ iv[i]);
            }
        }
        return PedGetMac(key_index, mode, indata, outputbuf);
    }

    /**
     * A plain forwarder, also used by the IV overload above; indata reaches the service exactly as
     * the caller or that overload left it.
     */
    public int PedGetMac(int key_index, int mode, byte[] indata, com.gardazo.xpos.utils.b outputbuf) {
        try {
            return getService().PedGetMac(key_index, mode, indata, outputbuf);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Applies the same pre-XOR of the IV into indata as PedGetMac, then forwards both output
     * holders, outputbuf and outKsn, to the five-argument overload.
     */
    public int PedGetMacDukpt(int key_index, int mode, byte[] indata, byte[] iv, com.gardazo.xpos.utils.b outputbuf, com.gardazo.xpos.utils.b outKsn) {
        if (iv != null && indata != null) {//mode CBC,first xor iv
            int len = 0;
            if (iv.length > indata.length) {
                len = indata.length;
            } else {
                len = iv.length;
            }
            for (int i = 0; i < len; i++) {
                indata[i] = (byte) (indata[i] ^ iv[i]);
            }
        }
        return PedGetMacDukpt(key_index, mode, indata, outputbuf, outKsn);
    }

    public int PedGetMacDukpt(int key_index, int mode, byte[] indata, com.gardazo.xpos.utils.b outputbuf, com.gardazo.xpos.utils.b outKsn) {
        try {
            return getService().PedGetMacDukpt(key_index, mode, indata, outputbuf, outKsn);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Has no iv parameter and does no local XOR. This AES variant adds a dukptType argument that
     * the other MAC overloads lack.
     */
    public int PedGetMacDukptAes(int key_index, int dukptType, int mode, byte[] indata, com.gardazo.xpos.utils.b outputbuf, com.gardazo.xpos.utils.b outKsn) {
        try {
            return getService().PedGetMacDukptAes(key_index, dukptType, mode, indata, outputbuf, outKsn);
        } catch (RemoteException e) {

        }
        return -1;
    }


    /**
     * Sends mICallBack with the request, as the other PIN-entry calls do; only the service's int
     * status comes back here.
     */
    public int PedVerifyPlainPin(int pintype, int mode, int timeout, String supportPinlen) {
        try {
            return getService().PedVerifyPlainPin(pintype, mode, timeout, supportPinlen, mICallBack);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Works like PedVerifyPlainPin but also forwards the RSA pin key object, and it reaches a
     * separate remote method.
     */
    public int PedVerifyCipherPin(int pintype, int mode, int timeout, String supportPinlen, PedRsaPinKey pinKey) {
        try {
            return getService().PedVerifyCipherPin(pintype, mode, timeout, supportPinlen, pinKey, mICallBack);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedGetKcv(int group_index, int key_index, PedKcvInfo kcvinfo, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().PedGetKcv(group_index, key_index, kcvinfo, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedWriteKeyVar(int type, int no, byte[] val) {
        try {
            return getService().PedWriteKeyVar(type, no, val);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedSetIntervalTime(int tpkTime, int takTime) {
        try {
            return getService().PedSetIntervalTime(tpkTime, takTime);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedSetKeyTag(byte[] keytag) {
        try {
            return getService().PedSetKeyTag(keytag);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedErase() {
        try {
            return getService().PedErase();
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedEraseWithType(int type, int no) {
        try {
            return getService().PedEraseWithType(type, no);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedEraseDukptKey(int groupId) {
        try {
            return getService().PedEraseDukptKey(groupId);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedGetRsaKey(int mode, int index, int flag) {
        try {
            return getService().PedGetRsaKey(mode, index, flag);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedWriteRsaKey(int index, byte[] data, byte[] checkData) {
        try {
            return getService().PedWriteRsaKey(index, data, checkData);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * The catch variable is named e1 because Java does not allow a catch parameter to reuse the
     * name of the method parameter e. The three holders are forwarded as given.
     */
    public int PedReadRsaKey(int index, com.gardazo.xpos.utils.b out_data, com.gardazo.xpos.utils.b n, com.gardazo.xpos.utils.b e) {
        try {
            return getService().PedReadRsaKey(index, out_data, n, e);
        } catch (RemoteException e1) {

        }
        return -1;
    }

    public int PedCalcRsa(int index, int mode, byte[] data, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().PedCalcRsa(index, mode, data, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedWriteProtectKey(int type, int desTlkNo, int keyType, byte[] KeyBlock, int srcTlkNo, int srcKeyType) {
        try {
            return getService().PedWriteProtectKey(type, desTlkNo, keyType, KeyBlock, srcTlkNo, srcKeyType);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedDukptDes(int type, int key_index, byte[] in_ksn, int mode, byte[] indata,
                           com.gardazo.xpos.utils.b out_ksn, com.gardazo.xpos.utils.b outputbuf) {
        try {
            return getService().PedDukptDes(type, key_index, in_ksn, mode, indata, out_ksn, outputbuf);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Unlike PedDukptDes, this one forwards an iv to the service, and no XOR is done locally.
     */
    public int PedDukptAes(int type, int key_index, byte[] in_ksn, int mode, byte[] indata, byte[] iv,
                           com.gardazo.xpos.utils.b out_ksn, com.gardazo.xpos.utils.b outputbuf) {
        try {
            return getService().PedDukptAes(type, key_index, in_ksn, mode, indata, iv, out_ksn, outputbuf);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedGetDukptKsn(int type, com.gardazo.xpos.utils.b keyInfo) {
        try {
            return getService().PedGetDukptKsn(type, keyInfo);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedDukptIncreaseKsn(int type) {
        try {
            return getService().PedDukptIncreaseKsn(type);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedGetRandom(int len, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().PedGetRandom(len, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Works like PedGetPinBlock but takes a timeout and a command APDU instead of a key type and
     * index; mICallBack is sent with it.
     */
    public int PedGetPsamPinBlock(int pintype, int mode, int timeout, byte[] pan, String supportPinlen, byte[] cmdApdu) {
        try {
            return getService().PedGetPsamPinBlock(pintype, mode, timeout, pan, supportPinlen, cmdApdu, mICallBack);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedKeyManage(int mode) {
        try {
            return getService().PedKeyManage(mode);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Sends the same mICallBack Binder used when PIN entry was started, so the service receives
     * one object for both start and cancel.
     */
    public int PedCancelPinBlock() {
        try {
            return getService().PedCancelPinBlock(mICallBack);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedSetKeyLayout(byte[] image, int timeout) {
        try {
            return getService().PedSetKeyLayout(image, timeout);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * getTamperSensorPath calls this with a null cmdData, so this class itself sends a null
     * command.
     */
    public int SysSensorCheck(byte[] cmdData, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().SysSensorCheck(cmdData, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int SysActSecurityFun(byte[] flag, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().SysActSecurityFun(flag, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * The mask is one HW_SELF_CHECK_MASK_ value or an OR of several; mICallBack is passed along
     * with it.
     */
    public int SysHwSelfCheck(int mask) {
        try {
            return getService().SysHwSelfCheck(mask, mICallBack);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Has no return value and swallows RemoteException, so the caller gets no indication of
     * whether the request reached the service.
     */
    public void SysSetAppServiceState(boolean inOrExit) {
        try {
            getService().SysSetAppServiceState(inOrExit, mICallBack);
        } catch (RemoteException e) {

        }
    }

    /**
     * false is both a possible service answer and the RemoteException fallback, so the two cannot
     * be told apart here.
     */
    public boolean SysGetAppServiceState() {
        try {
            return getService().SysGetAppServiceState();
        } catch (RemoteException e) {

        }
        return false;
    }

    /**
     * void: a failed binder call is swallowed with nothing reported to the caller.
     */
    public void SysSetWriteKeyResult(int result) {
        try {
            getService().SysSetWriteKeyResult(result);
        } catch (RemoteException e) {

        }
    }

    public int SysGetWriteKeyResult() {
        try {
            return getService().SysGetWriteKeyResult();
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int GmTransmitData(byte[] in_datas, com.gardazo.xpos.utils.b out_datas) {
        try {
            return getService().GmTransmitData(in_datas, out_datas);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int GmSM2Encrypt(byte[] in_pub_key, byte[] clear_buf, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().GmSM2Encrypt(in_pub_key, clear_buf, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int GmSM2Decrypt(byte[] in_prv_key, byte[] enc_buf, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().GmSM2Decrypt(in_prv_key, enc_buf, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int GmSM2Sign(byte[] prv_key, byte[] sm3_dgst, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().GmSM2Sign(prv_key, sm3_dgst, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int GmSM2Verify(byte[] in_pub_key, byte[] sm3_dgst, byte[] signed_buf) {
        try {
            return getService().GmSM2Verify(in_pub_key, sm3_dgst, signed_buf);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int GmSM2Digest(byte[] in_pub_key, byte[] pszId, byte[] in_data, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().GmSM2Digest(in_pub_key, pszId, in_data, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int GmSM3Digest(byte[] in_data, com.gardazo.xpos.utils.b out_data) {
        try {
            return getService().GmSM3Digest(in_data, out_data);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Returns null on RemoteException, whereas getManufacturer, getTUSN, getFactor and getEncTUSN
     * fall back to an empty string.
     */
    public String GmGetVersion() {
        try {
            return getService().GmGetVersion();
        } catch (RemoteException e) {

        }
        return null;
    }

    public int PedSetKeyEntry(String alias, byte[] keyData) {
        try {
            return getService().PedSetKeyEntry(alias, keyData);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedGetKeyEntry(String alias, com.gardazo.xpos.utils.b outData) {
        try {
            return getService().PedGetKeyEntry(alias, outData);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int SysUnlock() {
        try {
            return getService().SysUnlock();
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int SysRemoteUnlockReq(int random_len, com.gardazo.xpos.utils.b outData) {
        try {
            return getService().SysRemoteUnlockReq(random_len, outData);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int SysRemoteUnlockRsp(int alg, byte[] respData) {
        try {
            return getService().SysRemoteUnlockRsp(alg, respData);
        } catch (RemoteException e) {

        }
        return -1;
    }

    public int PedDeleteKeyEntry(String alias) {
        try {
            return getService().PedDeleteKeyEntry(alias);
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * Returns null on RemoteException, so callers check for null before iterating the result.
     */
    public String[] PedListKeyEntry(String alias) {
        try {
            return getService().PedListKeyEntry(alias);
        } catch (RemoteException e) {

        }
        return null;
    }

    /**
     * Returns 0 on RemoteException, which looks the same as a service answer of zero.
     */
    public long PedGetKeyEntrySize(String alias) {
        try {
            return getService().PedGetKeyEntrySize(alias);
        } catch (RemoteException e) {

        }
        return 0;
    }

    public int GmGetInfo(byte[] tlkVersion, com.gardazo.xpos.utils.b outData) {
        try {
            return getService().GmGetInfo(tlkVersion, outData);

        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public void PedSetWriteKeyResult(int keytype, int result) {
        try {
            getService().PedSetWriteKeyResult(keytype, result);
        } catch (RemoteException e) {
            // ignore
        }
    }

    public int PedGetWriteKeyResult(int keytype) {
        try {
            return getService().PedGetWriteKeyResult(keytype);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Returns null on RemoteException.
     */
    public PedKeyInfo[] PedGetWriteKeyInfo() {
        try {
            return getService().PedGetWriteKeyInfo();
        } catch (RemoteException e) {
            // ignore
        }
        return null;
    }

    /**
     * Takes the key bytes and an iv directly and does no local XOR, unlike PedCalDes, which chains
     * the IV itself.
     */
    public int PedCalcDesEx(int mode, byte[] key, byte[] indata, byte[] iv, com.gardazo.xpos.utils.b outputbuf) {
        try {
            return getService().PedCalcDesEx(mode, key, indata, iv, outputbuf);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int KeyboardSwitchClearFunction(int type) {
        try {
            return getService().KeyboardSwitchClearFunction(type);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int KeyboardSwitchEscFunction(int type) {
        try {
            return getService().KeyboardSwitchEscFunction(type);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Passes only mode and index. The overload below adds curve parameters and reaches a different
     * remote method, PedGetEccKeyWithParam.
     */
    public int PedGetEccKey(int mode, int index) {
        try {
            return getService().PedGetEccKey(mode, index);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int PedGetEccKey(int mode, int index, byte[] r, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] order) {
        try {
            return getService().PedGetEccKeyWithParam(mode, index, r, a, b, gx, gy, order);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int PedReadEccKey(int keyIndex, com.gardazo.xpos.utils.b prvKey, com.gardazo.xpos.utils.b prime, com.gardazo.xpos.utils.b a, com.gardazo.xpos.utils.b b, com.gardazo.xpos.utils.b gx, com.gardazo.xpos.utils.b gy, com.gardazo.xpos.utils.b order, com.gardazo.xpos.utils.b pubKey) {
        try {
            return getService().PedReadEccKey(keyIndex, prvKey, prime, a, b, gx, gy, order, pubKey);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int PedWriteEccKey(int keyType, int keyIndex, byte[] prime, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] order, byte[] pubKey) {
        try {
            return getService().PedWriteEccKey(keyType, keyIndex, prime, a, b, gx, gy, order, pubKey);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int PedCalcEcc(int keyIndex, byte[] data, com.gardazo.xpos.utils.b outData) {
        try {
            return getService().PedCalcEcc(keyIndex, data, outData);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Returns an empty string on RemoteException.
     */
    public String getManufacturer() {
        try {
            return getService().getManufacturer();
        } catch (RemoteException e) {
            // ignore
        }
        return "";
    }

    public String getTUSN() {
        try {
            return getService().getTUSN();
        } catch (RemoteException e) {
            // ignore
        }
        return "";
    }

    public String getFactor(int type) {
        try {
            return getService().getFactor(type);
        } catch (RemoteException e) {
            // ignore
        }
        return "";
    }

    public String getEncTUSN(String sn, String factor) {
        try {
            return getService().getEncTUSN(sn, factor);
        } catch (RemoteException e) {
            // ignore
        }
        return "";
    }

    /**
     * A fixed local string; the service is not contacted.
     */
    public String getVersion() {
        return "V1.0";
    }

    /**
     * Builds one report line per tamper path, from path down to 1, using the bits of a fresh
     * SysSensorCheck answer. It returns an empty string when sensorValue is empty or path is
     * outside 1 to 8. ret only goes into the message text, and the branch taken depends on
     * sensorValue alone.
     */
    public String getTamperSensorPath(int path) {
        StringBuilder sb = new StringBuilder();

        com.gardazo.xpos.utils.b out_data = new com.gardazo.xpos.utils.b();
        int ret = SysSensorCheck(null, out_data);
        c.b(TAG, "getTamperSensorPath ret = " + ret + ", rspBuf.len = " + out_data.a);
        String sensorValue = e.d(out_data.b);
        c.b(TAG, "getTamperSensorPath sensorValue = " + sensorValue);
        // When sensorValue is empty, the decoding is skipped and sb stays empty.
        if (!TextUtils.isEmpty(sensorValue)) {
            // first four bytes hold the big-endian trigger mask
            int triggerMask = 0;
            // Example: bytes 00 00 01 04 give triggerMask 0x00000104.
            triggerMask += (out_data.b[0] & 0xff) << 24;
            triggerMask += (out_data.b[1] & 0xff) << 16;
            triggerMask += (out_data.b[2] & 0xff) << 8;
            triggerMask += (out_data.b[3] & 0xff);
            // each case falls through to report all lower paths as well
            switch (path) {
                // Path N tests bit N, that is mask 1 << N, so bit 0 is never examined: path 8 is
                // 0x0100 and path 1 is 0x0002. With triggerMask 0x00000104 and path 8, the report
                // shows an error for 8, ok for 7 down to 3, an error for 2 and ok for 1.
                case 8:
                    if ((triggerMask & 0x0100) != 0) {
                        sb.append("Path 8 error, please check!\n");
                    } else {
                        sb.append("Path 8 ok\n");
                    }
                case 7:
                    if ((triggerMask & 0x0080) != 0) {
                        sb.append("Path 7 error, please check!\n");
                    } else {
                        sb.append("Path 7 ok\n");
                    }
                case 6:
                    if ((triggerMask & 0x0040) != 0) {
                        sb.append("Path 6 error, please check!\n");
                    } else {
                        sb.append("Path 6 ok\n");
                    }
                case 5:
                    if ((triggerMask & 0x0020) != 0) {
                        sb.append("Path 5 error, please check!\n");
                    } else {
                        sb.append("Path 5 ok\n");
                    }
                case 4:
                    if ((triggerMask & 0x0010) != 0) {
                        sb.append("Path 4 error, please check!\n");
                    } else {
                        sb.append("Path 4 ok\n");
                    }
                case 3:
                    if ((triggerMask & 0x0008) != 0) {
                        sb.append("Path 3 error, please check!\n");
                    } else {
                        sb.append("Path 3 ok\n");
                    }
                case 2:
                    if ((triggerMask & 0x0004) != 0) {
                        sb.append("Path 2 error, please check!\n");
                    } else {
                        sb.append("Path 2 ok\n");
                    }
                case 1:
                    if ((triggerMask & 0x0002) != 0) {
                        sb.append("Path 1 error, please check!\n");
                    } else {
                        sb.append("Path 1 ok\n");
                    }
                    // Only path 1 breaks, which lets every higher case fall through to it.
                    break;
                // A path of 0, 9 or more, or a negative value leaves sb empty, so "" is returned.
                default:
                    c.b(TAG, "getTamperSensorPath maxPath invalid, Please check!");
                    break;
            }
        }
        return sb.toString();
    }

    public int generateRSAKeys(int pubKeyIndex, int prvKeyIndex, int prvKeyBits) {
        try {
            return getService().generateRSAKeys(pubKeyIndex, prvKeyIndex, prvKeyBits);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Returns null on RemoteException; the two getters below do the same.
     */
    public byte[] getRSAPublicKey(int keyIndex) {
        try {
            return getService().getRSAPublicKey(keyIndex);
        } catch (RemoteException e) {
            // ignore
        }
        return null;
    }

    public byte[] getRSAPrivateKey(int keyIndex) {
        try {
            return getService().getRSAPrivateKey(keyIndex);
        } catch (RemoteException e) {
            // ignore
        }
        return null;
    }

    public byte[] getCertificate(int keyIndex) {
        try {
            return getService().getCertificate(keyIndex);
        } catch (RemoteException e) {
            // ignore
        }
        return null;
    }

    public int setCertificate(int keyIndex, byte[] cert) {
        try {
            return getService().setCertificate(keyIndex, cert);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }


    /**
     * rsaMode is a String here, unlike the int mode that PedCalcRsa takes; null is returned on
     * RemoteException.
     */
    public byte[] calculateRSA(boolean isPubKey, int keyIndex, byte[] src, String rsaMode) {
        try {
            return getService().calculateRSA(isPubKey, keyIndex, src, rsaMode);
        } catch (RemoteException e) {
            // ignore
        }
        return null;
    }


    public byte[] signatureRSA(int prvKeyIndex, byte[] hash, String algorithm) {
        try {
            return getService().signatureRSA(prvKeyIndex, hash, algorithm);
        } catch (RemoteException e) {
            // ignore
        }
        return null;
    }

    /**
     * false doubles as the RemoteException fallback, so it does not separate a failed call from a
     * failed verification.
     */
    public boolean verifyRSA(int PubKeyIndex, byte[] hash, byte[] plain, String algorithm) {
        try {
            return getService().verifyRSA(PubKeyIndex, hash, plain, algorithm);
        } catch (RemoteException e) {
            // ignore
        }
        return false;
    }

    public int PedWriteTR31Key(byte[] keyBlock, int tr31KeyIndex, int tr31KeyDecryptType, int tr31KeyDstType, int tr31KeyDstIndex) {
        try {
            return getService().PedWriteTR31Key(keyBlock, tr31KeyIndex, tr31KeyDecryptType, tr31KeyDstType, tr31KeyDstIndex);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int PedWriteTR31KeyEx(byte[] keyBlock, int DstMKeyType, int DstMKeyIndex,
                                 int tr31KeyDecryptType, int tr31KeyDecryptIndex, int SrcKeyType) {
        try {
            return getService().PedWriteTR31KeyEx(keyBlock, DstMKeyType, DstMKeyIndex, tr31KeyDecryptType, tr31KeyDecryptIndex, SrcKeyType);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int PedGetSM2Key(int prvKeyIndex, int keyBit, com.gardazo.xpos.utils.b prvKey, com.gardazo.xpos.utils.b pubKey) {
        try {
            return getService().PedGetSM2Key(prvKeyIndex, keyBit, prvKey, pubKey);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int setKeyScheme(int keyScheme) {
        try {
            return getService().setKeyScheme(keyScheme);
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int getKeyScheme() {
        try {
            return getService().getKeyScheme();
        } catch (RemoteException e) {
            // ignore
        }
        return -1;
    }

    public int clearKeyScheme() {
        try {
            return getService().clearKeyScheme();
        } catch (RemoteException e) {
            // ignore
        }
        return -1;

    }

    /**
     * Adds one listener and re-registers the service stub whenever the list ends up with exactly
     * one entry. Without multi-user callback support, the list is emptied first, so the newest
     * listener replaces any earlier one and at most one is held.
     */
    public void registerListener(EventListener listener) {
        synchronized (mListeners) {
            if (DEBUG)
                c.a(TAG, "registerListener listener= " + listener);
            // A null listener is ignored without error.
            if (listener == null)
                return;
            if (mListeners.contains(listener)) // silently ignore duplicates
                return;

            // Example: without multi-user support, registering A and then B leaves only B. With
            // support, both stay, and each event reaches A and then B in insertion order.
            if (!POIServiceManager.getDefault().isSupportMultiUsersCallback()) {
                mListeners.clear();
            }
            mListeners.add(listener);
            // Size 1 means the list was empty before this add, which is always the case after the
            // clear above. The stub is then registered again, even though the constructor already
            // registered the same stub once.
            if (mListeners.size() == 1) {
                try {
                    getService().registerListener(mSecurityListener);
                } catch (RemoteException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Removes the listener only from the local list; the stub stays registered with the service,
     * so later events are still posted and reach the remaining listeners. Removing a null or
     * unknown listener changes nothing.
     */
    public void unregisterListener(EventListener listener) {
        if (DEBUG)
            c.a(TAG, "unregisterListener listener= " + listener);
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Callbacks run on the EventHandler's looper thread, one listener after another, while the
     * list lock is held. The POIHsmManage argument is the singleton that built the handler.
     */
    public interface EventListener {

        /**
         * supportPinlen and pinLen are the result and code ints the service passes to onInfo,
         * carried through Message arg1 and arg2.
         */
        void onInfo(POIHsmManage securityManager, int supportPinlen, int pinLen);

        void onError(POIHsmManage securityManager, int code, int currentState);

        /**
         * dataLen is the length the service supplied, not keydata.length.
         */
        void onKeyboardShow(POIHsmManage securityManager, byte[] keydata, int dataLen);

        void onKeyboardInput(POIHsmManage securityManager, int keyCode);

        void onPedPinBlockRet(POIHsmManage securityManager, int len, byte[] data);

        void onPedVerifyPin(POIHsmManage securityManager, int result, byte[] data);

        void onHwSelfCheckRet(POIHsmManage securityManager, int ret, int result);

        /**
         * sensorValue and sensorTime are the arrays the service sent, unpacked from the Bundle
         * that SecurityListener builds.
         */
        void onHwSensorTriggered(POIHsmManage securityManager, int mask, byte[] sensorValue, byte[] sensorTime);

        void onPedKeyManageRet(POIHsmManage securityManager, int result);
    }

    /**
     * Moves events from binder threads onto one looper thread, so EventListener code runs serially
     * there.
     */
    private class EventHandler extends Handler {
        private POIHsmManage mSecurityManager;

        /**
         * mSecurityManager is the object every callback receives as its first argument.
         */
        public EventHandler(POIHsmManage securityManager, Looper looper) {
            super(looper);
            mSecurityManager = securityManager;
        }

        @Override
        public void handleMessage(Message msg) {

            // Each branch holds the mListeners lock for its whole loop, so registerListener and
            // unregisterListener calls from other threads wait until dispatch ends. An unlisted
            // what value falls out of the switch with no effect.
            switch (msg.what) {
                case SECURITY_MSG_ONINFO:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            // The try sits inside the loop, so an exception from one listener is
                            // caught and the remaining listeners still get the event.
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                listener.onInfo(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onInfo failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONERROR:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                listener.onError(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onError failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONKEYBOARD_SHOW:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onKeyboardShow listener= " + listener + ", msg.arg1= " + msg.arg1);
                                // arg1 holds the length and obj holds the bytes, matching how
                                // SecurityListener.onKeyboardShow packs them.
                                listener.onKeyboardShow(mSecurityManager, (byte[]) (msg.obj), msg.arg1);
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onKeyboardShow failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONKEYBOARD_INPUT:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onKeyboardInput listener= " + listener + ", msg.arg1= " + msg.arg1);
                                listener.onKeyboardInput(mSecurityManager, msg.arg1);
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onKeyboardInput failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_PINBLOCK_RET:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onPedPinBlockRet listener= " + listener + ", msg.arg1= " + msg.arg1);
                                // The argument order here is length first and data second, the
                                // reverse of onKeyboardShow.
                                listener.onPedPinBlockRet(mSecurityManager, msg.arg1, (byte[]) (msg.obj));
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onPedPinBlockRet failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_VERIFY_PIN:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onPedVerifyPin listener= " + listener + ", msg.arg1= " + msg.arg1);
                                listener.onPedVerifyPin(mSecurityManager, msg.arg1, (byte[]) (msg.obj));
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onPedVerifyPin failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONHW_SELFCHECK_RET:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onHwSelfCheckRet listener= " + listener + ", msg.arg1= " + msg.arg1);
                                // Both ints travel in arg1 and arg2. Only this branch, onInfo and
                                // onError read arg2.
                                listener.onHwSelfCheckRet(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onHwSelfCheckRet failed", e);
                            }
                        }
                    }
                    break;

                case SECURITY_MSG_ONHW_SENSOR_TRIGGERED:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onHwSensorTriggered listener= " + listener + ", triggered= " + msg.arg1);
                                // The Bundle is read again for each listener, and its keys must
                                // match those set in SecurityListener.onHwSensorTriggered.
                                Bundle data = (Bundle) msg.obj;
                                byte[] sensorValue = data.getByteArray("sensorValue");
                                byte[] triggerTime = data.getByteArray("triggerTime");
                                listener.onHwSensorTriggered(mSecurityManager, msg.arg1, sensorValue, triggerTime);
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onHwSensorTriggered failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_KEY_MANAGE:
                    synchronized (mListeners) {
                        for (EventListener listener : mListeners) {
                            try {
                                if (DEBUG)
                                    c.a(TAG, "onPasswordManageRet listener= " + listener + ", triggered= " + msg.arg1);
                                listener.onPedKeyManageRet(mSecurityManager, msg.arg1);
                            } catch (Exception e) {
                                c.b(TAG, "Listener for onPasswordManageRet failed", e);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Called on binder threads by the service. It only packs arguments into a Message and posts
     * it, and when mEventHandler is null every event is dropped.
     */
    private class SecurityListener extends IPosSecurityListener.Stub {
        public void onInfo(int result, int code) {
            if (mEventHandler != null) {
                // result goes to arg1 and code goes to arg2, which EventHandler hands to onInfo as
                // supportPinlen and pinLen.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONINFO, result, code));
            }
        }

        public void onError(int result, int code) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONERROR, result, code));
            }
        }

        public void onKeyboardShow(byte[] data, int len) {
            if (mEventHandler != null) {
                // len goes in arg1, arg2 is 0 and unused, and the array travels as obj.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONKEYBOARD_SHOW, len, 0, data));
            }
        }

        public void onKeyboardInput(int code) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONKEYBOARD_INPUT, code, 0));
            }
        }

        public void onPedPinBlockRet(int len, byte[] data) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_PINBLOCK_RET, len, 0, data));
            }
        }

        public void onPedVerifyPin(int result, byte[] data) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_VERIFY_PIN, result, 0, data));
            }
        }

        public void onHwSelfCheckRet(int ret, int result) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONHW_SELFCHECK_RET, ret, result));
            }
        }

        /**
         * A Message has only one obj slot, so the two arrays are put into a Bundle under
         * "sensorValue" and "triggerTime"; the handler reads them back by the same keys.
         */
        public void onHwSensorTriggered(int triggered, byte[] sensorValue, byte[] triggerTime) {
            if (mEventHandler != null) {
                Bundle data = new Bundle();
                data.putByteArray("sensorValue", sensorValue);
                data.putByteArray("triggerTime", triggerTime);
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONHW_SENSOR_TRIGGERED, triggered, 0, data));
            }
        }

        public void onPedKeyManageRet(int result) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_KEY_MANAGE, result, 0));
            }
        }
    }
}
