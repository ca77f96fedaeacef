package com.gardazo.xpos.security;

import com.gardazo.xpos.security.IPosSecurityListener;
import com.gardazo.xpos.security.PedKcvInfo;
import com.gardazo.xpos.security.PedKeyInfo;
import com.gardazo.xpos.security.PedRsaPinKey;
import com.gardazo.xpos.utils.b;

interface IPosSecurity {
    void registerListener(IPosSecurityListener listener);

    int PedWriteKey(in PedKeyInfo keyinfo, in PedKcvInfo kcvinfo);
    int PedWriteKeyVar(int type, int no, in byte[] val);
    int PedWriteProtectKey(int type, int desTlkNo, int keyType, in byte[] KeyBlock, int srcTlkNo, int srcKeyType);
    int PedWriteTR31Key(in byte[] keyBlock, int tr31KeyIndex, int tr31KeyDecryptType, int tr31KeyDstType, int tr31KeyDstIndex);
    int PedWriteTR31KeyEx(in byte[] keyBlock, int DstMKeyType, int DstMKeyIndex, int tr31KeyDecryptType, int tr31KeyDecryptIndex, int SrcKeyType);
    int PedGetKcv(int group_index, int key_index, in PedKcvInfo kcvinfo, out b out_data);
    PedKeyInfo[] PedGetWriteKeyInfo();
    void PedSetWriteKeyResult(int keytype, int result);
    int PedGetWriteKeyResult(int keytype);
    void SysSetWriteKeyResult(int result);
    int SysGetWriteKeyResult();
    int PedSetKeyTag(in byte[] keytag);
    int PedSetIntervalTime(int tpkTime, int takTime);
    int setKeyScheme(int keyScheme);
    int getKeyScheme();
    int clearKeyScheme();

    int PedCalDes(int type, int mode, in byte[] indata, out b outputbuf);
    int PedCalSM4(int type, int mode, in byte[] indata, out b outputbuf);
    int PedCalcDesEx(int mode, in byte[] key, in byte[] indata, in byte[] iv, out b outputbuf);
    int PedGetMac(int key_index, int mode, in byte[] indata, out b outputbuf);
    int PedGetMacDukpt(int key_index, int mode, in byte[] indata, out b outputbuf, out b outKsn);
    int PedGetMacDukptAes(int key_index, int dukptType, int mode, in byte[] indata, out b outputbuf, out b outKsn);

    int PedWriteTIK(int keytype, int tlkIndex, int keylen, in byte[] keyvalue, in byte[] ksn, in PedKcvInfo kcvinfo);
    int PedWriteTIKWithMode(int keytype, int tmkIndex, int algorithm, int keylen, in byte[] keyvalue, in byte[] ksn, in PedKcvInfo kcvinfo);
    int PedWriteTIKAES(int keyTlkType, int keyTlkNo, int keyTlkLen, in byte[] indata, in byte[] ksn, in PedKcvInfo kcv_info);
    int PedDukptDes(int type, int key_index, in byte[] in_ksn, int mode, in byte[] indata, out b out_ksn, out b outputbuf);
    int PedDukptAes(int type, int key_index, in byte[] in_ksn, int mode, in byte[] indata, in byte[] iv, out b out_ksn, out b outputbuf);
    int PedGetDukptKsn(int type, out b keyInfo);
    int PedDukptIncreaseKsn(int type);
    int PedEraseDukptKey(int groupId);

    int PedGetPinBlock(int key_type, int key_index, int pintype, int mode, in byte[] pan, String supportPinlen, IBinder token);
    int PedGetPsamPinBlock(int pintype, int mode, int timeout, in byte[] pan, String supportPinlen, in byte[] cmdApdu, IBinder token);
    int PedTestPinBlock(IBinder token);
    int PedCancelPinBlock(IBinder token);
    int PedSetKeyLayout(in byte[] image, int timeout);
    int KeyboardSwitchClearFunction(int type);
    int KeyboardSwitchEscFunction(int type);
    int PedVerifyPlainPin(int pintype, int mode, int timeout, String supportPinlen, IBinder token);
    int PedVerifyCipherPin(int pintype, int mode, int timeout, String supportPinlen, in PedRsaPinKey pinKey, IBinder token);

    int PedErase();
    int PedEraseWithType(int type, int no);

    int PedGetRsaKey(int mode, int index, int flag);
    int PedWriteRsaKey(int index, in byte[] data, in byte[] checkData);
    int PedReadRsaKey(int index, out b out_data, out b n, out b e);
    int PedCalcRsa(int index, int mode, in byte[] data, out b out_data);
    int generateRSAKeys(int pubKeyIndex, int prvKeyIndex, int prvKeyBits);
    byte[] getRSAPublicKey(int keyIndex);
    byte[] getRSAPrivateKey(int keyIndex);
    byte[] calculateRSA(boolean isPubKey, int keyIndex, in byte[] src, String rsaMode);
    byte[] signatureRSA(int prvKeyIndex, in byte[] hash, String algorithm);
    boolean verifyRSA(int PubKeyIndex, in byte[] hash, in byte[] plain, String algorithm);
    byte[] getCertificate(int keyIndex);
    int setCertificate(int keyIndex, in byte[] cert);

    int PedGetEccKey(int mode, int index);
    int PedGetEccKeyWithParam(int mode, int index, in byte[] r, in byte[] a, in byte[] b, in byte[] gx, in byte[] gy, in byte[] order);
    int PedWriteEccKey(int keyType, int keyIndex, in byte[] prime, in byte[] a, in byte[] b, in byte[] gx, in byte[] gy, in byte[] order, in byte[] pubKey);
    int PedReadEccKey(int keyIndex, out b prvKey, out b prime, out b a, out b b, out b gx, out b gy, out b order, out b pubKey);
    int PedCalcEcc(int keyIndex, in byte[] data, out b outData);

    int GmSM2Encrypt(in byte[] in_pub_key, in byte[] clear_buf, out b out_data);
    int GmSM2Decrypt(in byte[] in_prv_key, in byte[] enc_buf, out b out_data);
    int GmSM2Sign(in byte[] prv_key, in byte[] sm3_dgst, out b out_data);
    int GmSM2Verify(in byte[] in_pub_key, in byte[] sm3_dgst, in byte[] signed_buf);
    int GmSM2Digest(in byte[] in_pub_key, in byte[] pszId, in byte[] in_data, out b out_data);
    int GmSM3Digest(in byte[] in_data, out b out_data);
    int PedGetSM2Key(int prvKeyIndex, int keyBit, out b prvKey, out b pubKey);
    int GmTransmitData(in byte[] in_datas, out b out_datas);
    String GmGetVersion();
    int GmGetInfo(in byte[] tlkVersion, out b outData);

    int PedSetKeyEntry(String alias, in byte[] keyData);
    int PedGetKeyEntry(String alias, out b outData);
    int PedDeleteKeyEntry(String alias);
    String[] PedListKeyEntry(String alias);
    long PedGetKeyEntrySize(String alias);

    int PedGetRandom(int len, out b out_data);

    int SysSensorCheck(in byte[] cmdData, out b out_data);
    int SysActSecurityFun(in byte[] flag, out b out_data);
    int SysHwSelfCheck(int mask, IBinder token);
    int SysUnlock();
    int SysRemoteUnlockReq(int random_len, out b outData);
    int SysRemoteUnlockRsp(int alg, in byte[] respData);
    int PedKeyManage(int mode);

    String getManufacturer();
    String getTUSN();
    String getFactor(int type);
    String getEncTUSN(String sn, String factor);

    void SysSetAppServiceState(boolean inOrExit, IBinder token);
    boolean SysGetAppServiceState();
}
