/*
 * Static string helpers: CryptHEX turns text into a hex digit string, and Decrypt reverses AES/CBC
 * ciphertext given as Base64, using the static key. The key must be assigned, as Base64 text,
 * before Decrypt is called.
 */
package com.zenvavan.scantoweb.data.secure;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptCommands {
    public static String key;

    public static String Crypt(String cData) {
        return null;
    }

    /**
     * Newlines become the two characters backslash and n first, then each char is written as hex
     * with no zero padding. For example, "A\n" gives 41, 5c, 6e, which is "415c6e"; a tab would
     * give the single digit "9". Each char is also logged.
     */
    public static String CryptHEX(String cData) {
        String sRet = "";
        cData = cData.replace("\n","\\n");
        char[] chars = cData.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            Log.i("CryptHEX",": "+i+" "+chars[i] + " = " + (int)chars[i]);
            hex.append(Integer.toHexString((int)chars[i]));
        }
        sRet = hex.toString();
        return sRet;
    }

    /**
     * Returns null when anything fails, such as bad Base64, a key that does not decode to 16, 24
     * or 32 bytes, or a padding error, because the exception is caught and cData keeps its initial
     * value. The plaintext bytes are read with the platform default charset.
     */
    public static String Decrypt(String cCrypt) {
        String cData = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            byte[] iv = new byte[]
                {0x01, 0x02, 0x03, 0x04,
                    0x05, 0x06, 0x06, 0x05,
                    0x04, 0x03, 0x02, 0x01,
                    0x07, 0x07, 0x07, 0x07};
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
            byte[] inputBytes = Base64.decode(cCrypt, Base64.DEFAULT);
            cData = new String(cipher.doFinal(inputBytes));

        } catch (Exception e) {
            System.out.println("[Exception]:" + e.getMessage());
        }
        return cData;
    }
}
