package co.melvetro.aip;

import android.content.Context;

import co.melvetro.aip.airport.Runway;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

public class WeatherDefinitions {
	public static class clsWind implements SizeOf {
		public eWindTypes type = eWindTypes.Calm ;
		public double Speed ; //m/s
		public double Speed_Gusts ; //m/s
		/**
		 * Direction in degrees true; -1 means calm or variable.
		 */
		public int Direction = -1 ; //true -1=calm or variable
		public int Direction_Left = -1 ; // -1 is if not relevant
		public int Direction_Right = -1 ; // -1 is if not relevant
		
		/**
		 * Default Constructor, Calm
		 */
		public clsWind()
		{		
		}
		public clsWind(double speed_ms, double Direction_degreesTrue)
		{
			// Negative speeds are clamped to 0, which also makes the wind Calm.
			this.Speed = Math.max(0, speed_ms) ;
			// Direction is clipped into the angle range and rounded to whole degrees.
			this.Direction = (int) Math.round(oT.Geometry.clipAngleD(Direction_degreesTrue));
			this.type = this.Speed > 0 ? eWindTypes.Normal : eWindTypes.Calm ;
		}
		public clsWind(clsWind wind)
		{
			this.type = wind.type ;
			this.Speed = wind.Speed ;
			this.Speed_Gusts = wind.Speed_Gusts ;
			this.Direction = wind.Direction ;
			this.Direction_Left = wind.Direction_Left ;
			this.Direction_Right = wind.Direction_Right ;		
		}
		/**
		 * Overload so that calls with a static clsWind type still use the Object equality.
		 */
		public boolean equals(clsWind ws)
		{
		    return equals((Object) ws);
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			clsWind that = (clsWind) o;
			
	        // Double.compare treats NaN as equal to itself and tells 0.0 apart from -0.0.
	        if (Double.compare(that.Speed, Speed) != 0) return false;
			if (Double.compare(that.Speed_Gusts, Speed_Gusts) != 0) return false;
			if (Direction != that.Direction) return false;		
			if (Direction_Left != that.Direction_Left) return false;		
			if (Direction_Right != that.Direction_Right) return false;		
			return type == that.type;	
		}
		
		@Override
		public int sizeOf() {
			// Fixed estimate in bytes, independent of field values.
			return 8+24;
		}
	}

	public static class clsCrossWindInfo {
		public final Runway.clsRWStartPoint activeStartPoint, inactiveStartPoint ; //The start point of the active runway, if known, or the lower QFU point otherwise
		public final String sCrosswind,sHeadwind ;
		public final boolean bActiveRunwayIndeterminable ; //If false, one of the 2 runways is known to be the active one, otherwise none of them could be determined as active
		public final boolean bHeadCalm ;
		public final boolean bCrossCalm ;
		public double headWind,crossWind,headWind_Gusts,crossWind_Gusts ; //m/s , Positive head wind is a head wind
		public boolean bLeCrossWindFromLeft ; //Lower RW Head is the the 2 first digits of the lower QFU
		public boolean bActiveCrossWindFromLeft ; //Lower RW Head is not always the the actual active, it depends "which way the wind is blowing")
		
		public clsCrossWindInfo(Context context, Runway rw, clsWind wind, String uomSpeed)
		{
			double lowerRwHeading =rw.lowerEnd.heading; 
			// When only the higher end has a heading, the lower heading is its reciprocal, e.g. 30
			// - 180 = -150, wrapped to 210.
			if(lowerRwHeading < 0 && rw.higherEnd.heading>= 0)
			{
				lowerRwHeading = rw.higherEnd.heading - 180; 
				if(lowerRwHeading  < 0) lowerRwHeading +=360; 
			}

			// Without a usable direction or runway heading no components can be formed, so all are
			// zero and the lower end is shown by default.
			if(wind.type == eWindTypes.Calm || ((wind.type == eWindTypes.Variable || wind.type == eWindTypes.GustsAndVariable) && wind.Direction < 0) || lowerRwHeading < 0)
			{
				this.headWind = 0 ;
				this.crossWind = 0 ;
				this.headWind_Gusts = 0 ;
				this.crossWind_Gusts = 0 ;
				this.activeStartPoint = rw.lowerEnd ;
				this.inactiveStartPoint = rw.higherEnd ;
				this.bActiveRunwayIndeterminable = true ;
			}
			else
			{
				// Angle from wind to runway: cos gives the headwind (positive when the wind blows
				// into the lower end), sin gives the crosswind.
				double alpha = Math.toRadians(lowerRwHeading - wind.Direction) ;

				double sin_alpha = Math.sin(alpha) ;
				double cos_alpha = Math.cos(alpha) ;

				this.headWind = wind.Speed * cos_alpha ;
				this.crossWind = wind.Speed * sin_alpha ;

				if(wind.type == eWindTypes.Gusts || wind.type == eWindTypes.GustsAndVariable) {
					this.headWind_Gusts = wind.Speed_Gusts * cos_alpha;
					this.crossWind_Gusts = wind.Speed_Gusts * sin_alpha;
				}
				else{
					this.headWind_Gusts=0;
					this.crossWind_Gusts=0;
				}
				// Below 0.25 m/s of head or tail component the wind counts as pure crosswind, so
				// the full wind speed is reported across the runway and neither end is picked as
				// active.
				if(Math.abs(this.headWind) < 0.25)//The wind is perpendicular or almost perpendicular to the runway direction,The "wind direction" is therefore not important
				{
					this.headWind = 0 ; this.headWind_Gusts = 0 ;
					// The sign of the computed component is kept, so the left or right side
					// survives while the magnitude is the full wind speed.
					this.crossWind = this.crossWind < 0 ? -1 * wind.Speed :  wind.Speed;
					this.crossWind_Gusts = this.crossWind_Gusts < 0 ? -1 * wind.Speed_Gusts :  wind.Speed_Gusts;
					this.activeStartPoint = rw.lowerEnd ;
					this.inactiveStartPoint = rw.higherEnd ;
					this.bActiveRunwayIndeterminable = true ;
					// Taken before any reversal, so it always refers to the lower runway end.
					this.bLeCrossWindFromLeft =  this.crossWind >=0 ;
				}
				else // The head&tail wind direction is important as it will reverse the runway list
				{
					this.bActiveRunwayIndeterminable=false ;
					this.bLeCrossWindFromLeft =  this.crossWind >=0 ;
					// Flipping every sign makes the higher end active, so headwind stays positive
					// from the pilot's view; a missing lower heading also forces the higher end.
					if((this.headWind < 0 && rw.higherEnd.heading>= 0) || rw.lowerEnd.heading < 0 ) //Reverse all
					{
						this.headWind *= -1 ; this.crossWind *= -1 ; this.headWind_Gusts *= -1; this.crossWind_Gusts *= -1;
						this.activeStartPoint = rw.higherEnd ;
						this.inactiveStartPoint = rw.lowerEnd ;
					}
					else
					{
						this.activeStartPoint = rw.lowerEnd ;
						this.inactiveStartPoint = rw.higherEnd ;
					}
					// Taken after a possible reversal, so it refers to the end chosen as active.
					this.bActiveCrossWindFromLeft =  this.crossWind >=0 ;
				}
			}

			// Element 0 is the calm flag and element 1 the display text with {wind} and {gusts}
			// filled in.
			Object[] CRW = setWindComponentString(context, wind.type, crossWind, crossWind_Gusts,uomSpeed);
			this.bCrossCalm=(boolean) CRW[0] ;
			this.sCrosswind = (String) CRW[1];
			Object[] HRW = setWindComponentString(context, wind.type, headWind, headWind_Gusts,uomSpeed);
			this.bHeadCalm = (boolean) HRW[0];
			this.sHeadwind = (String) HRW[1];



		}
		private Object[] setWindComponentString(final Context context, final eWindTypes wtype, final double Wind,final double Gusts,final String uomSpeed)
		{
			String sSpeedUnit=oT.Conversion.getUnit2Display(context, 2.0, uomSpeed );
			boolean bIsCalm ;
			String s ;
			if(wtype==eWindTypes.Gusts || wtype==eWindTypes.GustsAndVariable)
			{
				String sGusts = oT.Conversion.format(context, Math.abs(Gusts), "m/s",uomSpeed, 0, false);
				// Calm is judged on the rounded display text, so a gust that rounds to "0" in the
				// chosen unit counts as calm.
				bIsCalm=sGusts.equals("0") ;
				s=bIsCalm? context.getString(R.string.RWY_Wind) : context.getString(R.string.RWY_Wind_Gusts).replace("{gusts}", sGusts + " " + sSpeedUnit);
			}
			else
			{
				// Without gusts only the steady speed decides calm.
				bIsCalm = true ;
				s= context.getString(R.string.RWY_Wind)  ;
			}

			String sSpeed = oT.Conversion.format(context, Math.abs(Wind), "m/s",uomSpeed, 0, false);
			bIsCalm = bIsCalm && sSpeed.equals("0") ;
			return new Object[] { bIsCalm , s.replace("{wind}", sSpeed + " " + sSpeedUnit) };
		}


	}
	/**
 * Wind definition: <br>
 * - Normal = nominal wind, 
 * - Variable = variable in direction, 
 * - Gust = momentarily higher speed, Calm = Wind=0, 
 * - <br>1 <b>Calm</b> wind is imported as 0.<br>
 * - <br>2 <b>Variable</b> wind : Direction imported as -1, speed normal.<br>
 * - <br>3 <b>Variable Direction and Calm</b>: Wind speed = 0, Direction imported as -1.
 * - <br>4 <b>Wind direction and speed</b> are provided, all other definitions are meaningless (for this measurement), wind is Normal 
 *
 */
public enum eWindTypes {
	Normal, Calm, Gusts, Variable, GustsAndVariable 
}
}
