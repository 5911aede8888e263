/*
 * Compares the app's signing certificate digest with a stored value and checks which package
 * installed the app. Every method is static and returns false or an empty string instead of
 * throwing.
 */
package kz.brinevo.myprayers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public class MyLicense {

    /**
     * The expected digest in the exact form getSignature returns, including the trailing newline
     * that Base64.DEFAULT appends.
     */
    private static final String BRINEVO_SIGN = "pfB27YhhsCwDFkDj83XWhstVXhE=\n";

    public static boolean checkSignature(Context ctx) {
        String signature = getSignature(ctx);
        return BRINEVO_SIGN.equals(signature);
    }

    public static boolean checkInstaller(Context ctx) {
        try {
            String installer = ctx.getPackageManager()
                    .getInstallerPackageName(ctx.getPackageName());
            if(installer == null) {
                return false;
            } else {
                // This is a prefix match, so any installer package name that starts with this
                // string passes.
                return installer.startsWith("com.android.vending");
            }
        } catch(Exception ignore) {
            return false;
        }
    }

    /**
     * Returns the Base64 form of a SHA digest of the signing certificate bytes, ending in a
     * newline. An exception thrown anywhere in the lookup resets the result to an empty string.
     */
    public static String getSignature(Context ctx) {
        String signatureBase64 = "";
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signature = info.signatures;

            // The hash of the last signature wins
            for(Signature s : signature) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(s.toByteArray());
                signatureBase64 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch(Exception ignore) {
            signatureBase64 = "";
        }
        return signatureBase64;
    }

}
