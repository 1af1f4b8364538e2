/*
 * Derives two static key strings from the app's own signing certificate. The constructor reads the
 * strCode resource and calls computeSignature. That method takes the first signature of this
 * package, parses it as an X.509 certificate, hashes its encoding with SHA-1 and formats the
 * digest as colon-separated upper-case hex. Slices of that hex, sized by the length of strCode, go
 * into keyPartA and keyPartB, which CryptoHelper.decryptString uses as its IV and key.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.ralrilix.jiahaotranscript.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateHelper {
    private String appCode;
    public static String keyPartA;
    public static String keyPartB;
    private Context context;

    public CertificateHelper(Context context) {
        appCode = context.getString(R.string.strCode);
        this.context = context;
        computeSignature();
    }

    private String toHex(byte[] value) {
        StringBuilder sb = new StringBuilder(value.length * 2);
        for (int i = 0; i < value.length; i++) {
            // Integer.toHexString sign-extends a negative byte, so byte -1 gives ffffffff and
            // keeping the last two characters yields ff; a value of 10 gives a, which is padded to
            // 0a.
            String str = Integer.toHexString(value[i]);

            int length = str.length();
            if (length == 1) {
                str = "0" + str;
            }
            if (length > 2) {
                str = str.substring(length - 2, length);
            }
            sb.append(str.toUpperCase());
            if (i < value.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    public String computeSignature() {
        String sign = null;

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;

        byte[] cert = signatures[0].toByteArray();

        InputStream input = new ByteArrayInputStream(cert);

        CertificateFactory cf = null;

        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }
        X509Certificate c = null;

        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String hexString = null;

        try {

            MessageDigest md = MessageDigest.getInstance("SHA1");

            byte[] publicKey = md.digest(c.getEncoded());

            hexString = this.toHex(publicKey);
            sign = hexString;

            // With the colons removed, the SHA-1 hex is 40 characters. keyPartA runs from index
            // strCode.length() to 21, and keyPartB from 0 to 37 minus that length. For a length of
            // 5, that gives 16 and 32 characters, the sizes of an AES IV and a 32-byte key.
            keyPartA = sign.replace(":", "").substring(appCode.length(), 21);
            keyPartB = sign.replace(":", "").substring(0, 37 - appCode.length());
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return sign;
    }
}
