/*
 * Checks the native ISA model against the standard values at sea level and at the tropopause. It
 * then runs pressure and density back to altitude and builds an atmosphere from a QNH and a
 * temperature deviation.
 */
package co.melvetro.ot.aviation;

import static org.junit.Assert.assertEquals;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The standard atmosphere of the native isa-jni library, as the aircraft models read it. */
@RunWith(RobolectricTestRunner.class)
public class ISATest {

	@BeforeClass
	public static void loadNatives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	@Test
	public void standardAtmosphereAtSeaLevelAndTropopause() {
		oTD.clsAtmosphere sea = oT.Aviation.ISA.getISA(0);
		// Temperature is in kelvin, pressure in Pa and density in kg/m³; 288.15 K is 15 °C.
		assertEquals(15, sea.T - 273.15, 1e-9);
		assertEquals(101325, sea.p, 1e-6);
		assertEquals(1.225, sea.rho, 1e-3);
		oTD.clsAtmosphere top = oT.Aviation.ISA.getISA(11000);
		assertEquals(-56.5, top.T - 273.15, 1e-6);
		assertEquals(22632, top.p, 1);

		// Back from pressure and density, and through the QNH/deviation definition the simulation uses.
		assertEquals(11000, oT.Aviation.getPressureAltitude(top.p / 100), 0.01);
		assertEquals(11000, oT.Aviation.ISA.getISAAltitudeByDensity(top.rho), 0.01);
		// QNH 1000 hPa: sea level lies at the pressure altitude of 1000 hPa, 10 K warmer than ISA there.
		oTD.clsAtmosphere low = oT.Aviation.ISA.getAtm(new oTD.AtmosphereDefinition(100000, 10, 0));
		assertEquals(oT.Aviation.getPressureAltitude(1000), low.H, 1e-3);
		// 1000 hPa is below the standard 1013.25 hPa, so sea level sits at a positive pressure
		// altitude of about 110.9 m.
		assertEquals(110.9, low.H, 0.1);
		assertEquals(100000, low.p, 1e-3);
		assertEquals(oT.Aviation.ISA.getISA(low.H).T + 10, low.T, 1e-6);
	}
}
