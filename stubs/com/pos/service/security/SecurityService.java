/*
 * Stand-in for the terminal's security service, registered as "com.pos.service.security". The
 * real one is part of the device (its security processor) and can't be had here. This one keeps
 * everything in memory. Beyond IPosSecurity it has two members for the host's part: pressKeys (a
 * person at the PIN pad) and triggerSensors (the tamper sensors).
 *
 * Readings chosen where names and constants are all there is:
 * - Keys live by (type, index). PedCalDes and PedCalSM4 read `type` as the index of the PED_TDK.
 *   Mode bits as POIHsmManage's constants say; CBC runs with a zero IV; no padding.
 * - A key loaded under another (PedKeyInfo src, PedWriteTIK*, PedWriteProtectKey) is ECB-encrypted
 *   under it, DES/3DES unless the call names AES. Type 0 means a plain key.
 * - PedKcvInfo.checkMode: 0 no check, else 1 + the algorithm nibble (1 DES/3DES, 2 AES, 3 SM4);
 *   the check value is the leading bytes of a zero block encrypted under the key. PedGetKcv gives 4.
 * - PedWriteKeyVar XORs val into the stored key (a variant).
 * - MACs: CBC-MAC, zero IV, data zero-padded to whole blocks, algorithm from the mode's nibble.
 * - DUKPT, the device's own scheme in its plainest form: a group keeps its initial key and KSN;
 *   each use derives a key whose block i is the initial key's encryption of the right-aligned
 *   KSN with i and the use (PED_DUKPT_TYPE_*) XORed into its first two bytes. PedWriteTIK* take
 *   the TLK/TMK index as the group. A given in_ksn replaces the group's KSN for that call.
 * - TR-31 in its plainest form: a 16-character header whose characters 1 to 4 give the block
 *   length, then the hex of the payload (key length in bits on 2 bytes, the key, padding)
 *   ECB-encrypted under the wrapping key. No MAC.
 * - PIN pad: a digit is reported as '*', enter as 0x0D, with onInfo(PED_PINBLOCK_KEYBOARD_INPUT,
 *   length so far); onKeyboardShow carries the layout of PedSetKeyLayout. key_type is a
 *   PED_PINBLOCK_FETCH_MODE_*, the low two bits of mode the ISO 9564 format (HKEPS read as
 *   format 3), the PAN its ASCII digits. A PSAM entry returns cmdApdu then the block under TPK 1.
 *   Timeouts, pintype and tokens are not read.
 * - Offline PIN: plain gives the format 2 block; cipher gives 7F | block | ICC random | random
 *   bytes, raw RSA with the card's key.
 * - RSA: PedGetRsaKey(mode = bits, flag = public exponent, 0 for 65537); keys as X.509 / PKCS#8
 *   DER; PedWriteRsaKey's checkData, when given, is the SHA-256 of data. PedCalcRsa decrypts with
 *   the slot's private key, else encrypts with its public one. verifyRSA(hash = the signed data,
 *   plain = the signature).
 * - ECC: PedGetEccKey(mode = bits); its second form (mode not read) on the given curve; points
 *   04 | X | Y; PedCalcEcc signs SHA256withECDSA. PedWriteEccKey's keyType is not read.
 * - SM2 on sm2p256v1: public keys X | Y (or 04 | X | Y), private keys 32 bytes, ciphertext
 *   C1C2C3, signatures r | s over the digest that GmSM2Digest gives. PedGetSM2Key keeps no slot:
 *   nothing reads one back. The national-crypto chip echoes GmTransmitData with 90 00.
 * - Sensors: bit n of the mask is path n. SysActSecurityFun clears the paths its 4-byte flag
 *   names (null: all) and reports those left. SysHwSelfCheck reports each asked module passed.
 *   SysUnlock clears the mask; a remote unlock needs a signature over the last challenge by a
 *   loaded RSA public key of the size that alg names.
 * - PedKeyManage reads the next pressed keys: a _NEW command sets the password of the command 4
 *   below it, the others check it, three wrong tries lock it; KEEP_STATE tells whether the last
 *   check passed.
 * - getFactor(type): 16 hex digits of SHA-256(TUSN, type); getEncTUSN: HMAC-SHA256(factor, sn).
 * Errors return the ERR_ codes below, never -1, and leave outputs unset.
 */
package com.pos.service.security;

import static com.gardazo.xpos.security.POIHsmManage.*;
import static java.nio.charset.StandardCharsets.US_ASCII;

import android.os.IBinder;
import android.os.RemoteException;

import com.gardazo.xpos.security.IPosSecurity;
import com.gardazo.xpos.security.IPosSecurityListener;
import com.gardazo.xpos.security.PedKcvInfo;
import com.gardazo.xpos.security.PedKeyInfo;
import com.gardazo.xpos.security.PedRsaPinKey;
import com.gardazo.xpos.utils.b;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityService extends IPosSecurity.Stub {
    public static final int ERR_NO_KEY = 0xFE01;
    public static final int ERR_ARG = 0xFE02;
    public static final int ERR_CHECK = 0xFE03;
    public static final int ERR_STATE = 0xFE04;
    public static final int ERR_CANCEL = 0xFE05;

    private static final Provider BC = new BouncyCastleProvider();
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final String VERSION = "GM-STANDIN-1.0";

    private final SecureRandom random = new SecureRandom();
    private final List<IPosSecurityListener> listeners = new ArrayList<>();
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<Integer, byte[]> ksns = new HashMap<>();
    private final List<PedKeyInfo> written = new ArrayList<>();
    private final Map<Integer, Integer> writeResults = new HashMap<>();
    private final Map<Integer, PublicKey> rsaPub = new HashMap<>();
    private final Map<Integer, PrivateKey> rsaPrv = new HashMap<>();
    private final Map<Integer, byte[]> certs = new HashMap<>();
    private final Map<Integer, KeyPair> ecc = new HashMap<>();
    private final Map<String, byte[]> entries = new HashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<Integer, Integer> tries = new HashMap<>();
    private final ArrayDeque<String> pressed = new ArrayDeque<>();
    private final String tusn = String.format("%016X", random.nextLong());
    private interface Entry { void done(String digits); }
    private interface Event { void send(IPosSecurityListener l) throws RemoteException; }
    private Entry entry;
    private byte[] layout = "1234567890".getBytes(US_ASCII);
    private byte[] keyTag;
    private byte[] challenge;
    private int sysWriteResult = PED_WRITE_KEY_RESULT_ERROR_EMPTY;
    private int keyScheme;
    private int tpkInterval;
    private int takInterval;
    private int clearFunction;
    private int escFunction;
    private int sensorMask;
    private boolean lastCheck;
    private boolean appServiceState;

    /** Host side: a person presses these digits on the PIN pad, then enter. */
    public void pressKeys(String digits) {
        pressed.add(digits);
        take();
    }

    /** Host side: the tamper sensors of the paths in mask go off. */
    public void triggerSensors(int mask) {
        sensorMask |= mask;
        byte[] value = int4(sensorMask);
        byte[] time = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
        emit(l -> l.onHwSensorTriggered(mask, value, time));
    }

    @Override
    public void registerListener(IPosSecurityListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void emit(Event event) {
        for (IPosSecurityListener l : new ArrayList<>(listeners)) {
            try {
                event.send(l);
            } catch (RemoteException e) {
                listeners.remove(l);
            }
        }
    }

    private static int slot(int type, int index) {
        return type << 16 | index;
    }

    private static int put(b out, byte[] data) {
        out.a = data.length;
        out.b = data;
        return 0;
    }

    private static int result(byte[] data, b out) {
        return data == null ? ERR_ARG : put(out, data);
    }

    private static byte[] int4(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    /** mode as PED_CALC_DES_MODE_*: bit 0 encrypt, bit 1 CBC, high nibble 0 DES/3DES, 1 AES, 2 SM4. */
    private static byte[] crypt(int mode, byte[] key, byte[] data, byte[] iv) {
        try {
            int alg = mode >> 4 & 0x0F;
            String name = alg == 1 ? "AES" : alg == 2 ? "SM4" : key.length == 8 ? "DES" : "DESede";
            if (alg == 0 && key.length == 16) {
                key = Arrays.concatenate(key, Arrays.copyOf(key, 8));
            }
            String t = name + ((mode & 2) != 0 ? "/CBC/NoPadding" : "/ECB/NoPadding");
            Cipher c = alg == 2 ? Cipher.getInstance(t, BC) : Cipher.getInstance(t);
            int op = (mode & 1) != 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if ((mode & 2) != 0) {
                c.init(op, new SecretKeySpec(key, name), new IvParameterSpec(iv != null ? iv : new byte[c.getBlockSize()]));
            } else {
                c.init(op, new SecretKeySpec(key, name));
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] mac(int mode, byte[] key, byte[] data) {
        int bs = (mode & 0xF0) == 0 ? 8 : 16;
        byte[] out = data == null ? null : crypt(mode & 0xF0 | PED_CALC_DES_MODE_CBC_ENC, key, Arrays.copyOf(data, Math.max(bs, (data.length + bs - 1) / bs * bs)), null);
        return out == null ? null : Arrays.copyOfRange(out, out.length - bs, out.length);
    }

    private static byte[] kcv(int checkMode, byte[] key) {
        return crypt((checkMode - 1) << 4 | 1, key, new byte[checkMode == 1 ? 8 : 16], null);
    }

    private static boolean kcvOk(PedKcvInfo info, byte[] key) {
        if (info == null || info.checkMode == 0) {
            return true;
        }
        byte[] kcv = kcv(info.checkMode, key);
        return kcv != null && info.checkBuf != null && info.checkBuf.length > 0 && info.checkBuf.length <= kcv.length
                && Arrays.areEqual(info.checkBuf, Arrays.copyOf(kcv, info.checkBuf.length));
    }

    private byte[] unwrap(int type, int index, byte[] value, int len, boolean aes) {
        if (value == null || len <= 0 || len > value.length) {
            return null;
        }
        byte[] plain = Arrays.copyOf(value, len);
        byte[] key = keys.get(slot(type, index));
        return type == 0 ? plain : key == null ? null : crypt(aes ? PED_CALC_DES_MODE_AES_ECB_DEC : PED_CALC_DES_MODE_ECB_DEC, key, plain, null);
    }

    private int store(int type, int index, byte[] key, PedKcvInfo kcv) {
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (!kcvOk(kcv, key)) {
            return ERR_CHECK;
        }
        keys.put(slot(type, index), key);
        return 0;
    }

    private byte[] tr31(byte[] block, int type, int index) {
        try {
            String s = new String(block, US_ASCII);
            if (Integer.parseInt(s.substring(1, 5)) != s.length()) {
                return null;
            }
            byte[] p = unwrap(type, index, HEX.parseHex(s.substring(16)), (s.length() - 16) / 2, false);
            return Arrays.copyOfRange(p, 2, 2 + ((p[0] & 0xFF) << 8 | p[1] & 0xFF) / 8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public int PedWriteKey(PedKeyInfo keyinfo, PedKcvInfo kcvinfo) {
        if (keyinfo == null) {
            return ERR_ARG;
        }
        int ret = store(keyinfo.dstKeyType, keyinfo.dstKeyIndex,
                unwrap(keyinfo.srcKeyType, keyinfo.srcKeyIndex, keyinfo.dstKeyValue, keyinfo.dstKeyLen, false), kcvinfo);
        if (ret == 0) {
            written.add(keyinfo);
        }
        return ret;
    }

    @Override
    public int PedWriteKeyVar(int type, int no, byte[] val) {
        byte[] key = keys.get(slot(type, no));
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (val == null || val.length != key.length) {
            return ERR_ARG;
        }
        byte[] v = key.clone();
        for (int i = 0; i < v.length; i++) {
            v[i] ^= val[i];
        }
        keys.put(slot(type, no), v);
        return 0;
    }

    @Override
    public int PedWriteProtectKey(int type, int desTlkNo, int keyType, byte[] KeyBlock, int srcTlkNo, int srcKeyType) {
        byte[] key = type == PED_PROTECT_TYPE_TR31 ? tr31(KeyBlock, srcKeyType, srcTlkNo)
                : unwrap(srcKeyType, srcTlkNo, KeyBlock, KeyBlock == null ? 0 : KeyBlock.length, false);
        int dst = keyType == PED_PROTECT_WRITE_TYPE_TLK ? PED_TLK : keyType == PED_PROTECT_WRITE_TYPE_TMK ? PED_TMK : PED_TIK;
        int ret = store(dst, desTlkNo, key, null);
        if (ret == 0 && dst == PED_TIK) {
            ksns.put(desTlkNo, new byte[10]);
        }
        return ret;
    }

    @Override
    public int PedWriteTR31Key(byte[] keyBlock, int tr31KeyIndex, int tr31KeyDecryptType, int tr31KeyDstType, int tr31KeyDstIndex) {
        return store(tr31KeyDstType, tr31KeyDstIndex, tr31(keyBlock, tr31KeyDecryptType, tr31KeyIndex), null);
    }

    @Override
    public int PedWriteTR31KeyEx(byte[] keyBlock, int DstMKeyType, int DstMKeyIndex, int tr31KeyDecryptType, int tr31KeyDecryptIndex, int SrcKeyType) {
        return store(DstMKeyType, DstMKeyIndex, tr31(keyBlock, tr31KeyDecryptType, tr31KeyDecryptIndex), null);
    }

    @Override
    public int PedGetKcv(int group_index, int key_index, PedKcvInfo kcvinfo, b out_data) {
        byte[] key = keys.get(slot(group_index, key_index));
        if (key == null) {
            return ERR_NO_KEY;
        }
        byte[] kcv = kcv(kcvinfo == null || kcvinfo.checkMode == 0 ? 1 : kcvinfo.checkMode, key);
        return result(kcv == null ? null : Arrays.copyOf(kcv, 4), out_data);
    }

    @Override
    public PedKeyInfo[] PedGetWriteKeyInfo() {
        return written.toArray(new PedKeyInfo[0]);
    }

    @Override
    public void PedSetWriteKeyResult(int keytype, int result) {
        writeResults.put(keytype, result);
    }

    @Override
    public int PedGetWriteKeyResult(int keytype) {
        return writeResults.getOrDefault(keytype, PED_WRITE_KEY_RESULT_ERROR_EMPTY);
    }

    @Override
    public void SysSetWriteKeyResult(int result) {
        sysWriteResult = result;
    }

    @Override
    public int SysGetWriteKeyResult() {
        return sysWriteResult;
    }

    @Override
    public int PedSetKeyTag(byte[] keytag) {
        if (keytag == null) {
            return ERR_ARG;
        }
        keyTag = keytag.clone();
        return 0;
    }

    @Override
    public int PedSetIntervalTime(int tpkTime, int takTime) {
        tpkInterval = tpkTime;
        takInterval = takTime;
        return 0;
    }

    @Override
    public int setKeyScheme(int scheme) {
        keyScheme = scheme;
        return 0;
    }

    @Override
    public int getKeyScheme() {
        return keyScheme;
    }

    @Override
    public int clearKeyScheme() {
        keyScheme = 0;
        return 0;
    }

    private static int calc(byte[] key, int mode, byte[] data, byte[] iv, b out) {
        return key == null ? ERR_NO_KEY : result(crypt(mode, key, data, iv), out);
    }

    @Override
    public int PedCalDes(int type, int mode, byte[] indata, b outputbuf) {
        return calc(keys.get(slot(PED_TDK, type)), mode, indata, null, outputbuf);
    }

    @Override
    public int PedCalSM4(int type, int mode, byte[] indata, b outputbuf) {
        return calc(keys.get(slot(PED_TDK, type)), mode & 0x0F | 0x20, indata, null, outputbuf);
    }

    @Override
    public int PedCalcDesEx(int mode, byte[] key, byte[] indata, byte[] iv, b outputbuf) {
        return calc(key, mode, indata, iv, outputbuf);
    }

    @Override
    public int PedGetMac(int key_index, int mode, byte[] indata, b outputbuf) {
        byte[] key = keys.get(slot(PED_TAK, key_index));
        return key == null ? ERR_NO_KEY : result(mac(mode, key, indata), outputbuf);
    }

    private int writeTik(int type, int index, byte[] value, int len, boolean aes, byte[] ksn, PedKcvInfo kcv) {
        if (ksn == null) {
            return ERR_ARG;
        }
        int ret = store(PED_TIK, index, unwrap(type, index, value, len, aes), kcv);
        if (ret == 0) {
            ksns.put(index, ksn.clone());
        }
        return ret;
    }

    @Override
    public int PedWriteTIK(int keytype, int tlkIndex, int keylen, byte[] keyvalue, byte[] ksn, PedKcvInfo kcvinfo) {
        return writeTik(keytype, tlkIndex, keyvalue, keylen, false, ksn, kcvinfo);
    }

    @Override
    public int PedWriteTIKWithMode(int keytype, int tmkIndex, int algorithm, int keylen, byte[] keyvalue, byte[] ksn, PedKcvInfo kcvinfo) {
        return writeTik(keytype, tmkIndex, keyvalue, keylen, algorithm != 0, ksn, kcvinfo);
    }

    @Override
    public int PedWriteTIKAES(int keyTlkType, int keyTlkNo, int keyTlkLen, byte[] indata, byte[] ksn, PedKcvInfo kcv_info) {
        return writeTik(keyTlkType, keyTlkNo, indata, keyTlkLen, true, ksn, kcv_info);
    }

    private byte[] derive(int group, int use, byte[] ksn, boolean aes) {
        byte[] ik = keys.get(slot(PED_TIK, group));
        if (ik == null || ksn == null) {
            return null;
        }
        int bs = aes ? 16 : 8;
        byte[] key = new byte[ik.length];
        for (int i = 0; i < ik.length; i += bs) {
            byte[] block = new byte[bs];
            int n = Math.min(bs, ksn.length);
            System.arraycopy(ksn, ksn.length - n, block, bs - n, n);
            block[0] ^= i;
            block[1] ^= use;
            byte[] part = crypt(aes ? PED_CALC_DES_MODE_AES_ECB_ENC : PED_CALC_DES_MODE_ECB_ENC, ik, block, null);
            if (part == null) {
                return null;
            }
            System.arraycopy(part, 0, key, i, Math.min(bs, ik.length - i));
        }
        return key;
    }

    private int dukpt(int use, boolean mac, int group, byte[] inKsn, int mode, byte[] data, byte[] iv, boolean aes, b outKsn, b out) {
        byte[] ksn = inKsn != null && inKsn.length > 0 ? inKsn : ksns.get(group);
        byte[] key = derive(group, use, ksn, aes);
        if (key == null) {
            return ERR_NO_KEY;
        }
        int alg = aes ? 0x10 : 0x00;
        byte[] r = mac ? mac(alg, key, data) : crypt(mode & 0x0F | alg, key, data, iv);
        if (r == null) {
            return ERR_ARG;
        }
        put(outKsn, ksn.clone());
        return put(out, r);
    }

    @Override
    public int PedDukptDes(int type, int key_index, byte[] in_ksn, int mode, byte[] indata, b out_ksn, b outputbuf) {
        return dukpt(type, type == PED_DUKPT_TYPE_MAC, key_index, in_ksn, mode, indata, null, false, out_ksn, outputbuf);
    }

    @Override
    public int PedDukptAes(int type, int key_index, byte[] in_ksn, int mode, byte[] indata, byte[] iv, b out_ksn, b outputbuf) {
        return dukpt(type, type == PED_DUKPT_TYPE_MAC, key_index, in_ksn, mode, indata, iv, true, out_ksn, outputbuf);
    }

    @Override
    public int PedGetMacDukpt(int key_index, int mode, byte[] indata, b outputbuf, b outKsn) {
        return dukpt(PED_DUKPT_TYPE_MAC, true, key_index, null, mode, indata, null, false, outKsn, outputbuf);
    }

    @Override
    public int PedGetMacDukptAes(int key_index, int dukptType, int mode, byte[] indata, b outputbuf, b outKsn) {
        return dukpt(dukptType, true, key_index, null, mode, indata, null, true, outKsn, outputbuf);
    }

    @Override
    public int PedGetDukptKsn(int type, b keyInfo) {
        byte[] ksn = ksns.get(type);
        return ksn == null ? ERR_NO_KEY : put(keyInfo, ksn.clone());
    }

    @Override
    public int PedDukptIncreaseKsn(int type) {
        byte[] ksn = ksns.get(type);
        if (ksn == null) {
            return ERR_NO_KEY;
        }
        for (int i = ksn.length - 1; i >= 0 && ++ksn[i] == 0; i--) {
            // carry into the next byte
        }
        return 0;
    }

    @Override
    public int PedEraseDukptKey(int groupId) {
        if (ksns.remove(groupId) == null) {
            return ERR_NO_KEY;
        }
        keys.remove(slot(PED_TIK, groupId));
        return 0;
    }

    @Override
    public int PedErase() {
        keys.clear();
        ksns.clear();
        written.clear();
        return 0;
    }

    @Override
    public int PedEraseWithType(int type, int no) {
        if (keys.remove(slot(type, no)) == null) {
            return ERR_NO_KEY;
        }
        if (type == PED_TIK) {
            ksns.remove(no);
        }
        return 0;
    }

    private int begin(Entry e) {
        if (entry != null) {
            return ERR_STATE;
        }
        entry = e;
        byte[] pad = layout.clone();
        emit(l -> l.onKeyboardShow(pad, pad.length));
        take();
        return 0;
    }

    private void take() {
        if (entry == null || pressed.isEmpty()) {
            return;
        }
        String digits = pressed.poll();
        for (int i = 1; i <= digits.length(); i++) {
            int len = i;
            emit(l -> l.onKeyboardInput('*'));
            emit(l -> l.onInfo(PED_PINBLOCK_KEYBOARD_INPUT, len));
        }
        emit(l -> l.onKeyboardInput(0x0D));
        Entry e = entry;
        entry = null;
        e.done(digits);
    }

    private int pinEntry(String supportPinlen, boolean verify, Function<String, byte[]> result) {
        return begin(pin -> {
            boolean allowed = supportPinlen == null ? pin.length() >= 4 && pin.length() <= 12
                    : java.util.Arrays.asList(supportPinlen.replace(" ", "").split(",")).contains(String.valueOf(pin.length()));
            byte[] r = allowed ? result.apply(pin) : null;
            if (r == null) {
                emit(l -> l.onError(ERR_CHECK, pin.length()));
            } else if (verify) {
                emit(l -> l.onPedVerifyPin(0, r));
            } else {
                emit(l -> l.onPedPinBlockRet(r.length, r));
            }
        });
    }

    /** The ISO 9564 block of format fmt (0 to 3); pan as ASCII digits, for formats 0 and 3. */
    private byte[] pinBlock(int fmt, String pin, byte[] pan) {
        StringBuilder s = new StringBuilder().append(fmt).append(Integer.toHexString(pin.length())).append(pin);
        while (s.length() < 16) {
            s.append(fmt == 1 ? Character.forDigit(random.nextInt(16), 16) : fmt == 3 ? Character.forDigit(10 + random.nextInt(6), 16) : 'F');
        }
        byte[] block = HEX.parseHex(s);
        if (fmt == 1 || fmt == 2) {
            return block;
        }
        if (pan == null || pan.length < 2) {
            return null;
        }
        String p = "000000000000" + new String(pan, 0, pan.length - 1, US_ASCII);
        byte[] field = HEX.parseHex("0000" + p.substring(p.length() - 12));
        for (int i = 0; i < 8; i++) {
            block[i] ^= field[i];
        }
        return block;
    }

    @Override
    public int PedGetPinBlock(int key_type, int key_index, int pintype, int mode, byte[] pan, String supportPinlen, IBinder token) {
        boolean dukpt = key_type == PED_PINBLOCK_FETCH_MODE_DUKPT;
        if (dukpt ? !ksns.containsKey(key_index) : !keys.containsKey(slot(PED_TPK, key_index))) {
            return ERR_NO_KEY;
        }
        return pinEntry(supportPinlen, false, pin -> {
            if (dukpt && (mode & 0x20) == 0) {
                PedDukptIncreaseKsn(key_index);
            }
            byte[] key = dukpt ? derive(key_index, PED_DUKPT_TYPE_PIN, ksns.get(key_index), false) : keys.get(slot(PED_TPK, key_index));
            byte[] block = pinBlock(mode & 3, pin, pan);
            return block == null ? null : crypt(PED_CALC_DES_MODE_ECB_ENC, key, block, null);
        });
    }

    @Override
    public int PedGetPsamPinBlock(int pintype, int mode, int timeout, byte[] pan, String supportPinlen, byte[] cmdApdu, IBinder token) {
        byte[] tpk = keys.get(slot(PED_TPK, 1));
        if (tpk == null || cmdApdu == null) {
            return tpk == null ? ERR_NO_KEY : ERR_ARG;
        }
        return pinEntry(supportPinlen, false, pin -> {
            byte[] block = pinBlock(mode & 3, pin, pan);
            return block == null ? null : Arrays.concatenate(cmdApdu, crypt(PED_CALC_DES_MODE_ECB_ENC, tpk, block, null));
        });
    }

    @Override
    public int PedTestPinBlock(IBinder token) {
        return pinEntry(null, false, pin -> new byte[0]);
    }

    @Override
    public int PedCancelPinBlock(IBinder token) {
        if (entry == null) {
            return ERR_STATE;
        }
        entry = null;
        emit(l -> l.onError(ERR_CANCEL, 0));
        return 0;
    }

    @Override
    public int PedSetKeyLayout(byte[] image, int timeout) {
        if (image == null) {
            return ERR_ARG;
        }
        layout = image.clone();
        return 0;
    }

    @Override
    public int KeyboardSwitchClearFunction(int type) {
        clearFunction = type;
        return 0;
    }

    @Override
    public int KeyboardSwitchEscFunction(int type) {
        escFunction = type;
        return 0;
    }

    @Override
    public int PedVerifyPlainPin(int pintype, int mode, int timeout, String supportPinlen, IBinder token) {
        return pinEntry(supportPinlen, true, pin -> pinBlock(2, pin, null));
    }

    @Override
    public int PedVerifyCipherPin(int pintype, int mode, int timeout, String supportPinlen, PedRsaPinKey pinKey, IBinder token) {
        if (pinKey == null || pinKey.modulus == null || pinKey.exponent == null || pinKey.iccRandom == null || pinKey.iccRandom.length != 8) {
            return ERR_ARG;
        }
        return pinEntry(supportPinlen, true, pin -> {
            byte[] m = new byte[pinKey.modulus.length];
            random.nextBytes(m);
            m[0] = 0x7F;
            System.arraycopy(pinBlock(2, pin, null), 0, m, 1, 8);
            System.arraycopy(pinKey.iccRandom, 0, m, 9, 8);
            try {
                PublicKey k = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, pinKey.modulus), new BigInteger(1, pinKey.exponent)));
                return rsa("RSA/ECB/NoPadding", k, Cipher.ENCRYPT_MODE, m);
            } catch (GeneralSecurityException e) {
                return null;
            }
        });
    }

    @Override
    public int PedKeyManage(int mode) {
        if (mode == PED_KEY_MANAGE_CMD_KEEP_STATE) {
            int r = lastCheck ? 0 : PED_KEY_MANAGE_ERROR_PASSWD;
            emit(l -> l.onPedKeyManageRet(r));
            return 0;
        }
        if (mode < PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY || mode > PED_KEY_MANAGE_CMD_ADMIN_B_KEY_NEW) {
            return ERR_ARG;
        }
        return begin(pwd -> {
            int r;
            if (mode > PED_KEY_MANAGE_CMD_KEEP_STATE) {
                int cmd = mode - 4;
                r = pwd.isEmpty() || pwd.equals(passwords.get(cmd)) ? PED_KEY_MANAGE_ERROR_CHANGE_PASSWD : 0;
                if (r == 0) {
                    passwords.put(cmd, pwd);
                    tries.remove(cmd);
                }
            } else {
                int t = tries.getOrDefault(mode, 0);
                lastCheck = t < 3 && pwd.equals(passwords.get(mode));
                tries.put(mode, lastCheck ? 0 : t + 1);
                r = lastCheck ? 0 : t + 1 >= 3 ? PED_KEY_MANAGE_ERROR_TRY_PASSWD_EXCEED : PED_KEY_MANAGE_ERROR_PASSWD;
            }
            emit(l -> l.onPedKeyManageRet(r));
        });
    }

    private static byte[] rsa(String transformation, Key key, int op, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            c.init(op, key);
            return c.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] sign(String alg, Provider provider, PrivateKey key, byte[] data) {
        try {
            Signature s = provider == null ? Signature.getInstance(alg) : Signature.getInstance(alg, provider);
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static boolean verify(String alg, PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature s = Signature.getInstance(alg);
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private int rsaPair(int pubIndex, int prvIndex, int bits, int exponent) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(exponent == 0 ? 65537 : exponent)));
            KeyPair p = g.generateKeyPair();
            rsaPub.put(pubIndex, p.getPublic());
            rsaPrv.put(prvIndex, p.getPrivate());
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return ERR_ARG;
        }
    }

    @Override
    public int PedGetRsaKey(int mode, int index, int flag) {
        return rsaPair(index, index, mode, flag);
    }

    @Override
    public int generateRSAKeys(int pubKeyIndex, int prvKeyIndex, int prvKeyBits) {
        return rsaPair(pubKeyIndex, prvKeyIndex, prvKeyBits, 0);
    }

    @Override
    public int PedWriteRsaKey(int index, byte[] data, byte[] checkData) {
        try {
            if (checkData != null && !Arrays.areEqual(checkData, MessageDigest.getInstance("SHA-256").digest(data))) {
                return ERR_CHECK;
            }
            KeyFactory f = KeyFactory.getInstance("RSA");
            try {
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) f.generatePrivate(new PKCS8EncodedKeySpec(data));
                rsaPub.put(index, f.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())));
                rsaPrv.put(index, k);
            } catch (GeneralSecurityException e) {
                rsaPub.put(index, f.generatePublic(new X509EncodedKeySpec(data)));
                rsaPrv.remove(index);
            }
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return ERR_ARG;
        }
    }

    @Override
    public int PedReadRsaKey(int index, b out_data, b n, b e) {
        RSAPublicKey k = (RSAPublicKey) rsaPub.get(index);
        if (k == null) {
            return ERR_NO_KEY;
        }
        put(n, BigIntegers.asUnsignedByteArray(k.getModulus()));
        put(e, BigIntegers.asUnsignedByteArray(k.getPublicExponent()));
        return put(out_data, k.getEncoded());
    }

    @Override
    public int PedCalcRsa(int index, int mode, byte[] data, b out_data) {
        String t = "RSA/ECB/" + (mode == PED_CALC_RSA_MODE_PKCS1_PADDING ? "PKCS1Padding"
                : mode == PED_CALC_RSA_MODE_OAEP_PADDING ? "OAEPPadding" : "NoPadding");
        PrivateKey prv = rsaPrv.get(index);
        Key key = prv != null ? prv : rsaPub.get(index);
        return key == null ? ERR_NO_KEY : result(rsa(t, key, prv != null ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, data), out_data);
    }

    @Override
    public byte[] getRSAPublicKey(int keyIndex) {
        PublicKey k = rsaPub.get(keyIndex);
        return k == null ? null : k.getEncoded();
    }

    @Override
    public byte[] getRSAPrivateKey(int keyIndex) {
        PrivateKey k = rsaPrv.get(keyIndex);
        return k == null ? null : k.getEncoded();
    }

    @Override
    public byte[] calculateRSA(boolean isPubKey, int keyIndex, byte[] src, String rsaMode) {
        Key key = isPubKey ? rsaPub.get(keyIndex) : rsaPrv.get(keyIndex);
        return key == null ? null : rsa(rsaMode, key, isPubKey ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, src);
    }

    @Override
    public byte[] signatureRSA(int prvKeyIndex, byte[] hash, String algorithm) {
        PrivateKey k = rsaPrv.get(prvKeyIndex);
        return k == null ? null : sign(algorithm, null, k, hash);
    }

    @Override
    public boolean verifyRSA(int PubKeyIndex, byte[] hash, byte[] plain, String algorithm) {
        PublicKey k = rsaPub.get(PubKeyIndex);
        return k != null && verify(algorithm, k, hash, plain);
    }

    @Override
    public byte[] getCertificate(int keyIndex) {
        return certs.get(keyIndex);
    }

    @Override
    public int setCertificate(int keyIndex, byte[] cert) {
        if (cert == null) {
            return ERR_ARG;
        }
        certs.put(keyIndex, cert.clone());
        return 0;
    }

    private static ECParameterSpec curve(byte[] p, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] order) {
        return new ECParameterSpec(new EllipticCurve(new ECFieldFp(new BigInteger(1, p)), new BigInteger(1, a), new BigInteger(1, b)),
                new ECPoint(new BigInteger(1, gx), new BigInteger(1, gy)), new BigInteger(1, order), 1);
    }

    private int eccPair(int index, int bits, ECParameterSpec spec) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
            if (spec != null) {
                g.initialize(spec, random);
            } else {
                g.initialize(bits, random);
            }
            ecc.put(index, g.generateKeyPair());
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return ERR_ARG;
        }
    }

    @Override
    public int PedGetEccKey(int mode, int index) {
        return eccPair(index, mode, null);
    }

    @Override
    public int PedGetEccKeyWithParam(int mode, int index, byte[] r, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] order) {
        try {
            return eccPair(index, 0, curve(r, a, b, gx, gy, order));
        } catch (RuntimeException e) {
            return ERR_ARG;
        }
    }

    @Override
    public int PedWriteEccKey(int keyType, int keyIndex, byte[] prime, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] order, byte[] pubKey) {
        try {
            int n = (pubKey.length - 1) / 2;
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pubKey, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(pubKey, 1 + n, pubKey.length)));
            PublicKey k = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(w, curve(prime, a, b, gx, gy, order)));
            ecc.put(keyIndex, new KeyPair(k, null));
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return ERR_ARG;
        }
    }

    @Override
    public int PedReadEccKey(int keyIndex, b prvKey, b prime, b a, b curveB, b gx, b gy, b order, b pubKey) {
        KeyPair p = ecc.get(keyIndex);
        if (p == null) {
            return ERR_NO_KEY;
        }
        ECPublicKey k = (ECPublicKey) p.getPublic();
        ECParameterSpec s = k.getParams();
        int len = (s.getCurve().getField().getFieldSize() + 7) / 8;
        put(prime, BigIntegers.asUnsignedByteArray(((ECFieldFp) s.getCurve().getField()).getP()));
        put(a, BigIntegers.asUnsignedByteArray(s.getCurve().getA()));
        put(curveB, BigIntegers.asUnsignedByteArray(s.getCurve().getB()));
        put(gx, BigIntegers.asUnsignedByteArray(s.getGenerator().getAffineX()));
        put(gy, BigIntegers.asUnsignedByteArray(s.getGenerator().getAffineY()));
        put(order, BigIntegers.asUnsignedByteArray(s.getOrder()));
        put(prvKey, p.getPrivate() == null ? new byte[0] : BigIntegers.asUnsignedByteArray(((ECPrivateKey) p.getPrivate()).getS()));
        return put(pubKey, Arrays.concatenate(new byte[]{4}, BigIntegers.asUnsignedByteArray(len, k.getW().getAffineX()),
                BigIntegers.asUnsignedByteArray(len, k.getW().getAffineY())));
    }

    @Override
    public int PedCalcEcc(int keyIndex, byte[] data, b outData) {
        KeyPair p = ecc.get(keyIndex);
        if (p == null || p.getPrivate() == null) {
            return ERR_NO_KEY;
        }
        return result(sign("SHA256withECDSA", BC, p.getPrivate(), data), outData);
    }

    private static ECPublicKeyParameters sm2Public(byte[] key) {
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(key.length == 64 ? Arrays.prepend(key, (byte) 4) : key), SM2);
    }

    private static ECPrivateKeyParameters sm2Private(byte[] key) {
        return new ECPrivateKeyParameters(new BigInteger(1, key), SM2);
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest d = new SM3Digest();
        for (byte[] p : parts) {
            d.update(p, 0, p.length);
        }
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /** SM2 on a digest that the caller made: no Z value, and the digest passed through as e. */
    private static SM2Signer digestSigner() {
        return new SM2Signer(PlainDSAEncoding.INSTANCE, new NullDigest()) {
            @Override
            protected byte[] getZ(byte[] userID) {
                return new byte[0];
            }
        };
    }

    private int sm2Crypt(boolean encrypt, byte[] key, byte[] data, b out) {
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(encrypt, encrypt ? new ParametersWithRandom(sm2Public(key), random) : sm2Private(key));
            return put(out, engine.processBlock(data, 0, data.length));
        } catch (Exception e) {
            return ERR_ARG;
        }
    }

    @Override
    public int GmSM2Encrypt(byte[] in_pub_key, byte[] clear_buf, b out_data) {
        return sm2Crypt(true, in_pub_key, clear_buf, out_data);
    }

    @Override
    public int GmSM2Decrypt(byte[] in_prv_key, byte[] enc_buf, b out_data) {
        return sm2Crypt(false, in_prv_key, enc_buf, out_data);
    }

    @Override
    public int GmSM2Sign(byte[] prv_key, byte[] sm3_dgst, b out_data) {
        try {
            SM2Signer s = digestSigner();
            s.init(true, new ParametersWithRandom(sm2Private(prv_key), random));
            s.update(sm3_dgst, 0, sm3_dgst.length);
            return put(out_data, s.generateSignature());
        } catch (Exception e) {
            return ERR_ARG;
        }
    }

    @Override
    public int GmSM2Verify(byte[] in_pub_key, byte[] sm3_dgst, byte[] signed_buf) {
        try {
            SM2Signer s = digestSigner();
            s.init(false, sm2Public(in_pub_key));
            s.update(sm3_dgst, 0, sm3_dgst.length);
            return s.verifySignature(signed_buf) ? 0 : ERR_CHECK;
        } catch (RuntimeException e) {
            return ERR_ARG;
        }
    }

    @Override
    public int GmSM2Digest(byte[] in_pub_key, byte[] pszId, byte[] in_data, b out_data) {
        try {
            byte[][] z = new byte[1][];
            new SM2Signer() {
                @Override
                protected byte[] getZ(byte[] userID) {
                    return z[0] = super.getZ(userID);
                }
            }.init(false, new ParametersWithID(sm2Public(in_pub_key), pszId));
            return put(out_data, sm3(z[0], in_data));
        } catch (RuntimeException e) {
            return ERR_ARG;
        }
    }

    @Override
    public int GmSM3Digest(byte[] in_data, b out_data) {
        return in_data == null ? ERR_ARG : put(out_data, sm3(in_data));
    }

    @Override
    public int PedGetSM2Key(int prvKeyIndex, int keyBit, b prvKey, b pubKey) {
        if (keyBit != 256) {
            return ERR_ARG;
        }
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(SM2, random));
        AsymmetricCipherKeyPair p = g.generateKeyPair();
        put(prvKey, BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) p.getPrivate()).getD()));
        return put(pubKey, Arrays.copyOfRange(((ECPublicKeyParameters) p.getPublic()).getQ().getEncoded(false), 1, 65));
    }

    @Override
    public int GmTransmitData(byte[] in_datas, b out_datas) {
        return in_datas == null ? ERR_ARG : put(out_datas, Arrays.concatenate(in_datas, new byte[]{(byte) 0x90, 0x00}));
    }

    @Override
    public String GmGetVersion() {
        return VERSION;
    }

    @Override
    public int GmGetInfo(byte[] tlkVersion, b outData) {
        return put(outData, Arrays.concatenate(VERSION.getBytes(US_ASCII), tlkVersion));
    }

    @Override
    public int PedSetKeyEntry(String alias, byte[] keyData) {
        if (alias == null || keyData == null) {
            return ERR_ARG;
        }
        entries.put(alias, keyData.clone());
        return 0;
    }

    @Override
    public int PedGetKeyEntry(String alias, b outData) {
        byte[] v = entries.get(alias);
        return v == null ? ERR_NO_KEY : put(outData, v.clone());
    }

    @Override
    public int PedDeleteKeyEntry(String alias) {
        return entries.remove(alias) == null ? ERR_NO_KEY : 0;
    }

    @Override
    public String[] PedListKeyEntry(String alias) {
        return entries.keySet().stream().filter(a -> alias == null || a.startsWith(alias)).sorted().toArray(String[]::new);
    }

    @Override
    public long PedGetKeyEntrySize(String alias) {
        byte[] v = entries.get(alias);
        return v == null ? 0 : v.length;
    }

    @Override
    public int PedGetRandom(int len, b out_data) {
        if (len <= 0) {
            return ERR_ARG;
        }
        byte[] r = new byte[len];
        random.nextBytes(r);
        return put(out_data, r);
    }

    @Override
    public int SysSensorCheck(byte[] cmdData, b out_data) {
        return put(out_data, int4(sensorMask));
    }

    @Override
    public int SysActSecurityFun(byte[] flag, b out_data) {
        if (flag != null && flag.length != 4) {
            return ERR_ARG;
        }
        sensorMask &= flag == null ? 0 : ~ByteBuffer.wrap(flag).getInt();
        return put(out_data, int4(sensorMask));
    }

    @Override
    public int SysHwSelfCheck(int mask, IBinder token) {
        emit(l -> l.onHwSelfCheckRet(0, mask & HW_SELF_CHECK_MASK_ALL));
        return 0;
    }

    @Override
    public int SysUnlock() {
        sensorMask = 0;
        return 0;
    }

    @Override
    public int SysRemoteUnlockReq(int random_len, b outData) {
        if (random_len <= 0) {
            return ERR_ARG;
        }
        challenge = new byte[random_len];
        random.nextBytes(challenge);
        return put(outData, challenge.clone());
    }

    @Override
    public int SysRemoteUnlockRsp(int alg, byte[] respData) {
        if (challenge == null) {
            return ERR_STATE;
        }
        if (alg < PED_REMOTE_UNLOCK_ALG_RSA1024_SHA1 || alg > PED_REMOTE_UNLOCK_ALG_RSA2048_SHA256) {
            return ERR_ARG;
        }
        int bits = alg < PED_REMOTE_UNLOCK_ALG_RSA2048_SHA1 ? 1024 : 2048;
        String sig = (alg % 2 == 0 ? "SHA1" : "SHA256") + "withRSA";
        for (PublicKey k : rsaPub.values()) {
            if (((RSAPublicKey) k).getModulus().bitLength() == bits && verify(sig, k, challenge, respData)) {
                challenge = null;
                sensorMask = 0;
                return 0;
            }
        }
        return ERR_CHECK;
    }

    @Override
    public String getManufacturer() {
        return "Stand-in";
    }

    @Override
    public String getTUSN() {
        return tusn;
    }

    @Override
    public String getFactor(int type) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest((tusn + type).getBytes(US_ASCII))).substring(0, 16);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    @Override
    public String getEncTUSN(String sn, String factor) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(factor.getBytes(US_ASCII), "HmacSHA256"));
            return HEX.formatHex(mac.doFinal(sn.getBytes(US_ASCII)));
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }

    @Override
    public void SysSetAppServiceState(boolean inOrExit, IBinder token) {
        appServiceState = inOrExit;
    }

    @Override
    public boolean SysGetAppServiceState() {
        return appServiceState;
    }
}
