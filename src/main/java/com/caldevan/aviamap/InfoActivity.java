/*
 * Supplies the about screen's texts and lists to EasyInfoActivity through its overrides. The open
 * source library set joins the app's own libraries with those each module reports.
 */
package com.caldevan.aviamap;

import co.melvetro.gdl90.GDL90Legal;
import co.melvetro.griddeddataformat.GriddedDataFormatLegal;
import co.melvetro.ot.legal.Acknowledgement;
import co.melvetro.ot.legal.EasyInfoActivity;
import co.melvetro.ot.legal.OpenSourceLibrary;
import co.melvetro.ot.oT;

import java.util.HashSet;
import java.util.Set;

/**
 * About the app: version, disclaimer, data sources, the open source libraries of the app and its
 * modules, privacy policy and support.
 */
public class InfoActivity extends EasyInfoActivity {

    @Override
    protected String getDisclaimer() {
        return getString(R.string.disclaimer);
    }

    /** The copyright years start at the build year, the only year the app records. */
    @Override
    protected int getInitialReleaseYear() {
        // oT.cInt turns the build year string resource into an int.
        return oT.cInt(getString(R.string.compilation_year));
    }

    @Override
    protected Acknowledgement[] getAcknowledgements() {
        // Supplies no acknowledgements.
        return null;
    }

    @Override
    protected String getDataSources() {
        return getString(R.string.license_data_sources);
    }

    /** The same address the privacy consent names. */
    @Override
    protected String getPrivacyPolicyUrl() {
        return "https://app.example/PrivacyPolicy.html";
    }

    @Override
    public Set<OpenSourceLibrary> getOpenSourceLibraries() {
        // A mutable HashSet is needed: Set.of is immutable, so addAll would fail on it, and the
        // set drops libraries that several modules report.
        Set<OpenSourceLibrary> libs = new HashSet<>(Set.of(OpenSourceLibrary.MAPBOX_ANDROID_SDK, OpenSourceLibrary.NINE_OLD_ANDROIDS,
                OpenSourceLibrary.ANDROID_BITMAP_CACHE, OpenSourceLibrary.MP_ANDROID_CHART, OpenSourceLibrary.FLEXBOX_LAYOUT,
                OpenSourceLibrary.FIREBASE_SDK, OpenSourceLibrary.LEAST_SQUARES_IN_JAVA));
        libs.addAll(co.melvetro.api.Data.getUsedOpenSourceLibraries());
        libs.addAll(co.melvetro.aip.Data.getUsedOpenSourceLibraries());
        libs.addAll(GDL90Legal.getUsedOpenSourceLibraries());
        libs.addAll(GriddedDataFormatLegal.getUsedOpenSourceLibraries());
        return libs;
    }
}
