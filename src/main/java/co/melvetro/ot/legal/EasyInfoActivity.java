package co.melvetro.ot.legal;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.melvetro.ot.R;
import co.melvetro.ot.databinding.ActivityInfoBinding;
import co.melvetro.ot.oT;
import co.melvetro.ot.settings.DeveloperSettingsPreference;
import co.melvetro.ot.utilities.PairList;
import co.melvetro.ot.views.WidthLimitedActivity;

import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.LibsConfiguration;
import com.mikepenz.aboutlibraries.entity.Library;
import com.mikepenz.aboutlibraries.util.SpecialButton;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An Activity that lets an app display information regarding authors, libraries and legal matters.
 */
public abstract class EasyInfoActivity extends WidthLimitedActivity {
    /**
     * Set in onCreate before updateLicenseText runs, because the text builders use it.
     */
    protected Context context;
    private ActivityInfoBinding ui;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = ActivityInfoBinding.inflate(getLayoutInflater());
        setContentView(ui.getRoot());
        context = this;
        ui.licensesTitle.setText(oT.Device.getApplicationName(context));
        // Clicking the app name is routed to the hidden developer-settings listener.
        ui.licensesTitle.setOnClickListener(DeveloperSettingsPreference.getDeveloperSettingsHiddenListener(context));
        ui.infoPrivacyPoilcy.setOnClickListener(v -> oT.Intent.openUrlInBrowser(context, getPrivacyPolicyUrl()));
        updateLicenseText();
    }

    /**
     * Builds the license, info and library text and sets it on the text view.
     */
    protected void updateLicenseText() {
        String copyright = String.valueOf(getInitialReleaseYear());
        int buildYear = oT.cInt(context.getString(R.string.compilation_year));
        if (buildYear > getInitialReleaseYear())
            copyright += "-" + buildYear;
        String licenseString = getString(R.string.license)
                .replace("{version}", oT.Device.getApplicationVersionName(context))
                .replace("{copyright_years}", copyright)
                .replace("{company}", getCompany())
                .replace("{website}", getLinkString(getWebsite()));

        String moreInfo = "";
        // This section appears when a knowledge base URL, a support e-mail or both are set. With
        // both, the two paragraphs are separated by "<br/><br/>"; with only the e-mail, the text
        // starts without a leading break.
        if (getKnowledgeBaseUrl() != null || getSupportEMail() != null) {
            moreInfo += getKnowledgeBaseUrl() != null ? getString(R.string.license_more_info_knowledge_base)
                    .replace("{knowledge_base}", getLinkString(getKnowledgeBaseUrl())) : "";

            moreInfo += getSupportEMail() != null ?
                    (!moreInfo.isEmpty() ? "<br/><br/>" : "") + getString(R.string.license_more_info_feedback)
                            .replace("{email}", getEMailString(getSupportEMail())) : "";

            licenseString += getSectionString(R.string.license_sectionTitle_more_information, moreInfo);
        }

        String disclaimer = getDisclaimer();
        if(disclaimer != null){
            licenseString += getSectionString(R.string.disclaimer_title, disclaimer);
        }

        var acknowledgements = getAcknowledgements();
        if (acknowledgements != null) {
            // Stream.sorted is stable, so the second sort by people count (largest first) keeps
            // the first sort's alphabetical order among equal counts. This sort reads
            // people.get(0), so every acknowledgement needs at least one person.
            String acknowledgementsString = Arrays.stream(acknowledgements)
                    .sorted(Comparator.comparing(a -> a.people.get(0)))
                    .sorted((a,b) -> Integer.compare(b.people.size(), a.people.size()))
                    .map(c -> c.toDisplayString(context))
                    .collect(Collectors.joining("<br/>"));
            licenseString += getSectionString(R.string.license_sectionTitle_acknowledgements, acknowledgementsString);
        }

        String dataSources = getDataSources();
        if (dataSources != null) {
            licenseString += getSectionString(R.string.license_sectionTitle_data_sources, dataSources);
        }

        // A null set from the subclass becomes an empty one, and the libraries that oT reports as
        // used are always added. The library section, unlike the others, is always appended.
        var libs = getOpenSourceLibraries();
        if (libs == null) libs = new HashSet<>();
        libs.addAll(oT.getUsedOpenSourceLibraries());
        var libGroups = buildOpenSourceLibrariesGroups(libs);
        // The same two-pass stable sort is used here: groups with more libraries come first, and
        // groups of equal size are ordered by license name.
        String libsString = libGroups.stream()
                .sorted(Comparator.comparing(a -> a.first.name))
                .sorted((a,b) -> Integer.compare(b.second.length, a.second.length))
                .map(c -> getOpenSourceLibrariesGroupString(c.first, c.second))
                .collect(Collectors.joining("<br/><br/>"));

        licenseString += getSectionString(R.string.license_sectionTitle_libraries,
                getString(R.string.license_libraries_introduction) + "<br/>" + libsString);
        String terms = getTermsAndConditions();
        if( terms != null){
            licenseString += getSectionString(R.string.terms_and_conditions_title, terms);
        }
        ui.licensesText.setClickable(true);
        ui.licensesText.setMovementMethod(LinkMovementMethod.getInstance());
        // The view is made clickable with LinkMovementMethod so that the anchors produced by
        // getLinkString and getEMailString can be followed.
        ui.licensesText.setText(oT.getFromHtml(licenseString));
    }

    static String getLinkString(String url) {
        String href = url;
        if (!href.startsWith("http"))
            href = "https://" + href;
        return "<a href=\"" + href + "\">" + url + "</a>";
    }

    static String getEMailString(String email) {
        return "<a href=\"mailto:" + email + "\">" + email + "</a>";
    }

    /**
     * Every section starts with two line breaks, so sections are appended directly after the
     * preceding text.
     */
    protected String getSectionString(int strResSectionTitle, String sectionContent){
        String sectionTitle = getString(strResSectionTitle);
        return "<br/><br/>" + getString(R.string.license_section).replace("{section_title}", sectionTitle)
                .replace("{section_content}", sectionContent);
    }

    /**
     * Converts a set of libraries to groups of libraries sharing their license.
     */

    private PairList<OpenSourceLicense, OpenSourceLibrary[]> buildOpenSourceLibrariesGroups(Set<OpenSourceLibrary> libraries){
        // Makes one pair for each distinct license, holding the libraries that refer to that same
        // license instance.
        PairList<OpenSourceLicense, OpenSourceLibrary[]> result = new PairList<>();
        libraries.stream()
                .map(a -> a.license)
                .distinct()
                .forEach(l -> result.add(l, libraries.stream()
                                                     .filter(a -> a.license == l)
                                                     .toArray(OpenSourceLibrary[]::new)));
        return result;
    }

    /**
     * Lists the libraries of one license by name, one per line, under the filled
     * license_libraries_group template.
     */
    private String getOpenSourceLibrariesGroupString(OpenSourceLicense license, OpenSourceLibrary[] libraries){
        String libs = Arrays.stream(libraries)
                .sorted(Comparator.comparing(a -> a.name))
                .map(a -> a.toDisplayString(context))
                .collect(Collectors.joining("<br/>"));
        return context.getString(R.string.license_libraries_group)
                .replace("{license_name}", license.name)
                .replace("{license_url}", getLinkString(license.url))
                .replace("{libraries}", libs);
    }

    /**
     * The company named in the copyright notice of the license text.
     */
    protected String getCompany(){
        return "Sample Apps Ltd.";
    }

    /**
     * The website shown in the license text.
     * @return a website url; the scheme (https) is added if missing
     */
    protected String getWebsite(){
        return "www.sampleapps.example";
    }

    /**
     * (Optional) A link to a knowledge base (url without scheme - https) that will appear in "more info" part
     */
    protected String getKnowledgeBaseUrl(){ return "support.sampleapps.example/help"; }

    /**
     * (Optional) An support email to be displayed in the "more info" section and also used when selecting the
     * "Send Feedback" menu item.
     */
    protected String getSupportEMail(){ return "support@sampleapps.example"; }

    /**
     * A link to the privacy policy, opened by the privacy policy button.
     */
    protected String getPrivacyPolicyUrl(){
        return "https://www.sampleapps.example/privacy/";
    }

    /**
     * A disclaimer shown in its own section, or null to omit the section.
     */
    protected abstract String getDisclaimer();

    /**
     * The year of the first release, the start of the copyright years.
     */
    protected abstract int getInitialReleaseYear();

    /**
     * Returns null to omit the acknowledgements section.
     */
    protected abstract Acknowledgement[] getAcknowledgements();

    /**
     * Returns null to omit the data sources section.
     */
    protected abstract String getDataSources();

    /**
     * The terms and conditions of the app.
     * If this method returns null, the whole section will not appear.
     */
    protected String getTermsAndConditions(){
        return getString(R.string.terms_and_conditions);
    }

    /**
     * May return null; updateLicenseText then uses an empty set, to which it adds the libraries oT
     * reports as used.
     */
    public abstract Set<OpenSourceLibrary> getOpenSourceLibraries();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info, menu);
        // Each item is hidden when the getter it depends on returns null, so the handlers below
        // only run for configured items.
        if(getKnowledgeBaseUrl() == null) {
            menu.findItem(R.id.action_help).setVisible(false);
        }
        if(getOnPerformUpdateListener() == null) {
            menu.findItem(R.id.action_check4Update).setVisible(false);
        }
        if(getSupportEMail() == null) {
            menu.findItem(R.id.action_feedback).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) {
            String url = getKnowledgeBaseUrl();
            // Applies the same scheme rule as getLinkString before opening the browser.
            if (!url.startsWith("http"))
                url = "https://" + url;
            oT.Intent.openUrlInBrowser(context, url);
        } else if (id == R.id.action_feedback) {
            String appName = oT.Device.getApplicationName(context);
            // The app name fills the {app_name} placeholder in both the subject and the body
            // template.
            oT.Intent.sendEmail(context, getSupportEMail(), getString(R.string.feedback_subject)
                            .replace("{app_name}", appName),
                    getString(R.string.feedback_msg).replace("{app_name}", appName));
        } else if (id == R.id.action_check4Update) {
            getOnPerformUpdateListener().performUpdate();
        } else if (id == R.id.action_showOSSLicenses) {
            // Opens the AboutLibraries screen, titled with the open-source licenses string, with
            // search turned off, sorting turned on and versions hidden.
            new LibsBuilder()
                    .withActivityTitle(getString(R.string.action_open_source_licenses))
                    .withAboutMinimalDesign(false)
                    .withSearchEnabled(false)
                    .withSortEnabled(true)
                    .withVersionShown(false)
                    .withListener(new LibsConfiguration.LibsListener(){

                        @Override
                        public void onIconClicked(View v) {

                        }

                        @Override
                        public boolean onIconLongClicked(View v) {
                            return true;
                        }

                        @Override
                        public boolean onLibraryAuthorClicked(View v, Library library) {
                            return true;
                        }

                        @Override
                        public boolean onLibraryAuthorLongClicked(View v, Library library) {
                            return true;
                        }

                        @Override
                        public boolean onLibraryContentClicked(View v, Library library) {
                            return true;
                        }

                        @Override
                        public boolean onLibraryContentLongClicked(View v, Library library) {
                            return true;
                        }

                        @Override
                        public boolean onLibraryBottomClicked(View v, Library library) {
                            return false;
                        }

                        @Override
                        public boolean onLibraryBottomLongClicked(View v, Library library) {
                            return true;
                        }

                        @Override
                        public boolean onExtraClicked(View v, SpecialButton specialButton) {
                            return true;
                        }
                    })
                    .start(context);
        }

        return super.onOptionsItemSelected(item);
    }

    public interface OnPerformUpdateListener{
        /**
         * Called when the check-for-update menu item is selected.
         */
        void performUpdate();
    }

    /**
     * Returns null by default, which hides the check-for-update menu item; override to enable it.
     */
    public OnPerformUpdateListener getOnPerformUpdateListener(){
        return null;
    }
}
