/*
 * Tests the client side of POIHsmManage: singleton and looper-based event delivery, listener
 * registration rules, key loading with check values, variants, protect keys and TR-31 blocks,
 * symmetric crypto, MAC, DUKPT, online and offline PIN entry, and erase. Every test starts from a
 * new service, and most load keys at index 1 through load. Cipher results are compared with the
 * base class's jdk helper, in which these 16-byte keys mean two-key 3DES unless an AES mode is
 * named. Asynchronous results are read from the Recorder after idle.
 */
package com.gardazo.xpos.security;

import static com.gardazo.xpos.security.POIHsmManage.*;
import static javax.crypto.Cipher.DECRYPT_MODE;
import static javax.crypto.Cipher.ENCRYPT_MODE;
import static org.junit.Assert.*;

import com.gardazo.xpos.utils.b;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Connecting, listeners, key loading, symmetric crypto, MAC, DUKPT, PIN entry and erase, with the
 * CBC iv rules.
 */
public class POIHsmManageTest extends HsmTestBase {
    static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] KEY = hex("1C2D3E4F5A6B7C8D9EAFB0C1D2E3F405");
    static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF");
    static final byte[] IV = hex("0102030405060708");
    /**
     * A 10-byte KSN; after one counter step the tests expect it to end in ...E00001.
     */
    static final byte[] KSN = hex("FFFF9876543210E00000");
    static final byte[] PAN = "4000001234567899".getBytes(StandardCharsets.US_ASCII);

    /**
     * Loads a plain key at index 1, with its length taken from the array and no check value.
     */
    void load(int type, byte[] key) {
        assertEquals(0, hsm.PedWriteKey(new PedKeyInfo(0, 0, type, 1, key.length, key), null));
    }

    @Test
    public void connectBindsLooperAndRegistersWithService() {
        assertSame(hsm, POIHsmManage.getDefault());
        // The sensor event is not seen before idle, which shows that delivery goes through the
        // main looper.
        service.triggerSensors(0x02);
        assertNull(events.last("sensor"));
        idle();
        assertEquals(0x02, events.last("sensor")[1]);
    }

    @Test
    public void listenersRegisterAndUnregisterIgnoringNullAndDuplicates() {
        // Registering null, or registering the same recorder twice, must still give exactly one
        // self-check entry; after unregistering, the count stays at 1.
        hsm.registerListener(null);
        hsm.registerListener(events);
        hsm.SysHwSelfCheck(HW_SELF_CHECK_MASK_MAG);
        idle();
        assertEquals(1, events.count("selfcheck"));
        hsm.unregisterListener(events);
        hsm.SysHwSelfCheck(HW_SELF_CHECK_MASK_MAG);
        idle();
        assertEquals(1, events.count("selfcheck"));
    }

    @Test
    public void onlyNewestListenerUnlessMultiUserCallbacksAndThrowingOneStopsNoOther() {
        // With the property unset, registering a second listener takes events away from the first.
        Recorder second = new Recorder();
        hsm.registerListener(second);
        hsm.SysHwSelfCheck(HW_SELF_CHECK_MASK_MAG);
        idle();
        assertEquals(0, events.count("selfcheck"));
        assertEquals(1, second.count("selfcheck"));

        // isSupportMultiUsersCallback reads this property on each call, so overriding it partway
        // through the test takes effect for the next dispatch.
        ShadowSystemProperties.override("persist.sys.pos.multi_users_callback", "true");
        hsm.registerListener(new Recorder() {
            @Override
            public void onHwSelfCheckRet(POIHsmManage m, int ret, int result) {
                throw new IllegalStateException("listener fails");
            }
        });
        // The throwing listener sits between second and events; both still receive the ICC result,
        // so one listener's exception does not stop delivery to the others.
        hsm.registerListener(events);
        hsm.SysHwSelfCheck(HW_SELF_CHECK_MASK_ICC);
        idle();
        assertEquals(HW_SELF_CHECK_MASK_ICC, second.last("selfcheck")[2]);
        assertEquals(HW_SELF_CHECK_MASK_ICC, events.last("selfcheck")[2]);
    }

    @Test
    public void keysLoadPlainOrUnderTmkWithKcvCheck() throws Exception {
        assertEquals(0, hsm.PedWriteKey(new PedKeyInfo(0, 0, PED_TMK, 1, 16, TMK), new PedKcvInfo(1, kcv(TMK))));
        byte[] wrapped = jdk(ENCRYPT_MODE, "ECB", TMK, null, KEY);
        // A wrong check value gives a service error, not -1, and the later PedGetKcv failure shows
        // that nothing was stored.
        int wrong = hsm.PedWriteKey(new PedKeyInfo(PED_TMK, 1, PED_TDK, 1, 16, wrapped), new PedKcvInfo(1, hex("00000000")));
        assertNotEquals(0, wrong);
        assertNotEquals(-1, wrong);
        b kcv = new b();
        assertNotEquals(0, hsm.PedGetKcv(PED_TDK, 1, null, kcv));
        assertEquals(0, hsm.PedWriteKey(new PedKeyInfo(PED_TMK, 1, PED_TDK, 1, 16, wrapped), new PedKcvInfo(1, kcv(KEY))));
        assertEquals(0, hsm.PedGetKcv(PED_TDK, 1, null, kcv));
        assertArrayEquals(kcv(KEY), out(kcv));
        // Element 1 of the write-key info reports a TDK as its destination type.
        assertEquals(PED_TDK, hsm.PedGetWriteKeyInfo()[1].dstKeyType);

        // The variant is XORed into the stored key: the first byte 0x1C XOR 0xF0 gives 0xEC, and
        // the other bytes stay the same.
        byte[] variant = hex("F0000000000000000000000000000000");
        assertEquals(0, hsm.PedWriteKeyVar(PED_TDK, 1, variant));
        hsm.PedGetKcv(PED_TDK, 1, null, kcv);
        byte[] varied = KEY.clone();
        varied[0] ^= (byte) 0xF0;
        assertArrayEquals(kcv(varied), out(kcv));

        // Decrypts the wrapped value under TMK 1 and stores the result as TMK 2, whose check value
        // then equals that of KEY.
        assertEquals(0, hsm.PedWriteProtectKey(PED_PROTECT_TYPE_DEC, 2, PED_PROTECT_WRITE_TYPE_TMK, wrapped, 1, PED_TMK));
        hsm.PedGetKcv(PED_TMK, 2, null, kcv);
        assertArrayEquals(kcv(KEY), out(kcv));
        // The plain body is 2 + 16 + 6 = 24 bytes, three whole 3DES blocks, encrypted in ECB under
        // the TMK and sent as hex text after the header.
        String body = HEX.formatHex(jdk(ENCRYPT_MODE, "ECB", TMK, null, hex("0080" + HEX.formatHex(KEY) + "000000000000")));
        byte[] tr31 = ("A0064P0TE00E0000" + body).getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, hsm.PedWriteTR31Key(tr31, 1, PED_TMK, PED_TPK, 3));
        // The Ex form takes the target type and index before the wrapping key, so this call places
        // the same key at TAK 3.
        assertEquals(0, hsm.PedWriteTR31KeyEx(tr31, PED_TAK, 3, PED_TMK, 1, PED_TMK));
        hsm.PedGetKcv(PED_TAK, 3, null, kcv);
        assertArrayEquals(kcv(KEY), out(kcv));

        hsm.PedSetWriteKeyResult(PED_WRITE_KEY_TYPE_WK, PED_WRITE_KEY_RESULT_ERROR_CHECK);
        assertEquals(PED_WRITE_KEY_RESULT_ERROR_CHECK, hsm.PedGetWriteKeyResult(PED_WRITE_KEY_TYPE_WK));
        hsm.SysSetWriteKeyResult(PED_WRITE_KEY_RESULT_OK);
        assertEquals(PED_WRITE_KEY_RESULT_OK, hsm.SysGetWriteKeyResult());
        assertEquals(0, hsm.setKeyScheme(2));
        assertEquals(2, hsm.getKeyScheme());
        // Clearing resets the scheme read back to 0.
        assertEquals(0, hsm.clearKeyScheme());
        assertEquals(0, hsm.getKeyScheme());
        assertEquals(0, hsm.PedSetKeyTag(hex("0102")));
        assertEquals(0, hsm.PedSetIntervalTime(30, 30));
    }

    @Test
    public void symmetricCryptoWithStoredOrGivenKey() throws Exception {
        load(PED_TDK, KEY);
        b enc = new b();
        for (boolean pan : new boolean[]{false, true}) {
            b dec = new b();
            // DATA is cloned because a CBC call given an IV can change the caller's input.
            assertEquals(0, pan ? hsm.PedCalDesPan(1, PED_CALC_DES_MODE_CBC_ENC, DATA.clone(), IV, enc)
                    : hsm.PedCalDes(1, PED_CALC_DES_MODE_CBC_ENC, DATA.clone(), IV, enc));
            assertArrayEquals(jdk(ENCRYPT_MODE, "CBC", KEY, IV, DATA), out(enc));
            assertEquals(0, pan ? hsm.PedCalDesPan(1, PED_CALC_DES_MODE_CBC_DEC, out(enc), IV, dec)
                    : hsm.PedCalDes(1, PED_CALC_DES_MODE_CBC_DEC, out(enc), IV, dec));
            assertArrayEquals(DATA, out(dec));
        }
        // The four-argument PedCalDesPan overload takes no IV and is used for ECB.
        assertEquals(0, hsm.PedCalDesPan(1, PED_CALC_DES_MODE_ECB_ENC, DATA, enc));
        assertArrayEquals(jdk(ENCRYPT_MODE, "ECB", KEY, null, DATA), out(enc));

        // SM4 uses the same 16-byte TDK at index 1, and the Bouncy Castle provider supplies the
        // reference cipher.
        assertEquals(0, hsm.PedCalSM4(1, PED_CALC_DES_MODE_SM4_ECB_ENC, DATA, enc));
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
        sm4.init(ENCRYPT_MODE, new SecretKeySpec(KEY, "SM4"));
        assertArrayEquals(sm4.doFinal(DATA), out(enc));

        byte[] iv16 = hex("000102030405060708090A0B0C0D0E0F");
        // PedCalcDesEx takes the key bytes directly, and the AES mode makes the 16-byte KEY an
        // AES-128 key, so jdk is called with "AESCBC".
        assertEquals(0, hsm.PedCalcDesEx(PED_CALC_DES_MODE_AES_CBC_ENC, KEY, DATA, iv16, enc));
        assertArrayEquals(jdk(ENCRYPT_MODE, "AESCBC", KEY, iv16, DATA), out(enc));
    }

    @Test
    public void cbcIvIsXoredAroundTheService() throws Exception {
        load(PED_TDK, KEY);
        b enc = new b();
        byte[] in = DATA.clone();
        // A 4-byte IV is padded with zeros to 8 bytes, A1A2A3A4 becoming A1A2A3A400000000, and the
        // caller's input array is left changed.
        assertEquals(0, hsm.PedCalDes(1, PED_CALC_DES_MODE_CBC_ENC, in, hex("A1A2A3A4"), enc));
        assertArrayEquals(jdk(ENCRYPT_MODE, "CBC", KEY, hex("A1A2A3A400000000"), DATA), out(enc));
        assertFalse(Arrays.equals(DATA, in));

        in = DATA.clone();
        // A null IV works as eight zero bytes and leaves the input unchanged.
        assertEquals(0, hsm.PedCalDes(1, PED_CALC_DES_MODE_CBC_ENC, in, null, enc));
        assertArrayEquals(jdk(ENCRYPT_MODE, "CBC", KEY, new byte[8], DATA), out(enc));
        assertArrayEquals(DATA, in);

        b failed = new b();
        // Five bytes are not a whole block, so the call fails with a service code other than -1
        // and leaves the output buffer's array null.
        int ret = hsm.PedCalDes(1, PED_CALC_DES_MODE_CBC_DEC, hex("0102030405"), IV, failed);
        assertNotEquals(0, ret);
        assertNotEquals(-1, ret);
        assertNull(failed.b);
    }

    @Test
    public void macIsCbcMacWithTheIvAndDukptMacsFollowTheKsn() throws Exception {
        load(PED_TAK, KEY);
        byte[] data = hex("0102030405060708090A");
        b mac = new b();
        assertEquals(0, hsm.PedGetMac(1, 0, data.clone(), IV, mac));
        byte[] cbc = jdk(ENCRYPT_MODE, "CBC", KEY, IV, Arrays.copyOf(data, 16));
        // Mode 0 is a CBC-MAC: the 10 data bytes are zero-padded to 16, encrypted in CBC with the
        // IV, and the last 8 bytes of the result form the MAC.
        assertArrayEquals(Arrays.copyOfRange(cbc, 8, 16), out(mac));

        // Loads a plain initial key, with source type 0, and the KSN at DUKPT index 1.
        assertEquals(0, hsm.PedWriteTIK(0, 1, 16, KEY, KSN, null));
        b first = new b(), ksn = new b(), again = new b();
        assertEquals(0, hsm.PedGetMacDukpt(1, 0, data.clone(), IV, first, ksn));
        // The MAC call also returns the KSN it used, here still the initial one, together with an
        // 8-byte MAC.
        assertArrayEquals(KSN, out(ksn));
        assertEquals(8, first.a);
        assertEquals(0, hsm.PedDukptDes(PED_DUKPT_TYPE_MAC, 1, null, 0, Arrays.copyOf(data, 10), ksn, again));
        assertFalse(Arrays.equals(out(first), out(again)));
        hsm.PedDukptIncreaseKsn(1);
        assertEquals(0, hsm.PedGetMacDukptAes(1, PED_DUKPT_TYPE_MAC, 0, data, mac, ksn));
        assertEquals(16, mac.a);
        // After one KSN step the counter ends in 01, and the AES DUKPT MAC is 16 bytes long.
        assertArrayEquals(hex("FFFF9876543210E00001"), out(ksn));
    }

    @Test
    public void dukptDerivesEachKeyFromInitialKeyAndKsn() throws Exception {
        load(PED_TMK, TMK);
        byte[] ik = KEY;
        // The initial key arrives wrapped under TMK 1 and is checked against its own KCV.
        assertEquals(0, hsm.PedWriteTIKUnderTMK(PED_TMK, 1, 0, 16, jdk(ENCRYPT_MODE, "ECB", TMK, null, ik), KSN, new PedKcvInfo(1, kcv(ik))));
        b ksn = new b(), enc = new b(), enc2 = new b(), dec = new b();
        assertEquals(0, hsm.PedGetDukptKsn(1, ksn));
        assertArrayEquals(KSN, out(ksn));
        assertEquals(0, hsm.PedDukptDes(PED_DUKPT_TYPE_DATA_REQUEST, 1, null, PED_CALC_DES_MODE_ECB_ENC, DATA, ksn, enc));
        // Encrypting with the derived key must not match encrypting with the initial key itself.
        assertFalse(Arrays.equals(jdk(ENCRYPT_MODE, "ECB", ik, null, DATA), out(enc)));
        assertEquals(0, hsm.PedDukptIncreaseKsn(1));
        // After one step, both the KSN and the ciphertext must change.
        hsm.PedDukptDes(PED_DUKPT_TYPE_DATA_REQUEST, 1, null, PED_CALC_DES_MODE_ECB_ENC, DATA, ksn, enc2);
        assertArrayEquals(hex("FFFF9876543210E00001"), out(ksn));
        assertFalse(Arrays.equals(out(enc), out(enc2)));
        // Passing the original KSN explicitly picks the key that produced enc, even though the
        // counter has already moved on.
        assertEquals(0, hsm.PedDukptDes(PED_DUKPT_TYPE_DATA_REQUEST, 1, KSN, PED_CALC_DES_MODE_ECB_DEC, out(enc), ksn, dec));
        assertArrayEquals(DATA, out(dec));

        byte[] iv16 = hex("000102030405060708090A0B0C0D0E0F");
        // The AES initial key is given a 12-byte value in place of the 10-byte KSN used for DES.
        assertEquals(0, hsm.PedWriteTIKAES(0, 2, 16, ik, hex("0102030405060708090A0B0C"), null));
        assertEquals(0, hsm.PedDukptAes(PED_DUKPT_TYPE_DATA_REQUEST, 2, null, PED_CALC_DES_MODE_CBC_ENC, DATA, iv16, ksn, enc));
        assertEquals(0, hsm.PedDukptAes(PED_DUKPT_TYPE_DATA_REQUEST, 2, null, PED_CALC_DES_MODE_CBC_DEC, out(enc), iv16, ksn, dec));
        assertArrayEquals(DATA, out(dec));
        assertEquals(0, hsm.PedEraseDukptKey(1));
        // Once erased, reading the KSN at index 1 fails.
        assertNotEquals(0, hsm.PedGetDukptKsn(1, ksn));
    }

    @Test
    public void pinEntryShowsThePadReportsKeysAndEndsWithTheEncryptedBlock() throws Exception {
        load(PED_TPK, KEY);
        byte[] layout = "3120645978".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, hsm.PedSetKeyLayout(layout, 30));
        assertEquals(0, hsm.KeyboardSwitchClearFunction(1));
        assertEquals(0, hsm.KeyboardSwitchEscFunction(1));
        // Returns 0 even with a null argument.
        assertEquals(0, hsm.PedShowPinpadDialog(null));
        service.pressKeys("1234");
        assertEquals(0, hsm.PedGetPinBlock(PED_PINBLOCK_FETCH_MODE_TPK, 1, PED_PINBLOCK_RET_TYPE_DEFAULT, PED_PINBLOCK_TPK_FMT_ISO9564_0, PAN, "4,6"));
        idle();
        assertArrayEquals(layout, (byte[]) events.last("show")[1]);
        // Four digits produce five input events.
        assertEquals(5L, events.count("input"));
        assertEquals(4, events.last("info")[2]);
        byte[] block = (byte[]) events.last("pinblock")[2];
        // ISO 9564 format 0: the PIN field (0, length 4, digits 1234, F padding) is XORed with the
        // PAN field, which is the 12 PAN digits before the check digit, 000123456789, with four
        // leading zeros.
        byte[] iso0 = hex("041234FFFFFFFFFF");
        byte[] panField = hex("0000000123456789");
        for (int i = 0; i < 8; i++) {
            iso0[i] ^= panField[i];
        }
        assertArrayEquals(iso0, jdk(DECRYPT_MODE, "ECB", KEY, null, block));

        assertEquals(0, hsm.PedGetPsamPinBlock(PED_PINBLOCK_RET_TYPE_PSAM, PED_PINBLOCK_TPK_FMT_ISO9564_2, 30, PAN, "4", hex("8020")));
        // Cancelling during an entry is reported through onError.
        assertEquals(0, hsm.PedCancelPinBlock());
        idle();
        assertNotNull(events.last("error"));

        hsm.PedWriteTIK(0, 2, 16, KEY, KSN, null);
        service.pressKeys("123456");
        assertEquals(0, hsm.PedGetPinBlock(PED_PINBLOCK_FETCH_MODE_DUKPT, 2, PED_PINBLOCK_RET_TYPE_DEFAULT, PED_PINBLOCK_DUKPT_FMT_ISO9564_0_KSN_INC, PAN, "4,6"));
        service.pressKeys("4321");
        assertEquals(0, hsm.PedTestPinBlock());
        idle();
        b ksn = new b();
        hsm.PedGetDukptKsn(2, ksn);
        assertArrayEquals(hex("FFFF9876543210E00001"), out(ksn));
        // Three PIN blocks are delivered across this test in total, and the DUKPT format advances
        // index 2's KSN once, to ...01.
        assertEquals(3L, events.count("pinblock"));
    }

    @Test
    public void offlinePinGoesPlainOrEncipheredWithTheCardKey() throws Exception {
        service.pressKeys("1234");
        assertEquals(0, hsm.PedVerifyPlainPin(PED_VERIFY_PIN_TYPE_PLAIN, 0, 30, "4"));
        idle();
        // A plain offline PIN comes back as the block 2, length 4, digits 1234, F padding.
        assertArrayEquals(hex("241234FFFFFFFFFF"), (byte[]) events.last("verify")[2]);

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair card = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) card.getPublic();
        // A 1024-bit modulus has its top bit set, so toByteArray gives 129 bytes with a leading
        // zero byte; copying bytes 1 to 128 drops that byte.
        byte[] modulus = Arrays.copyOfRange(pub.getModulus().toByteArray(), 1, 129);
        byte[] iccRandom = hex("1122334455667788");
        service.pressKeys("5678");
        assertEquals(0, hsm.PedVerifyCipherPin(PED_VERIFY_PIN_TYPE_CIPHER, 0, 30, "4", new PedRsaPinKey(modulus, pub.getPublicExponent().toByteArray(), iccRandom)));
        idle();
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(DECRYPT_MODE, card.getPrivate());
        // Decrypting the enciphered PIN with the card's private key gives 0x7F, then the 8-byte
        // PIN block, then the card random; later bytes are not checked.
        byte[] plain = rsa.doFinal((byte[]) events.last("verify")[2]);
        assertEquals(0x7F, plain[0]);
        assertArrayEquals(hex("245678FFFFFFFFFF"), Arrays.copyOfRange(plain, 1, 9));
        assertArrayEquals(iccRandom, Arrays.copyOfRange(plain, 9, 17));
    }

    @Test
    public void eraseRemovesOneKeyOrAll() {
        load(PED_TDK, KEY);
        load(PED_TAK, KEY);
        b kcv = new b();
        // Erasing TDK 1 leaves TAK 1 readable, and PedErase then removes it as well.
        assertEquals(0, hsm.PedEraseWithType(PED_TDK, 1));
        int ret = hsm.PedGetKcv(PED_TDK, 1, null, kcv);
        assertNotEquals(0, ret);
        assertNotEquals(-1, ret);
        assertEquals(0, hsm.PedGetKcv(PED_TAK, 1, null, kcv));
        assertEquals(0, hsm.PedErase());
        assertNotEquals(0, hsm.PedGetKcv(PED_TAK, 1, null, kcv));
    }
}
