package co.melvetro.ot.aviation;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

/**
 * ISA values come from a native library, which is loaded once when the class is initialised.
 */
public class clsISA {

    //region ===== Constants and Enumerations ======
    static {
        // Loaded in the static block so it is ready before any native method below runs; if
        // loading fails, the class cannot be used.
        oT.loadLibrary("isa-jni");
    }

    //endregion

    //region ===== Properties =====
    public static final double p_0 = 101325; // sea level standard atmospheric pressure in Pascals
    public static final double rho_0 = 1.225; // sea level standard atmospheric density in kg/m3
    public static final double T_0 = 288.15; // sea level standard atmospheric temperature in Kelvin
    /**
     * Top of the layer whose temperature falls with height, 11 km.
     */
    public static final  double H_max = 11000; // Max altitude in meters.

    //endregion

    //region ===== Internal Functions =====
    private native oTD.clsAtmosphere getAtmForAtmDefinition(oTD.AtmosphereDefinition atmdef);
    //endregion

    // region ===== Public Functions =====

    // Input: Altitude (m)
    // Output: Atmospheric model
    public native oTD.clsAtmosphere getISA(double H_m);

    // Input: Ambient Temperature (K), Pressure Altitude (m)
    // Output: Atmospheric model
    public native oTD.clsAtmosphere getAtm(double H_m, double TAmb_K);

    // Input: Ambient Temperature Deviation (Plus deg, Minus deg), Pressure Altitude (m)
    // Output: Atmospheric model
    public native oTD.clsAtmosphere getAtmTDev(double H_m, double TDev_C);

    // Input: Ambient Temperature (deg C), Pressure Altitude (m)
    // Output: Atmospheric model
    public native oTD.clsAtmosphere getAtmCelsius(double H_m, double TAmb__C);

    // Input: Ambient Density (kg/m3)
    // Output: Converted ISA altitude (m)
    public native double getISAAltitudeByDensity(double rho_kgm3);

    // Input: Ambient Pressure
    // Output: Converted ISA altitude (m)
    public native double getISAAltitudeByPressure(double p_Pa);

    // Get atmospheric data by pressure using ISA standard temperature
    // Input: Ambient Pressure altitude (m)
    // Output: Ambient Air Pressure(Pa)
    public native double getISAPressure(double H_m);

    //endregion


    /**
     * Convert density into atmospheric structure, using ISA standard temperature
     *
     * @param rho_kgm3 Ambient air density (kg/m3)
     * @return Atmospheric model
     */
    public oTD.clsAtmosphere getISAByRho(double rho_kgm3) {
        // Two native steps: density to ISA altitude, then the full atmosphere at that altitude, so
        // the result uses ISA standard temperature.
        return getISA(getISAAltitudeByDensity(rho_kgm3));
    }

    public oTD.clsAtmosphere getAtm(oTD.AtmosphereDefinition atmdef) {
        // Public overload so callers can pass a definition without seeing the private native entry
        // point.
        return getAtmForAtmDefinition(atmdef);
    }

}
