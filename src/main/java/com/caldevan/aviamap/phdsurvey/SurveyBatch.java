/*
 * Fixed catalogue of survey batches, each an id with the origin and destination ICAO pairs of its
 * routes; the constructor is private, so only these two batches and INVALID, with id -1 and no
 * pairs, exist.
 */
package com.caldevan.aviamap.phdsurvey;

import android.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class SurveyBatch {
	public static final SurveyBatch INVALID = new SurveyBatch(-1, Collections.emptySet());
	public static final Collection<SurveyBatch> BATCHES;
	static{
		BATCHES = Arrays.asList(new SurveyBatch(1,
										   Arrays.asList(new Pair<>("EDVE", "EDAY"),
														 new Pair<>("EDPZ", "EDTF"))),
								new SurveyBatch(2,
										   Arrays.asList(new Pair<>("EDLD", "EDRK"),
														 new Pair<>("EDON", "EDWI"))));
	}
	public final int id;
	public final Collection<Pair<String, String>> routes;

	private SurveyBatch(int id, Collection<Pair<String, String>> routes) {
		this.id = id;
		this.routes = routes;
	}
}
