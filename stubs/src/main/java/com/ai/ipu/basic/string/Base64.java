// 替身：厂商 ipu-basic 库的 Base64，只有被调用的成员
package com.ai.ipu.basic.string;

import java.io.UnsupportedEncodingException;

public class Base64 {

    /** 字符串编码，用 URL 安全的字母表，可以直接放进请求参数 */
    public static String encode(String data) throws UnsupportedEncodingException {
        return java.util.Base64.getUrlEncoder().encodeToString(data.getBytes("UTF-8"));
    }

    public static String decode(String data) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getUrlDecoder().decode(data), "UTF-8");
    }
}
