/*
 * Holds standard gravity in m/s² and computes relative humidity as a fraction; equal temperature
 * and dew point give exp(0) = 1.
 */
package co.melvetro.ot.core;

public class clsPhysics {
	public double g_0 = 9.80665;
	
	public double getRelativeHumidity(double temperature, double dewPoint) {
	    return Math.exp(
	    		((dewPoint - temperature) * 4283.7744)
	    	  /
	    	    ((dewPoint + 243.12) * (temperature + 243.12)));
	}
}
