package co.melvetro.aip.navaid;

import android.content.Context;

import co.melvetro.aip.DataType;
import co.melvetro.aip.PointDataType;
import co.melvetro.aip.Tools;
import co.melvetro.ot.json.JsonFilter;

import com.fasterxml.jackson.annotation.JsonView;

@JsonView(JsonFilter.Ignore.class)
public class Navaid extends PointDataType<String> {

    public String ident = "";
    public String name = "";

    public NavaidTypes type;
    public UsageTypes usageType;
    public int frequency_khz;
    public int range_m;

    public int elevation_ft;

    public String iso_country;

    public int dme_frequency_khz;
    public String dme_channel;

    public double slaved_variation_deg;
    public double magnetic_variation_deg;

    public PowerTypes powerType;

    public String associated_airport;

    @Override
    public int sizeOf() {
        // Estimate of memory use: the five strings are counted at 4 bytes per char, plus fixed
        // bytes for the other fields. If any of these strings is null, this throws.
        return super.sizeOf() +
                (ident.length() +
                        name.length() +
                        iso_country.length() +
                        dme_channel.length() +
                        associated_airport.length()) * 4
                + 4 + 10 * 4;
    }

    public String getTypeString() {
        return NavaidTools.NavaidType2String(this.type);
    }

    public String getUsageString(Context context) {
        return NavaidTools.UsageType2String(context, this.usageType);
    }

    public String getPowerString(Context context) {
        return NavaidTools.PowerType2String(context, this.powerType);
    }

    public String getFrequency2Display() {
        // get the frequency
        return Tools.getFrequency2Display(frequency_khz, true);
    }

    public String getDMEFrequency2Display() {
        // get the frequency
        return Tools.getFrequency2Display(dme_frequency_khz, true);
    }

    public enum NavaidTypes {VORTAC, TACAN, VOR_DME, VOR, NDB_DME, NDB, DME, Unknown}

    ;


    public enum UsageTypes {High, Low, Both, RNAV, Terminal, Unknown}

    ; // Low, High, RNAV, Terminal, Both


    public enum PowerTypes {High, Medium, Low, Unknown}

    ;


    /**
     * Used to compare two elements. Items with an ident are ordered by ident and name,
     * items without an ident come last and are ordered by name
     *
     * @param anotherItem the item to compare with
     * @return the comparison result
     */
    @Override
    public int compareTo(DataType<?> anotherItem) {
        // make sure the items are the same
        if (!(anotherItem instanceof Navaid))
            throw new ClassCastException();
        Navaid anotherNav = (Navaid) anotherItem;
        // Ordering: items with an ident come before items without one. Items that both have an
        // ident are ordered by "ident name" after trimming. Items that both lack one are ordered
        // by name.
        if (ident.length() == 0)
            if (anotherNav.ident.length() > 0)
                return 1;
            else // both without ident: compare by name
                return name.compareTo(anotherNav.name);
        else if (anotherNav.ident.length() == 0)
            return -1;
        else
            return (ident + " " + name).trim().compareTo((anotherNav.ident + " " + anotherNav.name).trim());

    }

}
