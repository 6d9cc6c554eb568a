/*
 * Turns a string into DES-encrypted, single-line Base64 text. Each call rebuilds the key and the
 * cipher, so no state is kept between calls.
 */
package com.beltetix.app.exercise.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密，用于发送给服务器的密码和时间戳令牌。
 */
public class DesCodec {

    /**
     * 用 key 对 data 进行 DES/ECB/PKCS5Padding 加密，结果为不换行的 Base64 文本。
     */
    public static String encrypt(String data, String key) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // DESKeySpec uses only the first 8 bytes of the UTF-8 key and throws InvalidKeyException
        // when there are fewer than 8.
        DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // PKCS5 padding always adds 1 to 8 bytes, so the output length is the next multiple of 8
        // above the input: a 5-byte string gives 8 bytes, and an 8-byte one gives 16.
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
