/*
 * Holds one credit line, a list of people plus a string resource naming what they contributed, and
 * renders it for display. The rendered text comes from the license_acknowledgements_item template.
 */
package co.melvetro.ot.legal;

import android.content.Context;

import co.melvetro.ot.R;

import java.util.Arrays;
import java.util.List;

public class Acknowledgement {
    public final List<String> people;
    public final int purpose;
    public Acknowledgement(int strResPurpose, String... people){
        this.people = Arrays.asList(people);
        this.purpose = strResPurpose;
    }

    /**
     * Joins the names like prose: three names give "A, B and C", two give "A and B", and one is
     * used alone. The word "and" comes from R.string.and.
     */
    public String toDisplayString(Context context){
        StringBuilder people = new StringBuilder();
        for(int i =0; i < this.people.size(); i++){
            if(i > 0){
                people.append(i < this.people.size() - 1 ? ", " : " " + context.getString(R.string.and) + " ");
            }
            people.append(this.people.get(i));
        }
        return context.getString(R.string.license_acknowledgements_item)
                .replace("{people}", people.toString())
                .replace("{purpose}", context.getString(purpose));
    }
}
