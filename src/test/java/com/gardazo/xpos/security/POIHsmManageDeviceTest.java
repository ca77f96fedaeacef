/*
 * Tests the device-side services that POIHsmManage reaches: RSA and ECC keys, SM2 and SM3, aliased
 * key entries, random bytes, tamper sensors and unlocking, key-manage passwords, identity strings
 * and app state. Results are checked against independent JDK or Bouncy Castle computations where
 * possible. Events such as sensor triggers, self checks and key-manage answers are read from the
 * Recorder after idle. The last tests swap in a service whose every call throws
 * DeadObjectException and check that each public wrapper returns its default value instead of
 * throwing.
 */
package com.gardazo.xpos.security;

import static com.gardazo.xpos.security.POIHsmManage.*;
import static javax.crypto.Cipher.ENCRYPT_MODE;
import static org.junit.Assert.*;

import android.os.DeadObjectException;

import com.gardazo.xpos.utils.b;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA, ECC, SM2/SM3, key entries, random, sensors, key manage, identity, app state and transport
 * failure, with the tamper path lines.
 */
public class POIHsmManageDeviceTest extends HsmTestBase {
    /**
     * 16 ASCII bytes, used as the message for signing, encryption and the SM2 checks.
     */
    static final byte[] MSG = "transaction 0042".getBytes(StandardCharsets.US_ASCII);

    /**
     * Returns n new, empty output buffers for calls that fill several at once.
     */
    static b[] outs(int n) {
        b[] bufs = new b[n];
        for (int i = 0; i < n; i++) {
            bufs[i] = new b();
        }
        return bufs;
    }

    static boolean verify(String alg, PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initVerify(key);
        s.update(data);
        return s.verify(signature);
    }

    @Test
    public void rsaKeysGenerateLoadAndCompute() throws Exception {
        // Index 1 holds the public half and index 2 the private half, as the later
        // getRSAPublicKey, signatureRSA and calculateRSA calls show.
        assertEquals(0, hsm.generateRSAKeys(1, 2, 1024));
        // getRSAPublicKey returns an X.509 encoding, which the JDK parses directly.
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(hsm.getRSAPublicKey(1)));
        byte[] sig = hsm.signatureRSA(2, MSG, "SHA256withRSA");
        assertTrue(verify("SHA256withRSA", pub, MSG, sig));
        assertTrue(hsm.verifyRSA(1, MSG, sig, "SHA256withRSA"));
        // The same signature must fail on a different message, so a verifyRSA that always returned
        // true would not pass.
        assertFalse(hsm.verifyRSA(1, "other".getBytes(), sig, "SHA256withRSA"));
        byte[] enc = hsm.calculateRSA(true, 1, MSG, "RSA/ECB/PKCS1Padding");
        assertArrayEquals(MSG, hsm.calculateRSA(false, 2, enc, "RSA/ECB/PKCS1Padding"));
        assertNotNull(hsm.getRSAPrivateKey(2));

        // After this call, PedReadRsaKey fills three buffers: an X.509 public key, the modulus as
        // unsigned big-endian bytes, and a third buffer expected to hold the single byte 3.
        assertEquals(0, hsm.PedGetRsaKey(1024, 3, 3));
        b[] o = outs(3);
        assertEquals(0, hsm.PedReadRsaKey(3, o[0], o[1], o[2]));
        assertArrayEquals(new byte[]{3}, out(o[2]));
        RSAPublicKey k3 = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(out(o[0])));
        assertEquals(new BigInteger(1, out(o[1])), k3.getModulus());
        // The JDK's OAEPPadding transformation defaults to SHA-1 with MGF1, so the device must
        // decrypt with those same settings for MSG to come back.
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        oaep.init(ENCRYPT_MODE, k3);
        b plain = new b();
        assertEquals(0, hsm.PedCalcRsa(3, PED_CALC_RSA_MODE_OAEP_PADDING, oaep.doFinal(MSG), plain));
        assertArrayEquals(MSG, out(plain));

        byte[] x509 = hsm.getRSAPublicKey(1);
        // The third argument is a check on the key. 32 zero bytes are rejected, while the SHA-256
        // of the X.509 bytes is accepted.
        assertNotEquals(0, hsm.PedWriteRsaKey(4, x509, new byte[32]));
        assertEquals(0, hsm.PedWriteRsaKey(4, x509, MessageDigest.getInstance("SHA-256").digest(x509)));
        // Index 4 now holds the same public key as index 1, so it accepts the signature made with
        // private index 2.
        assertTrue(hsm.verifyRSA(4, MSG, sig, "SHA256withRSA"));
        assertEquals(0, hsm.setCertificate(1, x509));
        assertArrayEquals(x509, hsm.getCertificate(1));
    }

    @Test
    public void eccKeysOnNamedOrGivenCurveSignAndReadBack() throws Exception {
        // Generates a 256-bit key on a named curve; the seventh of the eight read-back buffers
        // must hold the secp256r1 order.
        assertEquals(0, hsm.PedGetEccKey(256, 1));
        b[] c = outs(8);
        assertEquals(0, hsm.PedReadEccKey(1, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]));
        AlgorithmParameters named = AlgorithmParameters.getInstance("EC");
        named.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec p256 = named.getParameterSpec(ECParameterSpec.class);
        assertEquals(p256.getOrder(), new BigInteger(1, out(c[6])));

        // The given-curve form: length 0, with the curve parameters read from slot 1 passed in
        // explicitly, puts a new key pair in slot 2 on that same curve.
        assertEquals(0, hsm.PedGetEccKey(0, 2, out(c[1]), out(c[2]), out(c[3]), out(c[4]), out(c[5]), out(c[6])));
        b sig = new b();
        assertEquals(0, hsm.PedCalcEcc(2, MSG, sig));
        b[] k = outs(8);
        assertEquals(0, hsm.PedReadEccKey(2, k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]));
        // The public point is 65 bytes, a leading byte followed by 32-byte X and 32-byte Y, so
        // bytes 1 to 32 and 33 to 64 give the coordinates.
        byte[] w = out(k[7]);
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(w, 1, 33)), new BigInteger(1, Arrays.copyOfRange(w, 33, 65)));
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, p256));
        // The JDK's SHA256withECDSA expects a DER-encoded signature, so PedCalcEcc must return
        // DER.
        assertTrue(verify("SHA256withECDSA", pub, MSG, out(sig)));

        // Writes the curve and public point only, so slot 3 reads back with an empty first buffer
        // and signing with it fails.
        assertEquals(0, hsm.PedWriteEccKey(0, 3, out(c[1]), out(c[2]), out(c[3]), out(c[4]), out(c[5]), out(c[6]), w));
        assertEquals(0, hsm.PedReadEccKey(3, k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]));
        assertArrayEquals(w, out(k[7]));
        assertEquals(0, k[0].a);
        assertNotEquals(0, hsm.PedCalcEcc(3, MSG, sig));
    }

    @Test
    public void sm2AndSm3OnTheNationalCryptoChip() throws Exception {
        b digest = new b();
        // The SM3 digest of the ASCII bytes "abc" must equal this fixed 32-byte value.
        assertEquals(0, hsm.GmSM3Digest("abc".getBytes(StandardCharsets.US_ASCII), digest));
        assertArrayEquals(hex("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0"), out(digest));

        b prv = new b(), pub = new b(), enc = new b(), dec = new b(), e = new b(), sig = new b();
        assertEquals(0, hsm.PedGetSM2Key(1, 256, prv, pub));
        assertEquals(0, hsm.GmSM2Encrypt(out(pub), MSG, enc));
        assertEquals(0, hsm.GmSM2Decrypt(out(prv), out(enc), dec));
        assertArrayEquals(MSG, out(dec));

        byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        // The digest step takes the public key and the user ID; signing and verifying then work on
        // that digest rather than on MSG.
        assertEquals(0, hsm.GmSM2Digest(out(pub), id, MSG, e));
        assertEquals(0, hsm.GmSM2Sign(out(prv), out(e), sig));
        assertEquals(0, hsm.GmSM2Verify(out(pub), out(e), out(sig)));
        ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
        SM2Signer bc = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // The device's public key is 64 bytes of X followed by Y, so a leading 0x04 byte is added
        // to form the uncompressed point that decodePoint accepts.
        byte[] point = new byte[65];
        point[0] = 4;
        System.arraycopy(out(pub), 0, point, 1, 64);
        // Bouncy Castle computes its own digest from the same ID and MSG, so agreement shows that
        // GmSM2Digest and GmSM2Sign together follow SM2 with that ID; PlainDSAEncoding means r and
        // s are concatenated, not DER.
        bc.init(false, new ParametersWithID(new ECPublicKeyParameters(sm2.getCurve().decodePoint(point), sm2), id));
        bc.update(MSG, 0, MSG.length);
        assertTrue(bc.verifySignature(out(sig)));

        b rsp = new b();
        // The response is expected to be the command bytes followed by 9000.
        assertEquals(0, hsm.GmTransmitData(hex("00840000"), rsp));
        assertArrayEquals(hex("008400009000"), out(rsp));
        assertFalse(hsm.GmGetVersion().isEmpty());
        assertEquals(0, hsm.GmGetInfo(hex("01"), rsp));
    }

    @Test
    public void keyEntriesByAlias() {
        assertEquals(0, hsm.PedSetKeyEntry("pay.key1", hex("0102")));
        assertEquals(0, hsm.PedSetKeyEntry("pay.key2", hex("030405")));
        assertEquals(0, hsm.PedSetKeyEntry("other", hex("06")));
        b v = new b();
        assertEquals(0, hsm.PedGetKeyEntry("pay.key2", v));
        assertArrayEquals(hex("030405"), out(v));
        // Only aliases beginning with the prefix are returned, in this order, so "other" is left
        // out.
        assertArrayEquals(new String[]{"pay.key1", "pay.key2"}, hsm.PedListKeyEntry("pay."));
        assertEquals(3, hsm.PedGetKeyEntrySize("pay.key2"));
        assertEquals(0, hsm.PedDeleteKeyEntry("pay.key2"));
        int ret = hsm.PedGetKeyEntry("pay.key2", new b());
        // A missing alias gives a service error code, which must differ from -1, the value a
        // wrapper returns when the service is unreachable.
        assertNotEquals(0, ret);
        assertNotEquals(-1, ret);
    }

    @Test
    public void randomBytesOfTheAskedLength() {
        b first = new b(), second = new b();
        assertEquals(0, hsm.PedGetRandom(16, first));
        assertEquals(0, hsm.PedGetRandom(16, second));
        assertEquals(16, first.a);
        // Two 16-byte draws must differ, which catches a source that returns constant output.
        assertFalse(Arrays.equals(out(first), out(second)));
    }

    @Test
    public void tamperSensorsSelfCheckAndUnlock() throws Exception {
        // Sets sensor bits 0x104; the event's third field carries them as 4 big-endian bytes,
        // 00000104.
        service.triggerSensors(0x104);
        idle();
        assertArrayEquals(hex("00000104"), (byte[]) events.last("sensor")[2]);
        b mask = new b();
        assertEquals(0, hsm.SysSensorCheck(null, mask));
        assertArrayEquals(hex("00000104"), out(mask));
        // Acting on bit 0x100 clears it from the mask, leaving 0x104 with 0x100 removed, which is
        // 0x004.
        assertEquals(0, hsm.SysActSecurityFun(hex("00000100"), mask));
        assertArrayEquals(hex("00000004"), out(mask));
        assertEquals(0, hsm.SysHwSelfCheck(HW_SELF_CHECK_MASK_MAG | HW_SELF_CHECK_MASK_ICC));
        idle();
        // The self-check result for MAG together with ICC is expected as 0x03.
        assertEquals(0x03, events.last("selfcheck")[2]);
        assertEquals(0, hsm.SysUnlock());
        hsm.SysSensorCheck(null, mask);
        assertArrayEquals(hex("00000000"), out(mask));

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair server = g.generateKeyPair();
        // A null check value is accepted here, unlike the zero-filled check in the RSA test.
        assertEquals(0, hsm.PedWriteRsaKey(1, server.getPublic().getEncoded(), null));
        service.triggerSensors(0x02);
        b challenge = new b();
        // The 16-byte challenge is signed off-device with SHA256withRSA. The response is rejected
        // when the SHA-1 algorithm is named and accepted with SHA-256, after which the mask reads
        // zero.
        assertEquals(0, hsm.SysRemoteUnlockReq(16, challenge));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(server.getPrivate());
        s.update(out(challenge));
        byte[] response = s.sign();
        assertNotEquals(0, hsm.SysRemoteUnlockRsp(PED_REMOTE_UNLOCK_ALG_RSA1024_SHA1, response));
        assertEquals(0, hsm.SysRemoteUnlockRsp(PED_REMOTE_UNLOCK_ALG_RSA1024_SHA256, response));
        hsm.SysSensorCheck(null, mask);
        assertArrayEquals(hex("00000000"), out(mask));
    }

    @Test
    public void tamperPathLinesFallThroughToPathOne() {
        // The lines run from path n down to path 1, and path k reports bit k of the mask, so 0x104
        // marks paths 8 and 2 as errors.
        service.triggerSensors(0x104);
        String all = hsm.getTamperSensorPath(8);
        assertEquals(8, all.split("\n").length);
        assertTrue(all.startsWith("Path 8 error, please check!\nPath 7 ok\n"));
        assertEquals("Path 3 ok\nPath 2 error, please check!\nPath 1 ok\n", hsm.getTamperSensorPath(3));
        // Counts above 8 or below 1 give an empty string, and so does a dead service after gone().
        assertEquals("", hsm.getTamperSensorPath(9));
        assertEquals("", hsm.getTamperSensorPath(0));
        gone();
        assertEquals("", hsm.getTamperSensorPath(8));
    }

    @Test
    public void keyManagePasswordsFromThePressedKeys() {
        // Each round queues keys, sends one command, idles, and stores the answer taken from
        // onPedKeyManageRet.
        int[] answers = new int[7];
        String[] keys = {"1111", "2222", "1111", "1111", "0", "0", "0"};
        int[] cmds = {PED_KEY_MANAGE_CMD_ADMIN_A_KEY_NEW, PED_KEY_MANAGE_CMD_ADMIN_A_KEY, PED_KEY_MANAGE_CMD_ADMIN_A_KEY,
                PED_KEY_MANAGE_CMD_ADMIN_A_KEY_NEW, PED_KEY_MANAGE_CMD_ADMIN_A_KEY, PED_KEY_MANAGE_CMD_ADMIN_A_KEY,
                PED_KEY_MANAGE_CMD_ADMIN_A_KEY};
        for (int i = 0; i < cmds.length; i++) {
            service.pressKeys(keys[i]);
            // The call returns 0 at once; the real answer comes only through the event after idle.
            assertEquals(0, hsm.PedKeyManage(cmds[i]));
            idle();
            answers[i] = (int) events.last("keymanage")[1];
        }
        // Sequence: setting 1111 answers 0, entering 2222 answers PASSWD, entering 1111 answers 0,
        // setting 1111 again answers CHANGE_PASSWD, and the three entries of 0 answer PASSWD,
        // PASSWD and then TRY_PASSWD_EXCEED.
        assertArrayEquals(new int[]{0, PED_KEY_MANAGE_ERROR_PASSWD, 0, PED_KEY_MANAGE_ERROR_CHANGE_PASSWD,
                PED_KEY_MANAGE_ERROR_PASSWD, PED_KEY_MANAGE_ERROR_PASSWD, PED_KEY_MANAGE_ERROR_TRY_PASSWD_EXCEED}, answers);
        hsm.PedKeyManage(PED_KEY_MANAGE_CMD_KEEP_STATE);
        idle();
        assertEquals(PED_KEY_MANAGE_ERROR_PASSWD, events.last("keymanage")[1]);
    }

    @Test
    public void deviceIdentityAndEncryptedTusn() throws Exception {
        assertFalse(hsm.getManufacturer().isEmpty());
        String tusn = hsm.getTUSN();
        String factor = hsm.getFactor(1);
        // The factor must be stable for one index and differ between indexes 1 and 2.
        assertEquals(factor, hsm.getFactor(1));
        assertNotEquals(factor, hsm.getFactor(2));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(factor.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        // The encrypted TUSN must be the upper-case hex HMAC-SHA256 of the ASCII TUSN, keyed with
        // the ASCII factor.
        assertEquals(HEX.formatHex(mac.doFinal(tusn.getBytes(StandardCharsets.US_ASCII))), hsm.getEncTUSN(tusn, factor));
        assertEquals("V1.0", hsm.getVersion());
    }

    @Test
    public void appServiceStateIsSetAndReadBack() {
        hsm.SysSetAppServiceState(true);
        assertTrue(hsm.SysGetAppServiceState());
        hsm.SysSetAppServiceState(false);
        assertFalse(hsm.SysGetAppServiceState());
    }

    /**
     * Registers a proxy under the service name whose every method throws DeadObjectException, so
     * each later manager call in the same test fails in transport; the next test's connect
     * registers a working service again.
     */
    void gone() {
        IPosSecurity dead = (IPosSecurity) Proxy.newProxyInstance(IPosSecurity.class.getClassLoader(),
                new Class<?>[]{IPosSecurity.class}, (proxy, method, args) -> {
                    throw new DeadObjectException();
                });
        ShadowServiceManager.addBinderService("com.pos.service.security", IPosSecurity.class, dead);
    }

    /**
     * Checks every public instance method of POIHsmManage by reflection, so a newly added wrapper
     * is covered automatically. The skipped names are the listener methods, PedShowPinpadDialog,
     * getVersion and getTamperSensorPath, whose empty result is checked in the tamper test.
     */
    @Test
    public void everyWrapperGivesItsDefaultWhenTheServiceIsGone() throws Exception {
        gone();
        for (Method m : POIHsmManage.class.getDeclaredMethods()) {
            if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())
                    || m.getName().matches("registerListener|unregisterListener|PedShowPinpadDialog|getVersion|getTamperSensorPath")) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Arguments are 0 for int, false for boolean and null for all other parameter
                // types.
                args[i] = types[i] == int.class ? (Object) 0 : types[i] == boolean.class ? (Object) false : null;
            }
            Class<?> t = m.getReturnType();
            // Defaults: -1 for int, false for boolean, 0 for long, "" for String except
            // GmGetVersion, and null for everything else, which includes void methods because
            // invoke returns null for them.
            Object expected = t == int.class ? (Object) (-1) : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L
                    : t == String.class && !m.getName().equals("GmGetVersion") ? "" : null;
            // The method name is the assertion message, so a failure names the wrapper that did
            // not return its default.
            assertEquals(m.getName(), expected, m.invoke(hsm, args));
        }
    }
}
