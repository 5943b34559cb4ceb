/*
 * Aviation helpers that combine an ISA model with unit conversions from oT.Conversion: QFE,
 * density and pressure altitude, true airspeed and Mach number. Pressure inputs here are in hPa
 * while the ISA methods work in Pascals, so values are converted by factors of 100.
 */
package co.melvetro.ot.aviation;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class clsAviation {

    public clsISA ISA;

    public clsAviation() {
        this.ISA = new clsISA();
    }

    /**
     * Upper-cases the case-sensitive words Nas, Aaf and Afb when they stand alone at the start, at
     * the end or between spaces, e.g. "Nas North" becomes "NAS North"; text that is only "Nas"
     * stays unchanged.
     */
    public String normalizeAirForceAbbreviations(String text) {
        List<String> issues = Arrays.asList("Nas", "Aaf", "Afb");
        for (String s : issues) {
            String upper = s.toUpperCase(Locale.ROOT);
            if (text.startsWith(s + " "))
                text = upper + text.substring(s.length());
            if (text.endsWith(" " + s))
                text = text.substring(0, text.length() - s.length()) + upper;
            text = text.replace(" " + s + " ", " " + upper + " ");
        }
        return text;
    }

    // Calculate QFE Pressure based on QNH, elevation and ISA
    public double getQFE(double QNH, double elevation) {
        // The ISA pressure drop from sea level to the elevation is turned from Pa into hPa and
        // subtracted, e.g. a 1000 Pa drop with QNH 1013 gives 1003.
        return QNH - (clsISA.p_0 - ISA.getISAPressure(elevation)) / 100;
    }

    // Density altitude (m) from pressure, temperature and dew point
    public double getDensityAltitude(double pressure_hPa, double temp_degC, double dewp_degC) {
        double vapour_pressure_hPa = Math.pow(10, 7.5 * dewp_degC / (dewp_degC + 237.7)) * 6.11;
        double virtual_temp_degK = oT.Conversion.convert(temp_degC, "°C", "K") / (1 - (vapour_pressure_hPa / pressure_hPa) * 0.379);
        double virtual_temp_degR = oT.Conversion.convert(virtual_temp_degK, "K", "R");
        double pressure_inhg = oT.Conversion.convert(pressure_hPa, "hPa", "inhg");
        return (1 - Math.pow(pressure_inhg * 17.326 / virtual_temp_degR, .235)) * 44307.5568;
    }

    // Density altitude (m), based on a dry atmosphere.
    public double getDensityAltitudeDryAir(double pressure_hPa, double temp_degC) {
        return 44330.76923076923 * (1 - Math.pow(pressure_hPa * 100 / 101325 / (temp_degC + 273.15) * 288.15, 0.2349781324440659));
    }

    public double getPressureAltitude(double pressure_hPa) {
        return ISA.getISAAltitudeByPressure(pressure_hPa * 100);
    }

    public double getMachNumber(double TAS, oTD.clsAtmosphere atmosphere) {
        return getMachNumber(TAS, atmosphere.a);
    }

    public double getVTAS(double IAS, oTD.clsAtmosphere atmosphere) {
        // Scales by the square root of the density ratio, so air at a quarter of rho_0 doubles the
        // value.
        return IAS * Math.sqrt(clsISA.rho_0 / atmosphere.rho);
    }

    public double getMachNumber(double TAS, double speed_of_sound) {
        return TAS / speed_of_sound;
    }
}
