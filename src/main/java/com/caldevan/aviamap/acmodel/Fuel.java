package com.caldevan.aviamap.acmodel;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.fasterxml.jackson.annotation.JsonValue;
import com.caldevan.aviamap.util.UnitPrefs;

import java.util.Objects;

// Represents a fuel type, and its meta data
public class Fuel {

    /**
     * Unknown types fall back to Avgas.
     */
    public static Fuel getDefaultFuel(eFuelType fuelType){
        switch (fuelType){
            case Avgas:
                return getAvgas();
            case Mogas:
                return getMogas();
            case JetA1:
                return getJetA1();
            default:
                return getAvgas();
        }
    }

    public static Fuel getJetA1(){
        // The densities appear to be in kg/m^3, since getMass uses m^3 for volume and kg for mass.
        return new Fuel(eFuelType.JetA1, 807.5);
    }

    public static Fuel getAvgas(){
        return new Fuel(eFuelType.Avgas, 720);
    }

    public static Fuel getMogas(){
        return new Fuel(eFuelType.Mogas, 747.5);
    }

    public enum eFuelType {
        unknown(-1),
        Avgas(0),
        Mogas(1),
        JetA1(2);

        /**
         * JSON stores the integer code, not the enum name. fromInt maps it back, and unknown codes
         * become unknown.
         */
        @JsonValue
        private final int type;

        eFuelType(int type){
            this.type = type;
        }

        public int getValue() {
            return type;
        }

        public static eFuelType fromInt(int typeInt){
            switch (typeInt){
                case 0:
                    return Avgas;
                case 1:
                    return Mogas;
                case 2:
                    return JetA1;
                default:
                    return unknown;
            }
        }
    }

    public final eFuelType type;
    public final double density;

    public Fuel(Fuel.eFuelType mType, double mDensity) {
        type = mType;
        density = mDensity;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Fuel))
            return false;

        Fuel f = (Fuel) obj;
        // Density is compared through oT.eq rather than ==.
        return oT.eq(density, f.density) && f.type == type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, density);
    }

    /* Conversions */
    // Volume
    public double getVolume(double fuelMass) {
        // Mass in kg divided by kg/m^3 gives m^3. Example: 72 kg of Avgas is 0.1 m^3.
        return fuelMass / density;
    }

    // Mass
    public double getMass(double fuelVolume) {
        return fuelVolume * density;
    }

    // Volume Flow
    public double volumeFlow2massFlow(double volumeflow, String sVolumeFlowUnit) {
        double v = oT.Conversion.convert(volumeflow, sVolumeFlowUnit, "m^3/s");
        return getMass(v);
    }

    // Volume Flow
    public double massFlow2volumeFlow(double massFlow, String sMassFlowUnit) {
        double v = oT.Conversion.convert(massFlow, sMassFlowUnit, "kg/s");
        return getVolume(v);
    }

    // Quantity display (i.e. not flow) - takes mass or volume based on user preference.
    public String getDisplayStringQuantity(Context context, double fuelMass, boolean bInclUnit){
        String userFuelUnit = UnitPrefs.getInstance(context).getUnitFuel(); // kg, gal etc
        oTD.eUnitType fuelUnitType = oT.Conversion.UnitType(userFuelUnit);
        double qty;
        String qtyUnit;
        // Any unit type other than Mass is handled as a volume.
        if (fuelUnitType != oTD.eUnitType.Mass) {
            qty = getVolume(fuelMass);
            qtyUnit = "m^3";
        } else {
            qty = fuelMass;
            qtyUnit = "kg";
        }
        double dDisplayFuel = oT.Conversion.convert(qty, qtyUnit, userFuelUnit);
        // The precision check uses the converted value, but the unconverted qty is what gets
        // passed to format.
        boolean bExtraPrecision = userFuelUnit.equals("gal") || dDisplayFuel < 10;     // one decimal place for gal or below ten, else none
        return oT.Conversion.format(context, qty, qtyUnit, userFuelUnit, bExtraPrecision ? 1 : 0, bInclUnit);
    }

    // Quantity display (i.e. not flow) - takes mass or volume based on user preference. Returns mass for new fuel weight, or NaN.
    public double fromDisplayStringQuantity(Context context, String sDisplayedQuantity){
        // Input that fails to parse becomes -1 and so returns NaN, like a negative entry.
        Double displayedFuel = oT.cDbl(sDisplayedQuantity, -1.0);     // not negative in any unit
        if (displayedFuel < 0)
            return Double.NaN;
        String userFuelUnit = UnitPrefs.getInstance(context).getUnitFuel(); // kg, gal etc
        // Any unit type other than Volume is converted directly as a mass.
        if (oT.Conversion.UnitType(userFuelUnit) == oTD.eUnitType.Volume)
            // Convert to volume first
            return getMass(oT.Conversion.convert(displayedFuel, userFuelUnit, "m^3"));
        else
            // Convert to mass first
            return oT.Conversion.convert(displayedFuel, userFuelUnit, "kg");
    }

    // Flow display - takes kg/s or m^3/s based on user preference
    public String getDisplayStringFlow(Context context, double fuelFlow, boolean bInclUnit){
        // The fuel unit is turned into a per-hour flow unit.
        String userFuelUnit = UnitPrefs.getInstance(context).getUnitFuel() + "/h"; // kg/h, gal/h etc
        oTD.eUnitType fuelUnitType = oT.Conversion.UnitType(userFuelUnit);
        double qty;
        String qtyUnit;
        if (fuelUnitType != oTD.eUnitType.MassFlow) {
            qty = massFlow2volumeFlow(fuelFlow, "kg/s");
            qtyUnit = "m^3/s";
        } else {
            qty = fuelFlow;
            qtyUnit = "kg/s";
        }
        // gal/h is shown with one decimal place, all other units with none.
        return oT.Conversion.format(context, qty, qtyUnit, userFuelUnit, userFuelUnit.equals("gal/h") ? 1 : 0, bInclUnit);
    }

    // Flow display - takes kg/h or gal/h based on user preference. Returns kg/s for new fuel flow, or NaN.
    public double fromDisplayStringFlow(Context context, String sDisplayedFlow){
        Double displayedFlow = oT.cDbl(sDisplayedFlow, -1.0);     // not negative in any unit
        if (displayedFlow < 0)
            return Double.NaN;
        String userFuelUnit = UnitPrefs.getInstance(context).getUnitFuel() + "/h"; // kg/h, gal/h etc
        // Any unit type other than VolumeFlow is converted directly as a mass flow.
        if (oT.Conversion.UnitType(userFuelUnit) == oTD.eUnitType.VolumeFlow)
            // Convert to volume flow first
            return volumeFlow2massFlow(displayedFlow, userFuelUnit);
        else
            // Convert to mass flow first
            return oT.Conversion.convert(displayedFlow, userFuelUnit, "kg/s");
    }

}
