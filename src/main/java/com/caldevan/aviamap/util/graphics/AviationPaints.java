/*
 * Keeps one set of line paints for each group of airspace classes and for each traffic-pattern
 * class, for the map's airspace drawing. The constructor only gives the paints their colours from
 * colour resource ids. updatePaintsForZoomlevel then sets everything that depends on zoom: stroke
 * widths, dash interval arrays, glow widths and the bitmap shaders of the ADIZ and NRA glow
 * paints. Until it runs, strokes keep the Paint default width, dash arrays are null and those two
 * glow paints have no shader. The getters hand out the same Bundle objects each time, so a later
 * zoom update changes the paints that every caller already holds.
 */
package com.caldevan.aviamap.util.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.trafficpattern.TrafficPattern;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.util.Data;

public class AviationPaints
{
	/**
	 * Groups the stroke paint with optional fill, glow and hatch paints, and the dash intervals
	 * and glow width that go with them.
	 */
	static public class Bundle
	{
		public final Paint paint = new Paint();
		/**
		 * Only stores the interval array for the drawing code; this class never puts a path effect
		 * on the paint. It stays null for bundles that updatePaintsForZoomlevel never gives
		 * dashes.
		 */
		public float[] fDashPathEffect = null;
		/**
		 * Null unless the constructor was asked for a glow paint, so callers must check before
		 * use.
		 */
		public final Paint paintGlow;
		public float glowWidth;
		/**
		 * Null when the hatch colour argument is 0.
		 */
		public final Paint paintHatch;
		/**
		 * Null when the fill colour argument is 0.
		 */
		public final Paint paintFill;

		/**
		 * Colour arguments are resource ids, and 0 means "no such paint" for fill and hatch. The
		 * stroke paint always exists and always draws outlines only.
		 */
		public Bundle(Context _context, int _StrokeColor, int _FillColor, boolean _bCreateGlowPaint, int _HatchColor)
		{
			paint.setColor(oT.getColor(_context, _StrokeColor));
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);

			if(_FillColor != 0)
			{
				paintFill = new Paint();
				paintFill.setColor(oT.getColor(_context, _FillColor));
				paintFill.setStyle(Paint.Style.FILL);
				paintFill.setAntiAlias(true);
			}
			else
				paintFill = null;

			// The glow paint gets no colour or style here; the overload below colours it, and the
			// ADIZ and NRA bundles get a shader in updatePaintsForZoomlevel instead.
			if(_bCreateGlowPaint)
				paintGlow = new Paint();
			else
				paintGlow = null;

			if(_HatchColor != 0)
			{
				paintHatch = new Paint();
				paintHatch.setColor(oT.getColor(_context, _HatchColor));
				paintHatch.setStyle(Paint.Style.STROKE);
				paintHatch.setAntiAlias(true);
			}
			else
				paintHatch = null;
		}

		public Bundle(Context _context, int _StrokeColor, int _FillColor, int _GlowColor, int _HatchColor)
		{
			// Delegating with _GlowColor!=0 guarantees paintGlow is non-null exactly when the
			// check below passes.
			this(_context, _StrokeColor, _FillColor, _GlowColor!=0, _HatchColor);
			if(_GlowColor!=0)
			{
				// Unlike the stroke paint, a coloured glow is a filled paint.
				paintGlow.setColor(oT.getColor(_context, _GlowColor));
				paintGlow.setStyle(Paint.Style.FILL);
				paintGlow.setAntiAlias(true);
			}
		}

	}

	/**
	 * Set only by updatePaintsForZoomlevel; 0 before its first call.
	 */
	private float hatch_width;

	final private Bundle bundleA;
	final private Bundle bundleBCD;
	final private Bundle bundleE;
	final private Bundle bundleF;
	final private Bundle bundleG;
	final private Bundle bundleCTR;
	final private Bundle bundleWave;
	final private Bundle bundleRMZ;
	final private Bundle bundleATZ;
	final private Bundle bundleTMZ;
	final private Bundle bundleAWY;
	final private Bundle bundleFIR;
	final private Bundle bundleADIZ;
	final private Bundle bundleNRA;
	final private Bundle bundleRPGPHP;
	final private Bundle bundleQ;

	final private Bundle bundleTP_MOT;
	final private Bundle bundleTP_GLD;
	final private Bundle bundleTP_UL;

	/**
	 * Two overloads are in use: an int fourth argument is a glow colour (0 means no glow), while
	 * true asks for a glow paint without colour. bundleE takes airspace_ermz_fill as its glow
	 * colour, not as its fill.
	 */
	public AviationPaints(Context _context)
	{
		bundleA = new Bundle(_context, R.color.airspace_arqpgphp, 0, R.color.airspace_a_glow, 0);
		bundleBCD = new Bundle(_context, R.color.airspace_bcdefgctrrmzatz, 0, R.color.airspace_bcd_glow, 0);
		bundleE = new Bundle(_context, R.color.airspace_bcdefgctrrmzatz, 0, R.color.airspace_ermz_fill, 0);
		bundleF = new Bundle(_context, R.color.airspace_bcdefgctrrmzatz, 0, 0, 0);
		bundleG = new Bundle(_context, R.color.airspace_bcdefgctrrmzatz, 0, 0, 0);
		bundleCTR = new Bundle(_context, R.color.airspace_bcdefgctrrmzatz, R.color.airspace_ctr_fill, 0, 0);
		bundleWave = new Bundle(_context, R.color.airspace_wave, R.color.airspace_wave_fill, 0, 0);
		bundleRMZ = new Bundle(_context, R.color.airspace_bcdefgctrrmzatz, R.color.airspace_ermz_fill, 0, 0);
		bundleATZ = new Bundle(_context, R.color.airspace_bcdefgctrrmzatz, 0, 0, 0);
		bundleTMZ = new Bundle(_context, R.color.airspace_tmz, 0, 0, 0);
		bundleAWY = new Bundle(_context, R.color.airspace_awy, 0, 0, 0);
		bundleFIR = new Bundle(_context, R.color.airspace_fir, 0, 0, 0);
		// ADIZ and NRA glow paints are left uncoloured because updatePaintsForZoomlevel gives them
		// a tiled bitmap shader.
		bundleADIZ = new Bundle(_context, R.color.airspace_adiz, 0, true, 0);
		bundleNRA = new Bundle(_context, R.color.airspace_nra, 0, true, 0);
		// The hatch paint uses the same colour resource as the stroke.
		bundleRPGPHP = new Bundle(_context, R.color.airspace_arqpgphp, 0, 0, R.color.airspace_arqpgphp);
		bundleQ = new Bundle(_context, R.color.airspace_arqpgphp, 0, 0, 0);

		bundleTP_MOT = new Bundle(_context, R.color.traffic_pattern_motor, 0, 0, 0);
		bundleTP_GLD = new Bundle(_context, R.color.traffic_pattern_glider, 0, 0, 0);
		bundleTP_UL = new Bundle(_context, R.color.traffic_pattern_ultralight, 0, 0, 0);
	}

	/**
	 * Must run after construction and again whenever the zoom level changes. All widths are a base
	 * value times the zoom scale, passed through oT.Graphics.cDP2PX.
	 */
	public void updatePaintsForZoomlevel(Context _context, int ZoomLevel)
	{
		float scale = AviaOverlay.getScaleFactorForLines(ZoomLevel);
		float scaleGlow = AviaOverlay.getScaleFactorForGlow(11, ZoomLevel);
		// A 10-unit glow base times the glow scale; bundles with a glow share it.
		float glowDistInPX = oT.Graphics.cDP2PX(_context, 10 * scaleGlow);

		bundleA.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.5f * scale));
		bundleA.glowWidth = glowDistInPX;
		bundleBCD.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.5f * scale));
		bundleBCD.glowWidth = glowDistInPX;
		// Copies BCD's width, so it must come after that width is set.
		bundleE.paint.setStrokeWidth(bundleBCD.paint.getStrokeWidth());
		// E gets two thirds of the shared glow, e.g. 30 becomes 20.
		bundleE.glowWidth = (glowDistInPX * 2f) / 3f;
		bundleF.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.0f * scale));
		// Each dash array is rebuilt from its own base pattern and the line scale, so dashes grow
		// and shrink with the line width.
		bundleG.fDashPathEffect = AviaOverlay.scaleDashPathEffect(_context, Data.Device.fDashPathEffectG, scale);
		bundleG.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.5f * scale));

		bundleCTR.fDashPathEffect = AviaOverlay.scaleDashPathEffect(_context, Data.Device.fDashPathEffectCTR, scale);
		bundleCTR.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.5f * scale));
		bundleWave.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.7f * scale));
		bundleRMZ.fDashPathEffect = AviaOverlay.scaleDashPathEffect(_context, Data.Device.fDashPathEffectPQRMZ, scale);
		bundleRMZ.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.5f * scale));
		bundleATZ.fDashPathEffect = AviaOverlay.scaleDashPathEffect(_context, Data.Device.fDashPathEffectATZ, scale);
		bundleATZ.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.0f * scale));
		bundleTMZ.fDashPathEffect = AviaOverlay.scaleDashPathEffect(_context, Data.Device.fDashPathEffectTMZ, scale);
		bundleTMZ.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.0f * scale));
		bundleAWY.fDashPathEffect = AviaOverlay.scaleDashPathEffect(_context, Data.Device.fDashPathEffectAWY, scale);
		bundleAWY.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.0f * scale));

		bundleFIR.fDashPathEffect = AviaOverlay.scaleDashPathEffect(_context, Data.Device.fDashPathEffectFIR, scale);
		bundleFIR.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 3.0f * scale));

		bundleADIZ.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.5f * scale));
		Bitmap bmp = oT.Graphics.getDrawableAsBitmap(_context, R.drawable.map_airspace_adiz);
		// Each side is clamped to at least 1 because Bitmap.createScaledBitmap rejects a zero
		// size; a 16-pixel tile at scale 0.02 rounds to 0 and becomes 1.
		bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true );
		// A new shader is built on every zoom update and tiles the scaled bitmap in both
		// directions.
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bundleADIZ.paintGlow.setShader(shader);
		bundleADIZ.glowWidth = glowDistInPX;

		bundleNRA.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.5f * scale));
		bmp = oT.Graphics.getDrawableAsBitmap(_context, R.drawable.map_airspace_nra);
		bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true );
		shader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bundleNRA.paintGlow.setShader(shader);
		bundleNRA.glowWidth = glowDistInPX;

		bundleRPGPHP.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.0f * scale));
		bundleRPGPHP.paintHatch.setStrokeWidth(oT.Graphics.cDP2PX(_context, 1.5f * scale));
		bundleRPGPHP.glowWidth = glowDistInPX;

		bundleQ.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.0f * scale));
		// Q shares RMZ's array object, so this must follow the RMZ assignment above.
		bundleQ.fDashPathEffect = bundleRMZ.fDashPathEffect;

		bundleTP_MOT.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.5f * scale));
		bundleTP_GLD.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.5f * scale));
		bundleTP_UL.paint.setStrokeWidth(oT.Graphics.cDP2PX(_context, 2.5f * scale));

		// Derived from the hatch stroke width set earlier in this method, so it must stay last.
		hatch_width = AviaOverlay.updateHatchWidth(bundleRPGPHP.paintHatch.getStrokeWidth());
	}

	/**
	 * Chooses the bundle from the enum's position, not its name, so reordering
	 * Airspace.AirspaceClasses changes the result. Positions 1 to 3 and any position above 20 fall
	 * to the default BCD bundle.
	 */
	public Bundle getBundleForAirspace(Airspace.AirspaceClasses _class)
	{
		// cases are the ordinal positions within Airspace.AirspaceClasses
		switch (_class.ordinal())
		{
			case 0:
				return bundleA;
			case 4:
				return bundleE;
			case 5:
				return bundleF;
			case 6:
				return bundleG;
			// Four positions share the hatched bundle.
			case 7:
			case 9:
			case 10:
			case 11:
				return bundleRPGPHP;
			case 8:
				return bundleQ;
			case 12:
				return bundleCTR;
			case 13:
				return bundleATZ;
			case 14:
				return bundleRMZ;
			case 15:
				return bundleTMZ;
			case 16:
				return bundleADIZ;
			case 17:
				return bundleNRA;
			case 18:
				return bundleWave;
			case 19:
				return bundleAWY;
			case 20:
				return bundleFIR;
			default:
				return bundleBCD;
		}
	}

	/**
	 * Glider and ultralight classes, with their arrow variants, get their own bundles; every other
	 * class uses the motor bundle.
	 */
	public Bundle getBundleForTrafficPattern(TrafficPattern.eClass _class)
	{
		switch (_class)
		{
			case Glider:
			case GliderArrow:
				return bundleTP_GLD;
			case UltraLight:
			case UltraLightArrow:
				return bundleTP_UL;
			default:
				return bundleTP_MOT;
		}
	}

	/**
	 * Value from the last updatePaintsForZoomlevel call, 0 before it.
	 */
	public float getHatchWidth()
	{
		return hatch_width;
	}
}
