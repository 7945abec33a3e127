// 替身：厂商 ipu-basic 库的 DES，只有被调用的成员
package com.ai.ipu.basic.cipher;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {

    private static final String DES_PREFIX = "@DES@";
    private static final String DEFAULT_KEY = "ipu-basic";

    /** 加密，密文用 Base64 表示；key 为空时用默认密钥 */
    public static String encryptString(String data, String key) throws UnsupportedEncodingException {
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE, unprefix(data).getBytes("UTF-8"), key);
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static String decryptString(String data, String key) throws UnsupportedEncodingException {
        byte[] bytes = cipher(Cipher.DECRYPT_MODE, java.util.Base64.getDecoder().decode(unprefix(data)), key);
        return new String(bytes, "UTF-8");
    }

    // @DES@ 只是标记，不属于数据
    private static String unprefix(String data) {
        return data.startsWith(DES_PREFIX) ? data.substring(DES_PREFIX.length()) : data;
    }

    private static byte[] cipher(int mode, byte[] data, String key) throws UnsupportedEncodingException {
        try {
            DESKeySpec spec = new DESKeySpec((key == null ? DEFAULT_KEY : key).getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
