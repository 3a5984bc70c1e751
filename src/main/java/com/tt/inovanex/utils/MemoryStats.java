/*
 * Turns JVM heap figures and bitmap memory sizes into megabyte values and readable strings for
 * logging. Each helper converts byte counts by dividing by 1024 twice through toMb. HeapStatus
 * takes a snapshot of the runtime's free, current and maximum heap when it is constructed.
 */
package com.tt.inovanex.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

public class MemoryStats {

    public static String getHeapInfo() {
        StringBuffer res = new StringBuffer();
        res.append("Free en heap, sin expandir: " + MemoryStats.toMb(Runtime.getRuntime().freeMemory()) + " MB").append("\n");
        res.append("Heap's current size: " + MemoryStats.toMb(Runtime.getRuntime().totalMemory()) + " MB").append("\n");
        res.append("maxMemory: " + MemoryStats.toMb(Runtime.getRuntime().maxMemory()) + " MB");
        return res.toString();
    }

    /**
     * Formats with two decimals in the default locale, so 1572864 bytes gives 1.50, or 1,50 where
     * the comma is the decimal mark.
     */
    public static String toMbString(double bytes) {
        return String.format("%.2f", MemoryStats.toMb(bytes));
    }

    public static String toBitmapMemoryUsage(Bitmap bitmap) {
        return toMbString(getBitmapSize(bitmap));
    }

    /**
     * Return the size in Mb.
     */
    public static double getBitmapUsageInMb(Bitmap bitmap) {
        return MemoryStats.toMb(getBitmapSize(bitmap));
    }

    /**
     * Return the size in bytes
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(Bitmap bitmap) {
        // Uses the most precise count the running API level offers. Before Honeycomb it is row
        // bytes times height, and before KitKat it is the pixel data size. From KitKat on it is
        // the full allocation, which can exceed the pixel data of a reconfigured bitmap.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return bitmap.getByteCount();
        }
        return bitmap.getAllocationByteCount();
    }

    /**
     * Example: 3145728 / 1024 / 1024 = 3.0.
     */
    public static double toMb(double bytes) {
        return bytes / 1024 / 1024;
    }

    public static class HeapStatus {

        public long free, heapCurrentSize, maxHeapSize;

        public HeapStatus() {
            free = Runtime.getRuntime().freeMemory();
            heapCurrentSize = Runtime.getRuntime().totalMemory();
            maxHeapSize = Runtime.getRuntime().maxMemory();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Free: ").append(Double.toString(MemoryStats.toMb(free))).append(" MB | ");
            sb.append("Current heap size: ").append(Double.toString(MemoryStats.toMb(heapCurrentSize))).append(" MB | ");
            sb.append("Max heap size: ").append(Double.toString(MemoryStats.toMb(maxHeapSize))).append(" MB");
            return sb.toString();
        }
    }
}
