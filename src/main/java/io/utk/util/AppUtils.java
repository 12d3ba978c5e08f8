/*
 * Queries the package manager about other installed apps: whether a package exists, its version
 * code and name, and the SHA-1 fingerprint of its first signing certificate. Each validity check
 * first calls isInstalled, then calls getCertificateSHA1Fingerprint and compares the result with a
 * fixed colon-separated fingerprint string. The checks and install probes build an event map with
 * HitBuilders and pass it to trackEvent. The package lookups share a PackageManager, a
 * CertificateFactory and a fingerprint cache held in static fields. As a result, the first context
 * passed in supplies the PackageManager for the rest of the process.
 */
package io.utk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.android.gms.analytics.HitBuilders;

import hugo.weaving.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helper class for accessing the details of app
 */
public final class AppUtils {

    /**
     * Filled lazily by getPackageManager from the first context seen; later contexts are not
     * consulted.
     */
    private static PackageManager pm;
    /**
     * Created on first use inside getCertificateSHA1Fingerprint and then reused; stays null if
     * creation fails, so the next call tries again.
     */
    private static CertificateFactory cf;
    /**
     * Maps package name to formatted fingerprint, and only successful results are stored. Keys are
     * held weakly, so an entry can disappear once nothing else refers to that key string, and the
     * fingerprint is then recomputed.
     */
    private static WeakHashMap<String, String> hashCache = new WeakHashMap<>();

    /**
     * Tries to open the given app
     *
     * @param context     app context
     * @param packageName app package name
     */
    @DebugLog
    public static void open(Context context, String packageName) {
        // The installed check comes first so a missing package returns quietly. A package with no
        // launchable activity gives a null intent and is skipped too.
        if (!isInstalled(context, packageName)) return;

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return;

        context.startActivity(intent);
    }

    @DebugLog
    public static boolean isUTKValid(Context context) {
        // Fails unless the running app itself has that fixed package name and that package is
        // found. A copy running under another package name is reported invalid before any
        // certificate is read.
        if (!isInstalled(context, "io.utk.android") || !context.getPackageName().equals("io.utk.android")) {
            return false;
        }
        String hash = getCertificateSHA1Fingerprint(context, "io.utk.android");
        // getCertificateSHA1Fingerprint returns an empty string on any failure, which never equals
        // the constant, so errors count as invalid.
        boolean result = hash.equals("26:8A:39:32:1D:83:B8:68:53:A3:BA:51:00:13:B0:23:E1:BC:BE:21");
        trackEvent(context, new HitBuilders.EventBuilder().setCategory("IsValid").setAction("toolkit.example").setLabel(Boolean.toString(result)).build());
        return result;
    }

    @DebugLog
    public static boolean isMinecraftValid(Context context) {
        // Unlike isUTKValid, absence counts as valid here: only an installed package whose
        // fingerprint differs returns false.
        if (!isInstalled(context, "com.mojang.minecraftpe")) {
            return true;
        }
        String hash = getCertificateSHA1Fingerprint(context, "com.mojang.minecraftpe");
        boolean result = hash.equals("3F:B4:35:08:27:4B:FD:6B:DD:15:FC:42:57:19:CB:E3:40:AE:13:D8");
        trackEvent(context
                , new HitBuilders.EventBuilder().setCategory("IsValid").setAction("Minecraft PE").setLabel(Boolean.toString(result)).build());
        return result;
    }

    @DebugLog
    public static boolean isBlockLauncherFreeValid(Context context) {
        // Same rule as isMinecraftValid: a missing package is treated as valid.
        if (!isInstalled(context, "net.zhuoweizhang.mcpelauncher")) {
            return true;
        }
        String hash = getCertificateSHA1Fingerprint(context, "net.zhuoweizhang.mcpelauncher");
        boolean result = hash.equals("AC:1B:94:AE:6D:29:70:43:5B:05:18:B7:81:0B:0E:94:E8:03:82:32");
        trackEvent(context, new HitBuilders.EventBuilder()
                .setCategory("IsValid")
                .setAction("BlockLauncher Free")
                .setLabel(Boolean.toString(result))
                .build());
        return result;
    }

    @DebugLog
    public static boolean isBlockLauncherProValid(Context context) {
        if (!isInstalled(context, "net.zhuoweizhang.mcpelauncher.pro")) {
            return true;
        }
        String hash = getCertificateSHA1Fingerprint(context, "net.zhuoweizhang.mcpelauncher.pro");
        // Both launcher packages are compared against the same fingerprint constant.
        boolean result = hash.equals("AC:1B:94:AE:6D:29:70:43:5B:05:18:B7:81:0B:0E:94:E8:03:82:32");
        trackEvent(context, new HitBuilders.EventBuilder()
                .setCategory("IsValid")
                .setAction("BlockLauncher Pro")
                .setLabel(Boolean.toString(result))
                .build());
        return result;
    }

    @DebugLog
    public static boolean isBlockLauncherInstalled(Context context) {
        boolean free = isInstalled(context, "net.zhuoweizhang.mcpelauncher");
        boolean pro = isInstalled(context, "net.zhuoweizhang.mcpelauncher.pro");
        // Pro takes precedence in the label: both installed gives "Pro", only the free package
        // gives "Free", neither gives "None".
        trackEvent(context, new HitBuilders.EventBuilder().setCategory("IsInstalled").setAction("BlockLauncher").setLabel(free || pro ? pro ? "Pro" : "Free" : "None").build());
        return free || pro;
    }

    @DebugLog
    public static boolean isMCPEMasterInstalled(Context context) {
        boolean result = isInstalled(context, "com.groundhog.mcpemaster");
        trackEvent(context, new HitBuilders.EventBuilder().setCategory("IsInstalled").setAction("MCPEMaster").setLabel(result ? "installed" : "not installed").build());
        return result;
    }

    @DebugLog
    public static boolean isMinecraftPEInstalled(Context context) {
        boolean result = isInstalled(context, "com.mojang.minecraftpe");
        // When installed, the label carries the version name, which getVersionName fetches with a
        // second lookup.
        trackEvent(context, new HitBuilders.EventBuilder().setCategory("IsInstalled").setAction("Minecraft PE").setLabel(result ? getVersionName(context, "com.mojang.minecraftpe") : "not installed").build());
        return result;
    }

    private static void trackEvent(Context context, Map<String, String> params) {
    }

    @DebugLog
    public static boolean isYouTubeInstalled(Context context) {
        boolean result = isInstalled(context, "com.google.android.youtube");
        trackEvent(context, new HitBuilders.EventBuilder().setCategory("IsInstalled").setAction("YouTube").setLabel(result ? "installed" : "not installed").build());
        return result;
    }

    @DebugLog
    public static boolean isInstalled(Context context, String appName) {
        try {
            // GET_ACTIVITIES only shapes the returned info, which is discarded; reaching the next
            // line means the package exists.
            getPackageManager(context).getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException nnfe) {
            return false;
        } catch (Exception e) {
            LogUtils.log(AppUtils.class, "Failed to get package info of " + appName, e);
            return false;
        }
    }

    @DebugLog
    public static int getVersionCode(Context context, String appName) {
        try {
            PackageInfo info = getPackageManager(context).getPackageInfo(appName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // A package that is not found gives 0 rather than an exception.
            return 0;
        }
    }

    @DebugLog
    public static String getVersionName(Context context, String appName) {
        try {
            PackageInfo info = getPackageManager(context).getPackageInfo(appName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // A package that is not found gives null; isMinecraftPEInstalled only calls this after
            // isInstalled succeeded.
            return null;
        }
    }

    private static PackageManager getPackageManager(Context context) {
        if (pm == null)
            pm = context.getPackageManager();
        return pm;
    }

    /**
     * Returns the SHA-1 of the first signing certificate as uppercase hex pairs joined by colons.
     * If the package lookup, the factory, certificate parsing or the digest fails, it returns an
     * empty string instead.
     */
    public static String getCertificateSHA1Fingerprint(Context context, String appName) {
        String returnValue = "";
        if (hashCache.containsKey(appName)) {
            return hashCache.get(appName);
        }

        //Get instance of SignaturePackageInfo
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager(context).getPackageInfo(appName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException nnfe) {
            LogUtils.log(AppUtils.class, "Package (" + appName + ") not found?", nnfe);
            return returnValue;
        }
        //get SignatureSHA1
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is used; its raw bytes are parsed into an X.509 certificate,
        // which is re-encoded for hashing.
        byte[] certificate = signatures[0].toByteArray();
        //get InputStream from SignatureSHA1
        InputStream input = new ByteArrayInputStream(certificate);
        //create CertificateFactory to generate X509 encoded InputStream
        if (cf == null)
            try {
                cf = CertificateFactory.getInstance("X509");
            } catch (Exception e) {
                LogUtils.log(AppUtils.class, "Failed to get CertificateFactory instance", e);
                return returnValue;
            }

        X509Certificate c = null;
        try {
            // A parse failure leaves c null. The getEncoded call in the next try then throws, and
            // that block logs it and returns the empty string.
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //generate sha1 key using Digest class
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            returnValue = byte2HexFormatted(md.digest(c.getEncoded()));
        } catch (Exception e) {
            LogUtils.log(AppUtils.class, "Getting certificate failed", e);
            return returnValue;
        }
        // Stored only after every step succeeded, so a failed lookup is retried on the next call.
        hashCache.put(appName, returnValue);
        return returnValue;

    }

    //convert byte to readable hash code
    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // toHexString sign-extends negative bytes: -1 gives "ffffffff" and only the last two
            // digits are kept, while 10 gives "a" and is padded to "0a". So {10, -1} becomes
            // "0A:FF".
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            // The separator goes only between pairs, so a 20-byte SHA-1 yields 59 characters.
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }
}
