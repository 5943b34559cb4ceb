/*
 * For five fixed latitudes, finds which of zoom levels 9 to 13 gives the device-specific ground
 * resolution closest to a per-field reference value, and stores that resolution rounded. Each
 * field starts at -1 and is refined once per zoom level by calcDeviceSpecific.
 */
package com.caldevan.aviamap.map.filter;

import android.content.Context;

import co.melvetro.mapboxsdk.views.util.ProjectionLight;

public class GNDResolutions {

    public int Panhandle = -1;
    public int Genua = -1;
    public int Scandinavia = -1;
    public int Canada = -1;
    public int SintMaarten = -1;

    public GNDResolutions(Context context) {
        for (int iTile = 9; iTile < 14; iTile++) {
            Panhandle=calcDeviceSpecific(context,iTile,30,360,Panhandle);
            Genua=calcDeviceSpecific(context,iTile,44,300,Genua);
            Scandinavia=calcDeviceSpecific(context,iTile,55,240,Scandinavia);
            Canada=calcDeviceSpecific(context,iTile,49,170,Canada);
            SintMaarten=calcDeviceSpecific(context,iTile,18,100,SintMaarten);
        }
    }

    /**
     * Returns the rounded resolution when the unrounded value is strictly closer to ref_level than
     * high; otherwise it returns high unchanged, so on a tie the earlier zoom wins. Example: with
     * ref 360 and high -1 (distance 361), a resolution of 150 (distance 210) gives 150.
     */
    private int calcDeviceSpecific(Context context, int iTile, double latitude, int ref_level, int high) {
        double resolution = ProjectionLight.groundResolutionDp(context, iTile, latitude);
        if (Math.abs(ref_level - resolution) < Math.abs(ref_level - high))
            return (int) Math.round(resolution);
        else
            return high;
    }

}
