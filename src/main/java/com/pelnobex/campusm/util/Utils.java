/*
 * Holds small static helpers: copying one stream into another, building a Google API client for
 * location services, and logging native and Java heap sizes in megabytes. The helpers share no
 * state and can be called in any order.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Debug;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pelnobex.campusm.Dbg;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class Utils {

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the count actually read each time;
     * neither stream is closed or flushed, and any exception ends the copy quietly, leaving
     * whatever was written so far.
     */
    public static void CopyStream(InputStream is, OutputStream os) 
    {
        try
        {
            final int buff_size=1024;
            byte[] bytes = new byte[buff_size];
            for(;;) 
            {
                int count=is.read(bytes, 0, buff_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }

    /**
     * Builds the client without connecting it; the caller connects it, and the two callbacks then
     * report success or failure.
     */
    public static synchronized GoogleApiClient buildGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Converts bytes to megabytes by dividing by 1048576 (1024 × 1024) and prints two decimals, so
     * 3145728 bytes shows as 3.00MB. The class argument only labels the log line, and the method
     * ends by requesting a garbage collection.
     */
    public static void logHeap(Class clazz) {

        Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/(1048576.0);
        Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Dbg.d("HEAP", "==== LOG HEAP ====");
        Dbg.d("HEAP", new StringBuilder("debug.heap native: allocated ").append(df.format(allocated))
                .append("MB of ")
                .append(df.format(available))
                .append("MB (")
                .append(df.format(free))
                .append("MB free) in [")
                .append(clazz.getName())
                .append("]").toString());
        Dbg.d("HEAP", "debug.memory: allocated: " + df.format(Double.valueOf(Runtime.getRuntime().totalMemory()/1048576.0)) + "MB of " + df.format(Double.valueOf(Runtime.getRuntime().maxMemory()/1048576.0)) +
                "MB (" + df.format(Double.valueOf(Runtime.getRuntime().freeMemory()/1048576.0)) +"MB free)");
        System.gc();
    }
}
