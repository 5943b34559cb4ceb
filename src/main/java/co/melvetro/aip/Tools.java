/*
 * Static helpers for reading data files and preparing text for display. They pick out and decode
 * CSV fields, take the cycle date and version from a data header's first line, and format
 * frequencies and item lists. They also map frequency user codes to enum values and localized
 * strings. copyInitialAIPFromAssets seeds the app's "aip" folder from bundled assets once.
 */
package co.melvetro.aip;

import android.content.Context;

import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.oT;

import java.io.File;
import java.util.Date;
import java.util.List;

public class Tools {
    public static String gS(String[] Source, int Index) {
        // An index past the end of the row returns "" instead of throwing, so short rows read as
        // empty trailing fields.
        if (Source.length > Index) return oT.decodeCSV(Source[Index]);
        else return "";
    }

    public static String ListOfFilterTypes2String(Context context, List<String> ListToGenerate) {
        StringBuilder sb = new StringBuilder();

        // Items are joined with ", " except before the last, which gets the localized "and":
        // ["A","B","C"] gives "A, B and C". One item is returned alone, and an empty list gives
        // "".
        for (int index = 0; index < ListToGenerate.size(); index++) {
            sb.append(ListToGenerate.get(index));
            if (index < ListToGenerate.size() - 2) sb.append(", ");
            else if (index == ListToGenerate.size() - 2) {
                sb.append(" ");
                sb.append(context.getString(R.string.and));
                sb.append(" ");
            }
        }

        return sb.toString().trim();
    }

    public static String getFrequency2Display(int _freq, boolean appendUnit) {
        // Values up to 1000 are shown as kHz integers, e.g. 415 gives "415 kHz". Larger values are
        // divided by 1000 as MHz, and two decimals are padded to three: 118250 gives "118.250",
        // while 118500 stays "118.5".
        if (_freq <= 1000) return _freq + (appendUnit ? " kHz" : "");
        else {
            String asText = String.valueOf(_freq / 1000.0);
            int d = oT.getIndexOfStrings(asText, new String[]{",", "."});
            if (d > 0) {
                if ((asText.length() - d - 1) == 2)
                    asText += "0";
            } else
                asText += ".0";
            return asText + (appendUnit ? " MHz" : "");
        }
    }

    public static Date getCycleFromDataString(String DataString) {
        Date returnValue;
        String dString = "";
        String dStringFormat = "dd.MM.yyyy HH:mm:ss";

        if (!DataString.equals("")) {
            // Only the first line is used. The date is the text between its last "(" and last ")",
            // read as dd.MM.yyyy at midnight. An empty string returns null.
            if (DataString.contains("\n")) DataString = DataString.substring(0, DataString.indexOf("\n"));
            dString = DataString.substring(DataString.lastIndexOf("(") + 1, DataString.lastIndexOf(")"));
            dString += " 00:00:00";
            returnValue = oT.DateTime.StringDateToDate(dString, new clsDateFormat(dStringFormat));
        } else returnValue = null;
        return returnValue;
    }

    public static int getVersionFromDataString(String DataString) {
        int indexOfMinus;
        if (DataString.contains("\n"))
            DataString = DataString.substring(0, DataString.indexOf("\n"));
        // The version is the text after the last "v" on the first line, up to the first space,
        // e.g. "Data v12 (…)" gives 12. oT.cInt receives 1 as its second argument.
        indexOfMinus = DataString.lastIndexOf("v");
        DataString = DataString.substring(indexOfMinus + 1).trim();
        if (DataString.contains(" "))
            return oT.cInt(DataString.substring(0, DataString.indexOf(" ")),1);
        else
            return oT.cInt(DataString,1);
    }


    public static void copyInitialAIPFromAssets(Context context) {
        File f = new File(context.getFilesDir(), "aip");
            // The copy runs only while the folder is missing, so later calls do nothing once it
            // exists, even if it is incomplete.
            if (!f.isDirectory()) {
                f.mkdir();
                oT.IO.copyAssetFolder(context.getAssets(), "aip", context.getFilesDir().getPath() + "/aip");
            }
    }

    public static CommFrequency.eUser getFrequencyUserType(String source)
    {
        switch(source)
        {
            // Only "F" means military, and every other code, including unknown ones, is civil.
            case "F" :
                return CommFrequency.eUser.Military;
            default:
                return CommFrequency.eUser.Civil;
        }
    }

    public static String getFrequencyUserTypeString(Context context, CommFrequency.eUser value)
    {
        String suffix="";
        switch (value)
        {
            case Military:
                suffix="F";
                break;
            default:
                suffix="C";
                break;
        }

        // The resource name is built from the suffix, e.g. "sFrequencyUserTypeF", and
        // R.string.sFrequencyUserType is passed as the fallback id.
        int rId = oT.getResId("sFrequencyUserType" + suffix, R.string.class, R.string.sFrequencyUserType);

        return context.getString(rId);
    }
}
