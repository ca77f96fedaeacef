/*
 * Base class for the manager tests. Before each test it registers a new SecurityService object
 * under the security service name and registers a new Recorder on the shared POIHsmManage
 * singleton. Because the service object is new each time, keys and state do not carry over between
 * tests. Subclasses compare service results with the reference computations in jdk and kcv, and
 * read listener events from the Recorder after calling idle, since events travel through the main
 * looper.
 */
package com.gardazo.xpos.security;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardazo.xpos.utils.b;
import com.pos.service.security.SecurityService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers a fresh stand-in as the device's service before each test and a recorder as the
 * only listener. The POIHsmManage singleton lives on across the tests of one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HsmTestBase {
    /**
     * Used both to parse expected values and to format results, in upper case to match the hex the
     * device returns.
     */
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    SecurityService service;
    Recorder events;
    POIHsmManage hsm;

    /**
     * By default only the newest listener receives events, so registering the new Recorder here
     * makes it the one that sees this test's events.
     */
    @Before
    public void connect() {
        service = new SecurityService();
        ShadowServiceManager.addBinderService("com.pos.service.security", IPosSecurity.class, service);
        hsm = POIHsmManage.getDefault();
        events = new Recorder();
        hsm.registerListener(events);
    }

    /**
     * Runs every task queued on the main looper; Recorder entries appear only after this call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] hex(String s) {
        return HEX.parseHex(s);
    }

    /**
     * Returns null when the service left the buffer empty, as after a failed call; otherwise
     * returns exactly the first a bytes.
     */
    static byte[] out(b buf) {
        return buf.b == null ? null : java.util.Arrays.copyOf(buf.b, buf.a);
    }

    /** The JDK's own computation: 16-byte keys are 3DES, 8-byte ones DES, others AES. */
    static byte[] jdk(int op, String mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // For example, a 16-byte key with mode "CBC" gives DESede, the same key with "AESCBC"
        // gives AES, and an 8-byte key gives DES.
        String alg = key.length == 8 ? "DES" : key.length == 16 && !mode.startsWith("AES") ? "DESede" : "AES";
        if (alg.equals("DESede")) {
            // JCE DESede needs 24 bytes, so a two-key value K1K2 is extended to K1K2K1: copyOf
            // pads to 24 bytes, and the arraycopy puts the first 8 bytes into positions 16 to 23.
            key = java.util.Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        // Removing "AES" turns "AESCBC" into the mode "CBC". NoPadding means data must be a whole
        // number of cipher blocks.
        Cipher c = Cipher.getInstance(alg + "/" + mode.replace("AES", "") + "/NoPadding");
        // A null IV selects the init form without parameters, which the ECB calls use.
        if (iv == null) {
            c.init(op, new SecretKeySpec(key, alg));
        } else {
            c.init(op, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    static byte[] kcv(byte[] key) throws Exception {
        // The check value is the first 4 bytes of the key encrypting eight zero bytes in ECB, the
        // same rule the example uses.
        return java.util.Arrays.copyOf(jdk(Cipher.ENCRYPT_MODE, "ECB", key, null, new byte[8]), 4);
    }

    /**
     * Records each callback as an Object array, with the event name at index 0 and the callback's
     * arguments after it in order.
     */
    static class Recorder implements POIHsmManage.EventListener {
        final List<Object[]> log = new ArrayList<>();

        /**
         * Scans the whole log so the last matching entry wins; returns null if no such event has
         * arrived yet.
         */
        Object[] last(String name) {
            Object[] found = null;
            for (Object[] e : log) {
                if (e[0].equals(name)) {
                    found = e;
                }
            }
            return found;
        }

        long count(String name) {
            return log.stream().filter(e -> e[0].equals(name)).count();
        }

        public void onInfo(POIHsmManage m, int supportPinlen, int pinLen) {
            log.add(new Object[]{"info", supportPinlen, pinLen});
        }

        public void onError(POIHsmManage m, int code, int state) {
            log.add(new Object[]{"error", code, state});
        }

        public void onKeyboardShow(POIHsmManage m, byte[] keydata, int dataLen) {
            log.add(new Object[]{"show", keydata, dataLen});
        }

        public void onKeyboardInput(POIHsmManage m, int keyCode) {
            log.add(new Object[]{"input", keyCode});
        }

        public void onPedPinBlockRet(POIHsmManage m, int len, byte[] data) {
            log.add(new Object[]{"pinblock", len, data});
        }

        public void onPedVerifyPin(POIHsmManage m, int result, byte[] data) {
            log.add(new Object[]{"verify", result, data});
        }

        public void onHwSelfCheckRet(POIHsmManage m, int ret, int result) {
            log.add(new Object[]{"selfcheck", ret, result});
        }

        public void onHwSensorTriggered(POIHsmManage m, int mask, byte[] sensorValue, byte[] sensorTime) {
            log.add(new Object[]{"sensor", mask, sensorValue, sensorTime});
        }

        public void onPedKeyManageRet(POIHsmManage m, int result) {
            log.add(new Object[]{"keymanage", result});
        }
    }
}
