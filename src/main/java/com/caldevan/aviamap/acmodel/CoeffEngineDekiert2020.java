package com.caldevan.aviamap.acmodel;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.orangepalantir.leastsquares.Fitter;
import org.orangepalantir.leastsquares.Function;
import org.orangepalantir.leastsquares.fitters.LinearFitter;
import org.orangepalantir.leastsquares.fitters.MarquardtFitter;
import org.orangepalantir.leastsquares.fitters.NonLinearSolver;

/**
 * Fits climb speed and climb rate to fulcrum data per section, and picks a section by air density.
 */
public class CoeffEngineDekiert2020 implements ICoeffEngine {

    private List<ClimbrateCoeffs> lClimbCoeffSections;

    public int getClimbFulcrumSectionsCount(AircraftModel aircraftModel){
        // Turbo engines use two fulcrum sections, all other types use one.
        if (aircraftModel.getEngineType() == AircraftModel.eEngineType.Turbo)
            return 2;
        else
            return 1;
    }

    public int getMinimumClimbFulcrumsPerSection(){
        return 4;
    }

    public double getClimbrate(AircraftState aircraftState, oTD.clsAtmosphere atm){
        // Until estimateCoefficients has succeeded, both getters return NaN.
        if (lClimbCoeffSections == null || lClimbCoeffSections.isEmpty())
            return Double.NaN;
        ClimbrateCoeffs climbCoeffs = getClimbrateCoeffs(atm);
        // Climb speed is found first, because the climb rate formula depends on it through the
        // acceleration factor.
        double VEAS = getClimbVEASInternal(climbCoeffs.VCoeff, atm.H, aircraftState.getMass());
        return getClimbrateInternal(climbCoeffs.ClimbCoeff, climbCoeffs.singularMass, aircraftState.getMass(), atm, VEAS);
    }

    public double getClimbVEAS(AircraftState aircraftState, oTD.clsAtmosphere atm){
        if (lClimbCoeffSections == null || lClimbCoeffSections.isEmpty())
            return Double.NaN;
        ClimbrateCoeffs climbCoeffs = getClimbrateCoeffs(atm);
        return getClimbVEASInternal(climbCoeffs.VCoeff, atm.H, aircraftState.getMass());
    }

    public Exception estimateCoefficients(AircraftModel aircraftModel){
        try {
            // Do we have enough fulcrum data?
            if (aircraftModel.getClimbrateFulcrums().size() >= getClimbFulcrumSectionsCount(aircraftModel) &&
                aircraftModel.getClimbrateFulcrums().get(0).size() >= getMinimumClimbFulcrumsPerSection()) {
                lClimbCoeffSections = new ArrayList<>(aircraftModel.getClimbrateFulcrums().size());
            } else {
                // On failure the list is left empty, so the getters return NaN rather than using
                // stale coefficients.
                lClimbCoeffSections = new ArrayList<>(aircraftModel.getClimbrateFulcrums().size());
                return new InsufficientFulcrumsException();
            }

            // Estimate VCoeffs and ClimbCoeffs
            for (int f = 0; f < getClimbFulcrumSectionsCount(aircraftModel); f++) {
                // Make sure that we don't have too few fulcrums
                if (aircraftModel.getClimbrateFulcrums().get(f).size() < getMinimumClimbFulcrumsPerSection()) {
                    lClimbCoeffSections = new ArrayList<>(aircraftModel.getClimbrateFulcrums().size());
                    return new InsufficientFulcrumsException();
                }
                boolean bSingularMass = true;
                // If every fulcrum has the same mass as the first, mass is dropped as a fit
                // variable.
                for (int i = 1; i < aircraftModel.getClimbrateFulcrums().get(f).size(); i++)
                    if (aircraftModel.getClimbrateFulcrums().get(f).get(i).mass != aircraftModel.getClimbrateFulcrums().get(f).get(0).mass) {
                        bSingularMass = false;
                        break;
                    }
                ClimbrateCoeffs climbrateCoeffs = new ClimbrateCoeffs(bSingularMass);
                // The fits use only the first four fulcrums of the section, even when more exist.
                climbrateCoeffs.VCoeff = estimateVCoeff(aircraftModel.getClimbrateFulcrums().get(f), bSingularMass);
                climbrateCoeffs.ClimbCoeff = estimateClimbCoeff(aircraftModel.getClimbrateFulcrums().get(f), bSingularMass);
                lClimbCoeffSections.add(climbrateCoeffs);
            }
        }catch (Exception ex){
            return ex;
        }
        try {
            // minRho -1 makes a single section apply at any density.
            if (lClimbCoeffSections.size() == 1) {
                lClimbCoeffSections.get(0).minRho = -1;
            } else {
                // Reduce density until the next coeff set no longer yields a higher climbrate
                lClimbCoeffSections.get(0).minRho = 1.225;
                for (int f = 0; f < lClimbCoeffSections.size() - 1; f++) {
                    while (true) {
                        oTD.clsAtmosphere atm = oT.Aviation.ISA.getISAByRho(lClimbCoeffSections.get(f).minRho);               // Current density
                        // We want to compare the two ClimbrateCoeffs at this density and the climb speed at MTOM.
                        double VCAS = getClimbVEASInternal(lClimbCoeffSections.get(f).VCoeff, atm.H, aircraftModel.getMTOM());
                        lClimbCoeffSections.get(f).minRho = lClimbCoeffSections.get(f).minRho - .01;          // make small steps
                        if (!(getClimbrateInternal(lClimbCoeffSections.get(f + 1).ClimbCoeff, lClimbCoeffSections.get(f + 1).singularMass, aircraftModel.getMTOM(), atm.H, atm.T, VCAS) > getClimbrateInternal(lClimbCoeffSections.get(f).ClimbCoeff, lClimbCoeffSections.get(f).singularMass, aircraftModel.getMTOM(), atm.H, atm.T, VCAS)))
                            break;            // Coeff set f+1 no longer climbs better, so that's the min applicable density for coeff set f.
                        // Stops at zero or below, so the loop always ends even if section f+1
                        // keeps climbing better.
                        if (lClimbCoeffSections.get(f).minRho <= 0)
                            break;            // Safety, let's not go into complex density.
                    }
                    // Hands the boundary density to the next section, so getClimbrateCoeffs moves
                    // past f below it.
                    lClimbCoeffSections.get(f + 1).minRho = lClimbCoeffSections.get(f).minRho;       // Else the next coeff set will never get applied!
                }
                // The last section applies at any lower density.
                lClimbCoeffSections.get(lClimbCoeffSections.size() - 1).minRho = -1;
            }
        }catch (Exception ex){
            return ex;
        }
        return null;
    }

    private double[] estimateVCoeff(List<AircraftModel.ClimbrateFulcrum> lClimbrateFulcrums, boolean bSingularMass){
        // The target is a 3rd degree polynom: const + 2 linear + the product of the two
        // Meaning: pHi the fittiing function, h the pressure altitude and m the mass
        //       0   pH(h) = c0 + c1*h
        //  or,  1   pHM(h,m) = c0 + c1*m + c2*h + c3*h*m
        double [][] xData = new double[4][bSingularMass ? 1 : 2];
        double [] yData = new double[4];
        for (int i=0; i<4; i++) {
            xData[i][0] =  lClimbrateFulcrums.get(i).altitude;
            if (!bSingularMass)
                xData[i][1] =  lClimbrateFulcrums.get(i).mass;
            yData[i] = lClimbrateFulcrums.get(i).VEAS;
        }
        // Wraps getClimbVEASInternal, so the fitted parameter count (2 or 4) picks the same
        // formula later.
        Function function = new Function() {
            @Override
            public double evaluate(double[] varibs, double[] params) {
                return getClimbVEASInternal(params, varibs[0], bSingularMass ? Double.NaN : varibs[1]);
            }
            @Override
            public int getNParameters() {
                return bSingularMass ? 2 : 4;
            }
            @Override
            public int getNInputs() {
                return bSingularMass ? 1 : 2;
            }
        };
        // Tries the linear fitter first and falls back to Marquardt; an exception from the
        // Marquardt fitter is rethrown.
        for (int i=0; i<2; i++) {
            try {
                Fitter fitter = (i == 0) ? new LinearFitter(function) : new MarquardtFitter(function);
                fitter.setData(xData, yData);
                double[] initP = bSingularMass ? new double[]{0, 0} : new double[]{0, 0, 0, 0};
                fitter.setParameters(initP);
                fitter.fitData();
                return fitter.getParameters();
            } catch (Exception e) {
                if (i==1)
                    throw e;
            }
        }
        return null;
    }

    private double[] estimateClimbCoeff(List<AircraftModel.ClimbrateFulcrum> lClimbrateFulcrums, boolean bSingularMass){
        // The target is a fittiing function with 3 parameters, and either 1 or 2 variables:
        // Meaning: pHi the fittiing function, h the pressure altitude, T the temperature, V the veas, m the mass
        //       0   pHT(h, T, V) = c0*rho**c1 - c2*(1/rho)**.5
        //  or,  1   pHTM(h, T, V, m) = c0*rho**c1 - c2*(1/rho)**.5
        final int nVariables = bSingularMass ? 3 : 4;
        double [][] xData = new double[4][nVariables];
        double [] yData = new double[4];
        for (int i=0; i<4; i++) {
            xData[i][0] =  lClimbrateFulcrums.get(i).altitude;
            xData[i][1] =  lClimbrateFulcrums.get(i).temperature;
            xData[i][2] =  lClimbrateFulcrums.get(i).VEAS;
            if (!bSingularMass)
                xData[i][3] =  lClimbrateFulcrums.get(i).mass;
            yData[i] = lClimbrateFulcrums.get(i).climbrate;
        }
        NonLinearSolver solver = new NonLinearSolver(new Function() {
            @Override
            public double evaluate(double[] varibs, double[] params) {
                // With a single mass the mass term is 1 in the formula, so the constant mass value
                // passed in has no effect.
                return getClimbrateInternal(params, bSingularMass, bSingularMass ? lClimbrateFulcrums.get(0).mass : varibs[3], varibs[0], varibs[1], varibs[2]);
            }
            @Override
            public int getNInputs() {
                return nVariables;
            }
            @Override
            public int getNParameters() {
                return 3;
            }
        });

        solver.setData(xData, yData);
        // The nonlinear solver needs nonzero starting values. These include c1 = 1, so it starts
        // with climb rate linear in density.
        double[] initP = {1000, 1, 3};    // Initial values
        solver.setParameters(initP);
        solver.fitData();
        return solver.getParameters();
    }

    private ClimbrateCoeffs getClimbrateCoeffs(oTD.clsAtmosphere atm){
        if (lClimbCoeffSections.size() == 1)
            return lClimbCoeffSections.get(0);
        int i=0;
        // Takes the first section whose minRho is at or below rho. The last section is assumed to
        // have a low enough minRho; otherwise the index runs past the end.
        while (atm.rho < lClimbCoeffSections.get(i).minRho )
            i+=1;
        return lClimbCoeffSections.get(i);
    }

    private double getClimbrateInternal(double[] ClimbCoeff, boolean bSingularMass, double mass, oTD.clsAtmosphere atm, double VEAS){
        // Three coefficients are required; any other length yields NaN.
        if (ClimbCoeff.length != 3)
            // if the pRo coefficients are not populated then return NaN
            return Double.NaN;
        // With a single mass the mass divisor is 1, so the fitted c0 already includes mass and
        // g_0.
        double y = 1.0d/getAccelerationFactor(VEAS, atm) * (ClimbCoeff[0] * Math.pow(atm.rho, ClimbCoeff[1]) /  (oT.Physics.g_0 * (bSingularMass ? 1 : mass)) - ClimbCoeff[2] * Math.sqrt(1/atm.rho));
        return y;
    }

    private double getClimbrateInternal(double[] ClimbCoeff, boolean bSingularMass, double mass, double h, double T, double VEAS){
        oTD.clsAtmosphere atm = oT.Aviation.ISA.getAtm(h, T);
        return getClimbrateInternal(ClimbCoeff, bSingularMass, mass, atm, VEAS);
    }

    private double getClimbVEASInternal(double[] ClimbCoeff, double h, double mass){
        // Coefficients: [c0, c1] for altitude only, or [c0, c1, c2, c3] for mass and altitude
        if (ClimbCoeff.length == 2)
            return ClimbCoeff[0] + ClimbCoeff[1]*h;
        if (ClimbCoeff.length == 4)
            return ClimbCoeff[0] + ClimbCoeff[1]*mass + ClimbCoeff[2]*h + ClimbCoeff[3]*mass*h;
        return Double.NaN;
    }

    private double getAccelerationFactor(double V_CAS, oTD.clsAtmosphere atm){
        double V_TAS = oT.Aviation.getVTAS(V_CAS, atm);
        double M = oT.Aviation.getMachNumber(V_TAS, atm);
        // The factor depends on Mach number and on the ratio of ISA temperature to actual
        // temperature.
        double accelFactor = 1 + Math.pow(M, 2) * 0.7 * ( ( Math.pow(1 + 0.2*Math.pow(M, 2), 3.5) - 1) /
                            (Math.pow(M, 2) * 0.7 * Math.pow(1 + 0.2*Math.pow(M, 2), 2.5)) -
                            atm.T_ISA / atm.T * 0.190263);
        return accelFactor;
    }

    static private class ClimbrateCoeffs{
        // ClimbCoeff = [ c0, c1, c2] where y=1.0d/G * (c0 * rho**c1 /  (mass * g_0) - c2 * (1/rho)**.5)
        private double[] VCoeff;
        private double[] ClimbCoeff;
        private final boolean singularMass;
        /**
         * Lowest density at which this section applies; -1 means any density.
         */
        private double minRho;

        ClimbrateCoeffs(boolean singularMass){
            this.singularMass = singularMass;
        }
    }
}
