/*
 * Checks the example aircraft's SimulationEngine results against hand-computed numbers, with no UI
 * involved. Each test starts from AircraftTools.getExampleAircraft and builds an AircraftState. It
 * then compares elapsed time, distance, fuel or climb rate with the expected value within a stated
 * tolerance. The advanced-mode tests first add climb-rate fulcrums and fit coefficients, treating
 * a null return from estimateCoefficients as success.
 */
package com.caldevan.aviamap.acmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.melvetro.aip.WeatherDefinitions.clsWind;
import co.melvetro.ot.oT;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11 simulation: climb, cruise and the advanced climb model the route legs and charts use. */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** The example aircraft climbs at 700 ft/min and burns its 35 l/h on the way. */
	@Test
	public void climbTakesTheTimeOfTheClimbRate() {
		AircraftModel ac = AircraftTools.getExampleAircraft(RuntimeEnvironment.getApplication());
		// 5000 ft is 1524 m.
		double top = oT.Conversion.convert(5000, "ft", "m");
		SimulationEngine.SimState s = ac.getSimulationEngine().deltaClimb(new AircraftState(ac, 0.0), top, null, null, null);
		assertEquals(top, s.altitude, 1e-6);
		// 5000 ft at 700 ft/min takes 7.14 min, or 428.6 s; the check allows one second of slack.
		double t = 5000 / 700.0 * 60;
		assertEquals(t, s.tElapsed, 1.0);
		// Distance is cruise speed times climb time, within one second's worth of travel.
		assertEquals(ac.getCruiseSpeed() * t, s.distance, ac.getCruiseSpeed());
		// The fuel used must equal climb fuel flow times climb time, which assumes the state
		// starts with the maximum fuel mass on board.
		assertEquals(ac.getFuelFlow(AircraftModel.eFlightSegment.climb) * t, ac.getMaxFuelMass() - s.mFuelOnBoard, 0.02);
	}

	/** 100 km against a 20 kt headwind at 110 kt take 100 km / 90 kt. */
	@Test
	public void cruiseAgainstTheWind() {
		AircraftModel ac = AircraftTools.getExampleAircraft(RuntimeEnvironment.getApplication());
		AircraftState start = new AircraftState(ac, 1000.0);
		// True course 90; the wind below also has 90 as its direction argument, giving the
		// headwind case.
		start.trueCourse = 90;
		SimulationEngine.SimState s = ac.getSimulationEngine().cruise(start, 100000, null,
				new clsWind(oT.Conversion.convert(20, "kt", "m/s"), 90), null);
		assertEquals(100000, s.distance, 1e-6);
		// 110 − 20 = 90 kt = 46.30 m/s, so 100000 m take about 2160 s.
		assertEquals(100000 / oT.Conversion.convert(90, "kt", "m/s"), s.tElapsed, 1.0);
	}

	/** Fitted from four handbook points, the advanced model gives back their climb rates. */
	@Test
	public void advancedModelMatchesItsFulcrums() {
		AircraftModel ac = AircraftTools.getExampleAircraft(RuntimeEnvironment.getApplication());
		ac.setClimbCalcMode(AircraftModel.eClimbCalcMode.Advanced);
		double[][] points = {{4.0, 0}, {3.3, 1000}, {2.6, 2000}, {1.9, 3000}};  // m/s at m, 1111 kg, 36 m/s EAS, ISA
		for (double[] p : points)
			ac.addClimbrateFulcrum(new AircraftModel.ClimbrateFulcrum(p[0], 1111, p[1], 36, 288.15 - 0.0065 * p[1]), 0);
		assertNull(ac.estimateCoefficients());
		for (double[] p : points)
			assertEquals(p[0], ac.getClimbrate(new AircraftState(ac, p[1], 1111), oT.Aviation.ISA.getISA(p[1])), 0.15);
		double service = ac.getCeiling(AircraftModel.eCeilingType.service);
		// At the service ceiling the rate must be about 0.5 m/s, near the usual 100 ft/min (0.508
		// m/s).
		assertEquals(0.5, ac.getClimbrate(new AircraftState(ac, service, 1111), oT.Aviation.ISA.getISA(service)), 0.1);
	}

	/** A turbo's two fulcrum sections: the upper one serves every altitude above their boundary. */
	@Test
	public void turboSecondSectionServesHighAltitudes() {
		AircraftModel ac = AircraftTools.getExampleAircraft(RuntimeEnvironment.getApplication());
		ac.setEngineType(AircraftModel.eEngineType.Turbo);
		ac.setClimbCalcMode(AircraftModel.eClimbCalcMode.Advanced);
		double[][] points = {{4.0, 0}, {3.3, 1000}, {2.6, 2000}, {1.9, 3000}};
		// The same four points go into both sections 0 and 1.
		for (int section = 0; section < 2; section++)
			for (double[] p : points)
				ac.addClimbrateFulcrum(new AircraftModel.ClimbrateFulcrum(p[0], 1111, p[1], 36, 288.15 - 0.0065 * p[1]), section);
		assertNull(ac.estimateCoefficients());
		// At 3000 m the rate must still match the 1.9 m/s point within 0.15.
		assertEquals(1.9, ac.getClimbrate(new AircraftState(ac, 3000.0, 1111), oT.Aviation.ISA.getISA(3000)), 0.15);
	}
}
