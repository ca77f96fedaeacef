/*
 * Walks one payment flow through the POIHsmManage singleton and prints each return code and output
 * as hex. It first registers a SecurityService object under the security service name, then
 * registers a listener that prints whatever events it receives. Next it loads a TMK in plain,
 * wraps a working key under that TMK, and loads the wrapped key as TDK, TAK and TPK at index 1. It
 * then encrypts and decrypts with CBC, takes a MAC, and starts a PIN entry. Events are delivered
 * through the main looper, so the listener prints nothing until the final idle runs them.
 */
package com.gardazo.xpos.example;

import static com.gardazo.xpos.security.POIHsmManage.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardazo.xpos.security.IPosSecurity;
import com.gardazo.xpos.security.POIHsmManage;
import com.gardazo.xpos.security.PedKcvInfo;
import com.gardazo.xpos.security.PedKeyInfo;
import com.gardazo.xpos.utils.b;
import com.gardazo.xpos.utils.e;
import com.pos.service.security.SecurityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;

/**
 * Works as an app would: loads keys, encrypts, MACs and takes a PIN, printing each result. Runs
 * under Robolectric with `mvn -q test -Dtest=HsmExample`, with the stand-in as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class HsmExample {
    /**
     * Prints only the first out.a bytes of out.b, treating a null array as empty, and prints no
     * hex when out itself is null.
     */
    static void print(String what, int ret, b out) {
        System.out.println(what + ": ret=" + ret + (out == null ? "" : " " + e.d(Arrays.copyOf(out.b == null ? new byte[0] : out.b, out.a))));
    }

    @Test
    public void run() {
        // The host's part: the device's service, a person at the PIN pad, and the main looper.
        SecurityService device = new SecurityService();
        // The same name that HsmTestBase registers under, so the manager reaches this object for
        // every call that follows.
        ShadowServiceManager.addBinderService("com.pos.service.security", IPosSecurity.class, device);

        POIHsmManage hsm = POIHsmManage.getDefault();
        // Every method is implemented because the listener interface requires them; only the
        // PIN-related events and errors are printed here.
        hsm.registerListener(new EventListener() {
            public void onInfo(POIHsmManage m, int supportPinlen, int pinLen) {
                System.out.println("event onInfo: " + supportPinlen + ", " + pinLen);
            }
            public void onError(POIHsmManage m, int code, int state) {
                System.out.println("event onError: " + code + ", " + state);
            }
            public void onKeyboardShow(POIHsmManage m, byte[] keydata, int dataLen) {
                System.out.println("event onKeyboardShow: " + new String(keydata));
            }
            public void onKeyboardInput(POIHsmManage m, int keyCode) {
                System.out.println("event onKeyboardInput: " + keyCode);
            }
            public void onPedPinBlockRet(POIHsmManage m, int len, byte[] data) {
                System.out.println("event onPedPinBlockRet: " + len + " " + e.d(data));
            }
            public void onPedVerifyPin(POIHsmManage m, int result, byte[] data) {
            }
            public void onHwSelfCheckRet(POIHsmManage m, int ret, int result) {
            }
            public void onHwSensorTriggered(POIHsmManage m, int mask, byte[] sensorValue, byte[] sensorTime) {
            }
            public void onPedKeyManageRet(POIHsmManage m, int result) {
            }
        });

        // Both arrays are 16 bytes, matching the dstKeyLen of 16 given to PedWriteKey.
        byte[] tmk = {1, 35, 69, 103, -119, -85, -51, -17, -2, -36, -70, -104, 118, 84, 50, 16};
        byte[] workKey = {10, 23, 71, 46, 6, 95, 66, -27, -11, -124, -44, -27, -99, -108, -67, 73};
        // Source type 0 marks a plain key, so the TMK is stored at index 1 as given, with no check
        // value.
        print("TMK loaded in plain", hsm.PedWriteKey(new PedKeyInfo(0, 0, PED_TMK, 1, 16, tmk), null), null);
        // What a key host would send: the working key under the TMK, and its check value.
        b wrapped = new b();
        b check = new b();
        // PedCalcDesEx takes the key bytes directly rather than a key index, so this ECB
        // encryption plays the host that wraps the working key under the TMK.
        hsm.PedCalcDesEx(PED_CALC_DES_MODE_ECB_ENC, tmk, workKey, null, wrapped);
        hsm.PedCalcDesEx(PED_CALC_DES_MODE_ECB_ENC, workKey, new byte[8], null, check);
        PedKcvInfo kcv = new PedKcvInfo(1, Arrays.copyOf(check.b, 4));
        // The same wrapped bytes and the same KCV object serve all three types, so index 1 ends up
        // holding the same key value under TDK, TAK and TPK.
        for (int type : new int[]{PED_TDK, PED_TAK, PED_TPK}) {
            print("working key " + type + " loaded under the TMK", hsm.PedWriteKey(new PedKeyInfo(PED_TMK, 1, type, 1, 16, wrapped.b), kcv), null);
        }
        b out = new b();
        print("KCV of the TDK", hsm.PedGetKcv(PED_TDK, 1, null, out), out);

        byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] data = "PAY 12.50 EUR 01".getBytes();
        b enc = new b();
        // The data is 16 bytes, two whole 8-byte blocks, and a copy is passed because a call given
        // an IV can change the caller's input array, while data is still needed for the MAC.
        print("CBC encrypted", hsm.PedCalDes(1, PED_CALC_DES_MODE_CBC_ENC, data.clone(), iv, enc), enc);
        b dec = new b();
        // Only the first enc.a bytes are passed, and the same IV is used, so the result should
        // read back as the original text.
        int ret = hsm.PedCalDes(1, PED_CALC_DES_MODE_CBC_DEC, Arrays.copyOf(enc.b, enc.a), iv, dec);
        System.out.println("CBC decrypted: ret=" + ret + " " + new String(dec.b, 0, dec.a));
        // Mode 0 with the TAK at index 1; the result reuses the buffer from the KCV read.
        print("MAC", hsm.PedGetMac(1, 0, data.clone(), iv, out), out);

        // The keys are queued before the PIN request starts; the encrypted block arrives later
        // through onPedPinBlockRet rather than in the return value.
        device.pressKeys("1234");
        print("PIN entry", hsm.PedGetPinBlock(PED_PINBLOCK_FETCH_MODE_TPK, 1, PED_PINBLOCK_RET_TYPE_DEFAULT,
                PED_PINBLOCK_TPK_FMT_ISO9564_0, "4000001234567899".getBytes(), "4,6"), null);
        // Runs the queued main-looper tasks, which is when the listener's print lines appear.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
