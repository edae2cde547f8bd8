package com.belrevex.open.fastaccess.channel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Facts about the device for init's headers.
 */
public class SysUtil {
    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};

    /**
     * {total memory, available memory} as readable sizes.
     */
    public static String[] getMemoryInfo(Activity context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return new String[]{Formatter.formatFileSize(context, info.totalMem), Formatter.formatFileSize(context, info.availMem)};
    }

    /**
     * The screen size as width*height in pixels.
     */
    public static String getRatio(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * The processor's name from /proc/cpuinfo, or "unknow".
     */
    public static String getCpuInfo() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                if (key.equals("Hardware") || key.equals("Processor") || key.equals("model name")) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (IOException e) {
            LogUtil.e("fastaccess", "getCpuInfo failed", e);
        }
        return "unknow";
    }

    /**
     * The external storage size: type 0 gives the total, any other the available part.
     */
    public static String getSDCardMemory(Context context, int type) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blocks = type == 0 ? stat.getBlockCountLong() : stat.getAvailableBlocksLong();
        return Formatter.formatFileSize(context, blocks * stat.getBlockSizeLong());
    }

    /**
     * True where an su binary lies in one of the usual system folders.
     */
    public static boolean isRootSystem() {
        for (String dir : SU_DIRS) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True where the device has no light sensor.
     */
    public static boolean isEmulatorBYLightSensor(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm == null || sm.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
    }
}
