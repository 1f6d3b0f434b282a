package com.pelvirio.pelvirio_client;

/**
 * Loads pelvirio_client and exposes the native dataupk method.
 */
public class UdActivity {
    static { System.loadLibrary("pelvirio_client"); }

    // 생성자 (Constructor)
    UdActivity() {}
    // 네이티브 함수 선언 (Java->Native)
    public native String dataupk(String a);

}
