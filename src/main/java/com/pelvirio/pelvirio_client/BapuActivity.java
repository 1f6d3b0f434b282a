/*
 * Formats the current local time as yyyyMMddHHmmss and passes it with AppState.encryptionKey to
 * the native AESCrypt2 method from soLibDemo.
 */
package com.pelvirio.pelvirio_client;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BapuActivity {
     static { System.loadLibrary("soLibDemo"); }

    // 생성자 (Constructor)
    BapuActivity() {}
    // 암호화 함수 선언 (Java->Native)
    public native String AESCrypt2(String a, String b);

    public String encryptTimestamp(){
        AppState.lastEncryptedTimestamp = "";
        String timeNow = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        timeNow = timeNow.trim();
        String encValue = BapuActivity.this.AESCrypt2(timeNow, AppState.encryptionKey);
        // Only the stored copy is trimmed; the caller gets the untrimmed value. A null native
        // result throws here, and lastEncryptedTimestamp then stays empty.
        AppState.lastEncryptedTimestamp = encValue.trim();
        return encValue;
}
}
