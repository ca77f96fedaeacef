package com.gardazo.xpos.security;

oneway interface IPosSecurityListener {
    void onInfo(int result, int code);
    void onError(int result, int code);
    void onKeyboardShow(in byte[] data, int len);
    void onKeyboardInput(int code);
    void onPedPinBlockRet(int len, in byte[] data);
    void onPedVerifyPin(int result, in byte[] data);
    void onHwSelfCheckRet(int ret, int result);
    void onHwSensorTriggered(int triggered, in byte[] sensorValue, in byte[] triggerTime);
    void onPedKeyManageRet(int result);
}
