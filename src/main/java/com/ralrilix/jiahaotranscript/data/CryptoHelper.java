/*
 * Decrypts Base64 AES/CBC strings using keys taken from CertificateHelper. Building a CryptoHelper
 * creates a CertificateHelper, which fills keyPartA and keyPartB, and stores the strCode resource
 * in cipherCode as the charset name. decryptString uses keyPartA as the IV and keyPartB as the
 * key, so it only works after a constructor has run.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.Context;
import android.util.Base64;

import com.ralrilix.jiahaotranscript.R;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    public static String cipherKey;
    public static String cipherCode;
    public static CertificateHelper certificateHelper;
    private Context context;

    public CryptoHelper(Context context) {
        this.context = context;
        certificateHelper = new CertificateHelper(context);
        init();
    }

    /**
     * Returns null on any failure, such as a wrong key length or bad padding, instead of throwing.
     */
    public static byte[] decryptAes(byte[] iv, byte[] key, byte[] data) {
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decryptString(String target) {
        try {
            byte[] result = decryptAes(
            CertificateHelper.keyPartA.getBytes(CryptoHelper.cipherCode),
            CertificateHelper.keyPartB.getBytes(CryptoHelper.cipherCode),
            Base64.decode(target.getBytes(CryptoHelper.cipherCode), Base64.DEFAULT)
            );

            String resultStr = new String(result, CryptoHelper.cipherCode);

            return resultStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the input string when decoding or decryption fails; a null from decryptAes
        // also ends up here, through the exception thrown by the String constructor.
        return target;
    }

    private void init() {
        cipherCode = context.getString(R.string.strCode);
        if (cipherKey != null && cipherKey != "") {
            decryptString(cipherKey);
        }
    }

}
