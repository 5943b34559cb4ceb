/*
 * Holds the performance description of one aircraft type and answers fuel-flow, endurance,
 * climb-speed, climb-rate and ceiling queries from it. The stored data covers masses, speeds,
 * altitudes, fuel flows per flight segment, climb-rate fulcrums and ceilings. Setters for masses,
 * fuel, engine type, climb mode, fuel consumptions and fulcrums call setCoeffsOutOfDate, which
 * drops the coefficient engine and tells an optional listener on the UI thread.
 * estimateCoefficients builds a fresh CoeffEngineDekiert2020 and, on success, asks the
 * SimulationEngine for ceilings at MTOM. Climb queries branch on eClimbCalcMode: Simple uses
 * constant rate and speed, while other modes use the coefficient engine when one is held and
 * otherwise fall back to the first non-empty fulcrum section or to defaults.
 */
package com.caldevan.aviamap.acmodel;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonValue;
import com.caldevan.aviamap.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AircraftModel {
    /**
     * Defaults that the getters return when the stored value is zero, negative or absent;
     * altitudes and ceilings are in m and rates in m/s, matching the field units below.
     */
    public static final double DEFAULT_CRUISE_ALTITUDE = 1524.0;
    public static final double DEFAULT_CEILING = 3048.0;
    public static final double DEFAULT_CLIMB_RATE = 2.54;
    public static final double DEFAULT_VERTICAL_SPEED = DEFAULT_CLIMB_RATE;
    /**
     * Used only by getFuelFlow when no fuel consumption entry exists, converted to a mass through
     * the current Fuel's getMass.
     */
    public static final double DEFAULT_FUEL_FLOW_VOLUME = 6.944444444444445e-06;

    public static final double SERVICE_CEILING_CLIMBRATE = 0.5; //m/s
    /**
     * Lower clamp applied by setCruiseAltitude.
     */
    public static final double MINIMUM_CRUISE_ALTITUDE = 152.4; //m

    public enum eEngineType {
        @JsonAlias("Unpowered") Unpowered(0x00),
        @JsonAlias("Piston") Piston(0x01),
        @JsonAlias("Turbo") Turbo(0x02),
        @JsonAlias("Jet") Jet(0x03);
        @JsonValue
        private final int type;

        public int getValue() {
            return type;
        }

        eEngineType(int Type) {
            type = Type;
        }

        /**
         * Linear search over the constants; any unknown code falls back to Piston, so fromInt(7)
         * returns Piston rather than throwing.
         */
        public static eEngineType fromInt(int i)
        {
            for (eEngineType e : values())
                if (e.type == i)
                    return e;
            return Piston;
        }

        public String getDisplayString(Context context)
        {
            switch (this)
            {
                case Unpowered: return context.getString(R.string.acmodel_enginetype_unpowered);
                case Piston: return context.getString(R.string.acmodel_enginetype_piston);
                case Turbo: return context.getString(R.string.acmodel_enginetype_turbo);
                case Jet: return context.getString(R.string.acmodel_enginetype_jet);
            }
            // Reached only if a constant has no case above; javac requires a return here because a
            // switch on an enum is not treated as exhaustive.
            return context.getString(R.string.acmodel_enginetype_piston);
        }
    }

    public enum eFlightSegment
    {
        climb(0x00),
        cruise(0x01),
        descent(0x02);
        @JsonValue
        private final int type;

        public int getValue() {
            return type;
        }

        eFlightSegment(int Type) {
            type = Type;
        }

        public static eFlightSegment fromInt(int i)
        {
            for (eFlightSegment e : values())
                if (e.getValue() == i)
                    return e;
            // Unknown codes map to cruise.
            return cruise;
        }

        public String getDisplayString(Context context)
        {
            // The integer code indexes the resource array directly, so the array must list climb,
            // cruise and descent in code order; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            return context.getResources().getStringArray(R.array.acmodel_flightsegments)[type];
        }
    }

    public enum eClimbCalcMode
    {
        @JsonAlias("Off") Off(0x00),
        @JsonAlias("Simple") Simple(0x01),
        @JsonAlias("Advanced") Advanced(0x02);

        @JsonValue
        private final int type;

        public int getValue() {
            return type;
        }

        eClimbCalcMode(int Type) {
            type = Type;
        }

        public static eClimbCalcMode fromInt(int i)
        {
            for (eClimbCalcMode e : values())
                if (e.type == i)
                    return e;
            // Unknown codes map to Simple, which is also the model's default mode.
            return Simple;
        }
    }

    /**
     * One climb data point: the climb rate reached at the given mass, altitude, temperature and
     * equivalent airspeed. Points are grouped into sections in lClimbFulcrumSections, and
     * removeClimbrateFulcrum finds them through equals.
     */
    public static class ClimbrateFulcrum {
        public double climbrate; //climbrate (m/s) that is achieved with this fulcrum
        public double VEAS; //best/normal climb speed at this fulcrum
        public double mass; //mass in kg
        public double altitude; //altitude in m
        public double temperature; //Outside Air Temperature in Kelvin

        public ClimbrateFulcrum()
        {

        }

        public ClimbrateFulcrum(double Climbrate, double Mass, double Altitude, double vEAS, double Temperature)
        {
            climbrate = Climbrate;
            VEAS = vEAS;
            mass = Mass;
            altitude = Altitude;
            temperature = Temperature;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof ClimbrateFulcrum))
                return false;
            ClimbrateFulcrum l = (ClimbrateFulcrum)o;
            return (oT.eq(this.climbrate,l.climbrate)) &&
                    (oT.eq(this.VEAS,l.VEAS)) &&
                    (oT.eq(this.mass,l.mass)) &&
                    (oT.eq(this.altitude,l.altitude)) &&
                    (oT.eq(this.temperature,l.temperature));
        }

        @Override
        public int hashCode() {
            return Objects.hash(climbrate,VEAS,mass,altitude,temperature);
        }
    }

    public enum eCeilingType
    {
        service(0x00),
        absolute(0x01),
        POH(0x02);

        @JsonValue
        private final int type;
        public int getValue() {
            return type;
        }

        eCeilingType(int Type) {
            type = Type;
        }

        public static eCeilingType fromInt(int i)
        {
            for (eCeilingType e : values())
                if (e.getValue() == i)
                    return e;
            return service;
        }
    }

    /**
     * Immutable ceiling of one type; setCeiling keeps at most one entry per eCeilingType.
     */
    public static class Ceiling {
        public final eCeilingType ceilingType;
        public final double value; //in m

        public Ceiling(eCeilingType CeilingType, double Value)
        {
            ceilingType = CeilingType;
            value = Value;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Ceiling))
                return false;
            Ceiling c = (Ceiling)o;
            return (oT.eq(this.value,c.value)) &&
                    (this.ceilingType == c.ceilingType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.ceilingType,this.value);
        }
    }

    /**
     * Fuel flow for one flight segment. compareTo orders by enum declaration order (climb, cruise,
     * descent), which setFuelConsumption relies on to keep the list sorted.
     */
    public static class FuelConsumption implements Comparable<FuelConsumption> {
        public eFlightSegment flightSegment; //The flight segement.
        private double fuelFlow; //Fuel mass flow during this flight segment

        public FuelConsumption(eFlightSegment flightSegment, double consumption)
        {
            this.flightSegment = flightSegment;
            this.fuelFlow = consumption;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof FuelConsumption))
                return false;
            FuelConsumption l = (FuelConsumption)o;
            return (oT.eq(this.fuelFlow,l.fuelFlow)) &&
                    (this.flightSegment == l.flightSegment);
        }

        @Override
        public int hashCode() {
            return Objects.hash(flightSegment,fuelFlow);
        }

        public double getFuelFlow() {
            return fuelFlow;
        }

        public void setFuelFlow(double fuelFlow) {
            this.fuelFlow = fuelFlow;
        }

        @Override
        public int compareTo(FuelConsumption o) {
            return this.flightSegment.compareTo(o.flightSegment);
        }
    }

    public AircraftModel()
    {
    }

    /**
     * Fields are assigned directly, so the setters' NaN conversion and setCoeffsOutOfDate do not
     * run here. The fuel must be chosen before the next line, because the maximum fuel volume is
     * turned into a mass with that fuel's getMass.
     */
    public AircraftModel(String Name, eEngineType engineType, double dEmpty, double dMTOM, double MaxFuelVolume, Fuel.eFuelType FuelType)
    {
        this.Name = Name;
        this.engineType = engineType;
        this.mEmpty = dEmpty;
        this.MTOM = dMTOM;
        this.fuel = Fuel.getDefaultFuel(FuelType);
        this.mMaxFuel = this.fuel.getMass(MaxFuelVolume);
    }

    /**
     * Compares every persisted setting; the simulation engine, coefficient engine and listener are
     * not part of equality.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AircraftModel))
            return false;
        AircraftModel a = (AircraftModel)o;
        return (Objects.equals(this.Name,a.Name)) &&
                (oT.eq(this.mEmpty,a.mEmpty)) &&
                (oT.eq(this.MTOM,a.MTOM)) &&
                (oT.eq(this.mMaxFuel,a.mMaxFuel)) &&
                (oT.eq(this.dCruiseSpeed,a.dCruiseSpeed)) &&
                (oT.eq(this.dCruiseAltitude,a.dCruiseAltitude)) &&
                (oT.eq(this.dDescentRate,a.dDescentRate)) &&
                (oT.eq(this.dConstantClimbRate,a.dConstantClimbRate)) &&
                (this.engineType == a.engineType) &&
                (Objects.equals(this.fuel,a.fuel)) &&
                (Objects.equals(this.lFuelConsumptions,a.lFuelConsumptions)) &&
                (this.bSupportsClimbDescent == a.bSupportsClimbDescent) &&
                (this.climbCalcMode == a.climbCalcMode) &&
                (Objects.equals(this.lClimbFulcrumSections,a.lClimbFulcrumSections)) &&
                (oT.eq(this.dConstantClimbSpeed,a.dConstantClimbSpeed)) &&
                (Objects.equals(this.lCeilings,a.lCeilings));
    }

    @Override
    public int hashCode() {
        return Objects.hash(Name,mEmpty,MTOM,mMaxFuel,dCruiseSpeed,dCruiseAltitude,dDescentRate,dConstantClimbRate,engineType,fuel,lFuelConsumptions,bSupportsClimbDescent,climbCalcMode,lClimbFulcrumSections,dConstantClimbSpeed,lCeilings);
    }

    //General Fields
    private String Name = "";
    private double mEmpty, MTOM, mMaxFuel, dCruiseSpeed, dCruiseAltitude; //Mass in kg; Speed in m/s; Altitude in m;
    private double dDescentRate, dConstantClimbRate; //in m/s
    private eEngineType engineType = eEngineType.Piston;
    /**
     * Created during field initialisation with a reference to this model and kept for the model's
     * lifetime; transient keeps it out of Java serialisation.
     */
    private final transient SimulationEngine simulationEngine = new SimulationEngine(this);

    public String getName() {
        return Name;
    }

    public AircraftModel setName(String name) {
        Name = name;
        return this;
    }

    public boolean isPowered()
    {
        return getEngineType() != eEngineType.Unpowered;
    }

    /**
     * Climb and descent count as supported only when the flag is set and the engine type is not
     * Unpowered.
     */
    public boolean supportsClimbAndDescent()
    {
        //climb/descent needs a powered aircraft
        return bSupportsClimbDescent && isPowered();
    }

    private boolean bSupportsClimbDescent = true;
    /**
     * Invalidates only on an actual change. The flag is written before setCoeffsOutOfDate runs, so
     * switching it off triggers no notification, because setCoeffsOutOfDate then finds climb
     * unsupported and returns.
     */
    public AircraftModel setSupportsClimbDescent(boolean supportsClimbDescent) {
        if (bSupportsClimbDescent != supportsClimbDescent) {
            bSupportsClimbDescent = supportsClimbDescent;
            setCoeffsOutOfDate();
        }
        return this;
    }

    /**
     * Guard used by every climb query and by estimateCoefficients.
     */
    public void assertSupportsClimbDescent()
    {
        if (!supportsClimbAndDescent())
            throw new UnsupportedOperationException("A/C model does not support climb/descent.");
    }

    private eClimbCalcMode climbCalcMode = eClimbCalcMode.Simple;

    public eClimbCalcMode getClimbCalcMode() {
        return climbCalcMode;
    }

    /**
     * Only a real mode change invalidates the coefficients.
     */
    public AircraftModel setClimbCalcMode(eClimbCalcMode climbCalcMode) {
        if (this.climbCalcMode != climbCalcMode) {
            this.climbCalcMode = climbCalcMode;
            setCoeffsOutOfDate();
        }
        return this;
    }

    //Coefficients for Climb calculations
    private ICoeffEngine coeffEngine = null;
    private transient OnAircraftCoeffsListener onCoeffsListener = null;

    /**
     * An outdated state discards the engine so that areCoeffsUpToDate and the climb queries see it
     * as absent. The callback runs later on the UI thread and reads the listener field again at
     * that time, so a listener replaced in between gets the call. Any exception from the listener,
     * including a NullPointerException if the field was cleared, is swallowed.
     */
    private void onCoeffsUpToDateChanged(boolean bCoefficientsUpToDate, Exception errCoeffUpdate) {
        if (!bCoefficientsUpToDate)
            this.coeffEngine = null;
        if (onCoeffsListener != null)
            oT.Threading.runOnUiThread(() -> {
                OnAircraftCoeffsListener l = this.onCoeffsListener;
                try {
                    if (bCoefficientsUpToDate)
                        l.onCoeffsUpdated(errCoeffUpdate);
                    else
                        l.onCoeffsOutdated();
                }
                catch (Exception ignored) {}
            });
    }

    /**
     * Has no effect while climb/descent is unsupported, so the engine and listener are left
     * untouched then.
     */
    public void setCoeffsOutOfDate() {
        if (supportsClimbAndDescent())
            onCoeffsUpToDateChanged(false,null);
    }

    public boolean areCoeffsUpToDate()
    {
        // Coefficients matter only for Advanced mode with climb support; in every other case the
        // model reports them as up to date.
        return (!supportsClimbAndDescent()) || (climbCalcMode != eClimbCalcMode.Advanced) || (coeffEngine != null);
    }

    /**
     * Every call returns a new instance; the two count getters below create a throwaway engine
     * just to read its limits.
     */
    private ICoeffEngine getNewCoeffEngine()
    {
        return new CoeffEngineDekiert2020();
    }

    public SimulationEngine getSimulationEngine() {
        return simulationEngine;
    }

    public int getClimbMinFulcrumsPerSection(){
        return getNewCoeffEngine().getMinimumClimbFulcrumsPerSection();
    }

    public int getClimbFulcrumSectionsCount(){
        return getNewCoeffEngine().getClimbFulcrumSectionsCount(this);
    }

    public AircraftModel setOnCoeffsListener(OnAircraftCoeffsListener listener)
    {
        this.onCoeffsListener = listener;
        return this;
    }

    //Getters and Setters
    public eEngineType getEngineType() {
        return oT.valOrDef(this.engineType, eEngineType.Piston);
    }

    public AircraftModel setEngineType(eEngineType engineType) {
        this.engineType = engineType;
        setCoeffsOutOfDate();
        return this;
    }

    public double getMTOM() {
        return MTOM;
    }

    /**
     * A zero or negative mass is stored as NaN, so getMTOM returns NaN instead of a misleading 0.
     */
    public AircraftModel setMTOM(double MTOM) {
        this.MTOM = MTOM <= 0.0 ? Double.NaN : MTOM;
        setCoeffsOutOfDate();
        return this;
    }

    public double getEmptyMass() {
        return mEmpty;
    }

    public AircraftModel setEmptyMass(double emptyMass) {
        // Same NaN rule as setMTOM.
        this.mEmpty = emptyMass <= 0.0 ? Double.NaN : emptyMass;
        setCoeffsOutOfDate();
        return this;
    }

    private Fuel fuel = Fuel.getAvgas();
    public Fuel getFuelProperties() {
        return fuel;
    }

    public void setFuelProperties(Fuel fuelDef) {
        this.fuel = fuelDef;
        setCoeffsOutOfDate();
    }

    public double getMaxFuelMass() {
        return mMaxFuel;
    }

    /**@param maxFuelMass set the Maximum Fuel Mass in kg*/
    public AircraftModel setMaxFuelMass(double maxFuelMass) {
        // Stored as given, with no NaN conversion.
        this.mMaxFuel = maxFuelMass;
        setCoeffsOutOfDate();
        return this;
    }

    public double getCruiseSpeed() {
        return dCruiseSpeed;
    }

    public AircraftModel setCruiseSpeed(double cruiseSpeed) {
        // Non-positive speeds become NaN; cruise speed does not invalidate coefficients, although
        // fallbacks below read it.
        this.dCruiseSpeed = cruiseSpeed <= 0.0 ? Double.NaN : cruiseSpeed;
        return this;
    }

    public double getCruiseAltitude() {
        // A stored altitude is capped by getBestCeiling: stored 4000 m with a best ceiling of 3500
        // m returns 3500 m. Because the setter clamps to at least MINIMUM_CRUISE_ALTITUDE, the
        // default branch only applies while the field is still 0.
        return dCruiseAltitude > 0 ? Math.min(dCruiseAltitude,getBestCeiling()) : DEFAULT_CRUISE_ALTITUDE;
    }

    public AircraftModel setCruiseAltitude(double cruiseAltitude) {
        // Clamped to the range 152.4 to 11000 m: 50 becomes 152.4 and 12000 becomes 11000.
        this.dCruiseAltitude = Math.min(Math.max(cruiseAltitude,MINIMUM_CRUISE_ALTITUDE),11000.0);
        return this;
    }

    /**
     * Unpowered aircraft burn nothing. Otherwise the method tries, in order, the default volume
     * converted to a mass when the list is empty, then an exact segment match, then the cruise
     * entry, then the first entry.
     */
    public double getFuelFlow(AircraftModel.eFlightSegment flightSegment) {
        if(!isPowered()){
            return 0.0;
        }
        if (lFuelConsumptions.isEmpty())
        {
            if (getFuelProperties() == null)
                return Double.NaN;
            return getFuelProperties().getMass(DEFAULT_FUEL_FLOW_VOLUME);
        }
        AircraftModel.FuelConsumption retValue = null;
        // An exact match returns at once, while a cruise entry is only remembered. With entries
        // [climb, cruise], asking for descent returns cruise's flow; with only [descent], asking
        // for climb returns descent's flow.
        for (AircraftModel.FuelConsumption l : lFuelConsumptions) {
            if (l.flightSegment == flightSegment)
                return l.getFuelFlow();
            if (l.flightSegment == AircraftModel.eFlightSegment.cruise)
                retValue = l;
        }
        //If cruise is not found, fallback to the first element in the list
        if (retValue != null)
            return retValue.getFuelFlow();
        else
            return lFuelConsumptions.get(0).getFuelFlow();
    }

    //Fuel consumption - one entry per flight segment, kept sorted by segment
    private final List<FuelConsumption> lFuelConsumptions = new ArrayList<>(1);
    /**
     * Returns the live list, so changes made through it skip the sorting and setCoeffsOutOfDate
     * done by the methods below.
     */
    public List<FuelConsumption> getFuelConsumptions() {
        return lFuelConsumptions;
    }

    /**
     * An entry for the same segment is replaced in place, which keeps the order. A new segment is
     * appended and the list re-sorted, so it stays ordered climb, cruise, descent with one entry
     * per segment. Coefficients are invalidated even when the replacement is equal.
     */
    public AircraftModel setFuelConsumption(FuelConsumption fc)
    {
        setCoeffsOutOfDate();

        for (int i=0;i<lFuelConsumptions.size();i++)
        {
            if (lFuelConsumptions.get(i).flightSegment == fc.flightSegment)
            {
                lFuelConsumptions.set(i,fc);
                return this;
            }
        }

        lFuelConsumptions.add(fc);

        Collections.sort(lFuelConsumptions);

        return this;
    }

    /**
     * Removes the first matching entry and invalidates only when something was removed.
     */
    public void removeFuelConsumption(AircraftModel.eFlightSegment flightSegment)
    {
        for (int i = 0;i < lFuelConsumptions.size();i++)
        {
            if (lFuelConsumptions.get(i).flightSegment == flightSegment)
            {
                lFuelConsumptions.remove(i);
                setCoeffsOutOfDate();
                break;
            }
        }
    }

    public boolean hasFuelConsumption(AircraftModel.eFlightSegment flightSegment)
    {
        for (AircraftModel.FuelConsumption fc : lFuelConsumptions) {
            if (fc.flightSegment == flightSegment)
                return true;
        }
        return false;
    }

    /**
     * Endurance is fuel mass divided by cruise mass flow, rounded, in the time unit of the flow:
     * 60 kg at 0.005 kg per unit gives 12000. Long.MIN_VALUE flags a flow of zero or below,
     * including every unpowered model, and a negative fuel amount. A NaN flow passes the test, and
     * Math.round(NaN) yields 0.
     */
    public long getEndurance(double fuelOnBoard) {
        double dFuelFlow = getFuelFlow(AircraftModel.eFlightSegment.cruise);
        return ((dFuelFlow <= 0.0) || (fuelOnBoard < 0.0)) ? Long.MIN_VALUE : Math.round(fuelOnBoard / dFuelFlow);
    }

    public long getMaxEndurance()
    {
        return getEndurance(mMaxFuel);
    }

    private List<List<ClimbrateFulcrum>> lClimbFulcrumSections = new ArrayList<>();
    /**
     * Stores the caller's list itself, so later outside edits change the model without
     * invalidation.
     */
    public void setClimbrateFulcrums(List<List<ClimbrateFulcrum>> climbrateFulcrums) {
        lClimbFulcrumSections = climbrateFulcrums;
        setCoeffsOutOfDate();
    }

    public List<List<ClimbrateFulcrum>> getClimbrateFulcrums() {
        return lClimbFulcrumSections;
    }

    public void addClimbrateFulcrum(ClimbrateFulcrum climbrateFulcrum, int sectionIndex)
    {
        setCoeffsOutOfDate();
        // Pads with empty sections up to the index: adding to section 2 of an empty list creates
        // three sections.
        while (lClimbFulcrumSections.size() <= sectionIndex)
            lClimbFulcrumSections.add(new ArrayList<>());
        lClimbFulcrumSections.get(sectionIndex).add(climbrateFulcrum);
    }

    public void removeClimbrateFulcrum(ClimbrateFulcrum climbrateFulcrum, int sectionIndex)
    {
        // Matches by ClimbrateFulcrum.equals; an index beyond the sections throws
        // IndexOutOfBoundsException before any invalidation happens.
        lClimbFulcrumSections.get(sectionIndex).remove(climbrateFulcrum);
        setCoeffsOutOfDate();
    }

    public double getClimbVTAS(AircraftState RefState, oTD.clsAtmosphere RefAtmo)
    {
        assertSupportsClimbDescent();

        // Simple mode prefers the state's own true airspeed when positive, else the constant climb
        // speed, which itself falls back to cruise speed.
        if (climbCalcMode == eClimbCalcMode.Simple)
        {
            if (RefState.VTAS > 0) return RefState.VTAS;
            return getConstantClimbSpeed();
        }

        // Any mode other than Simple, including Off, takes this path; without estimated
        // coefficients the fulcrum-based fallback is used.
        if (coeffEngine == null)
            return getFallbackClimbVTAS(RefAtmo);
        double ret = oT.Aviation.getVTAS(coeffEngine.getClimbVEAS(RefState, RefAtmo), RefAtmo);
        // A zero, negative or NaN result fails the test and falls back.
        return (ret > 0.0) ? ret : getFallbackClimbVTAS(RefAtmo);
    }

    public double getFallbackClimbVTAS(oTD.clsAtmosphere RefAtmo)
    {
        assertSupportsClimbDescent();

        // Uses the VEAS of the first point in the first non-empty section, else cruise speed, then
        // passes it through oT.Aviation.getVTAS with the given atmosphere.
        double dVEASClimb = -1.0d;
        for (List<ClimbrateFulcrum> section : lClimbFulcrumSections) {
            if (!section.isEmpty()) {
                dVEASClimb = section.get(0).VEAS;
                break;
            }
        }
        if (dVEASClimb <= 0.0)
            dVEASClimb = getCruiseSpeed();
        return oT.Aviation.getVTAS(dVEASClimb, RefAtmo);
    }

    public double getClimbrate(AircraftState vState, oTD.clsAtmosphere RefAtmo)
    {
        assertSupportsClimbDescent();

        // Simple mode ignores the state and atmosphere entirely.
        if (climbCalcMode == eClimbCalcMode.Simple)
            return (dConstantClimbRate <= 0.0) ? DEFAULT_CLIMB_RATE : dConstantClimbRate;

        if (coeffEngine == null)
            return getFallbackClimbrate();

        double dClimbrate = coeffEngine.getClimbrate(vState,RefAtmo);
        // Only NaN triggers the fallback; a negative rate from the engine is returned as is.
        return !Double.isNaN(dClimbrate) ? dClimbrate : getFallbackClimbrate();
    }

    public double getFallbackClimbrate()
    {
        assertSupportsClimbDescent();

        // Returns the climb rate of the first point in the first non-empty section, else
        // DEFAULT_CLIMB_RATE.
        for (List<ClimbrateFulcrum> section : lClimbFulcrumSections)
            if (!section.isEmpty())
                return (section.get(0).climbrate);

        return DEFAULT_CLIMB_RATE;
    }

    public Exception estimateCoefficients()
    {
        assertSupportsClimbDescent();

        if (climbCalcMode != eClimbCalcMode.Advanced)
            throw new UnsupportedOperationException("A/C model climb calculation mode is not set to advanced.");

        // The old engine is dropped and listeners are told it is outdated before the new estimate
        // begins.
        setCoeffsOutOfDate();
        coeffEngine = getNewCoeffEngine();
        // Errors come back as a return value rather than being thrown, and the new engine is kept
        // even when estimation fails.
        Exception e = coeffEngine.estimateCoefficients(this);
        if (e == null)
        {
            // Each estimated ceiling replaces the entry of the same type; non-positive estimates
            // are ignored by setCeiling.
            for (Ceiling c : simulationEngine.estimateCeilings(getMTOM(),true))
                setCeiling(c);
        }
        else
        {
            // On failure the computed ceilings are dropped, but a POH ceiling remains.
            removeCeiling(eCeilingType.service);
            removeCeiling(eCeilingType.absolute);
        }
        // Listeners get the up-to-date callback with the error, which is null on success.
        onCoeffsUpToDateChanged(true,e);

        return e;
    }

    //Ceilings
    private final List<Ceiling> lCeilings = new ArrayList<>(1);
    public double getCeiling(eCeilingType ceilingType)
    {
        for (Ceiling c : lCeilings)
        {
            if (c.ceilingType == ceilingType)
                return c.value;
        }
        // NaN signals that no ceiling of this type is stored.
        return Double.NaN;
    }

    public double getBestCeiling()
    {
        if (lCeilings.isEmpty())
            return DEFAULT_CEILING;

        //Take the lower of POH and service ceiling, else whichever of them exists, else the first entry
        Ceiling POHCeiling = null;
        Ceiling ServiceCeiling = null;

        for (Ceiling c : lCeilings)
        {
            if (c.ceilingType == eCeilingType.POH) POHCeiling = c;
            if (c.ceilingType == eCeilingType.service) ServiceCeiling = c;
        }

        // With POH 3000 m and service 3200 m the result is 3000 m; with only an absolute 4000 m
        // entry the first-entry branch returns 4000 m.
        if (POHCeiling != null)
        {
            if (ServiceCeiling != null)
                return Math.min(POHCeiling.value,ServiceCeiling.value);
            else
                return POHCeiling.value;
        }
        else if (ServiceCeiling != null)
            return ServiceCeiling.value;
        else
            return lCeilings.get(0).value;
    }

    public AircraftModel setCeiling(Ceiling c)
    {
        // Non-positive values are dropped silently, leaving any existing ceiling of that type.
        if (c.value <= 0.0) return this;

        for (int i=0; i<lCeilings.size();i++)
        {
            Ceiling iter = lCeilings.get(i);
            if (iter.ceilingType == c.ceilingType)
            {
                lCeilings.set(i,c);
                return this;
            }
        }
        lCeilings.add(c);
        return this;
    }

    public void removeCeiling(eCeilingType ceilingType)
    {
        // Removes the first entry of the type; since setCeiling keeps one per type, that is the
        // only one.
        for (int i=0; i<lCeilings.size();i++)
        {
            Ceiling iter = lCeilings.get(i);
            if (iter.ceilingType == ceilingType)
            {
                lCeilings.remove(i);
                return;
            }
        }
    }

    public double getConstantClimbRate()
    {
        // Non-positive stored values read as DEFAULT_CLIMB_RATE; the setter stores the raw value
        // and does not invalidate coefficients.
        return (dConstantClimbRate > 0) ? dConstantClimbRate : DEFAULT_CLIMB_RATE;
    }
    public AircraftModel setConstantClimbRate(double dConstantClimbRate)
    {
        this.dConstantClimbRate = dConstantClimbRate;
        return this;
    }

    private double dConstantClimbSpeed;
    public double getConstantClimbSpeed() {
        // Falls back to cruise speed, which is NaN when cruise speed was set non-positive.
        return dConstantClimbSpeed > 0 ? dConstantClimbSpeed : getCruiseSpeed();
    }

    public AircraftModel setConstantClimbSpeed(double dConstantClimbSpeed) {
        this.dConstantClimbSpeed = dConstantClimbSpeed;
        return this;
    }

    public double getDescentRate() {
        // Non-positive stored values read as DEFAULT_VERTICAL_SPEED.
        return dDescentRate > 0 ? dDescentRate : DEFAULT_VERTICAL_SPEED;
    }

    public AircraftModel setDescentRate(double dDescentRate) {
        this.dDescentRate = dDescentRate;
        return this;
    }

}
