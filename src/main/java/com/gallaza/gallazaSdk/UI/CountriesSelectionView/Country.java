/*
 * Holds one selectable country: its name, its two- and three-letter codes, and a flag drawable
 * found by resource naming convention. Instances sort by name and are equal when their two-letter
 * codes match.
 */
package com.gallaza.gallazaSdk.UI.CountriesSelectionView;

import android.content.Context;
import android.support.annotation.NonNull;

public class Country implements Comparable {

    private String countryName;

    private String countryCodeA2;

    private String countryCodeA3;

    private String description;

    private int flagResId;

    private int order;

    public Country(CountryEnum countryEnum, int order, Context context) {
        countryName = countryEnum.getCountryName();
        countryCodeA2 = countryEnum.getCountryCodeA2();
        countryCodeA3 = countryEnum.getCountryCodeA3();
        this.order = order;
        // Locale.ROOT keeps the lowercasing independent of the device locale. A code "LT" gives a
        // resource name ending in "_flag_lt", and getIdentifier returns 0 when no such drawable
        // exists.
        String photoName= "gallaza_ic_documents_issuing_country_selection_flag_"+getCountryCodeA2().toLowerCase(java.util.Locale.ROOT);
        this.flagResId = context.getApplicationContext().getResources().getIdentifier(photoName,"drawable",context.getApplicationContext().getPackageName());
    }

    /**
     * Sets only the two-letter code and leaves name and flag empty. Such an object works for
     * equals lookups, but compareTo on it throws NullPointerException.
     */
    public Country(String countryCodeA2){
        this.countryCodeA2 = countryCodeA2;
    }

    /**
     * Prints the code, then the quoted name, code and description, for example
     * LT("Lithuania","LT","null"), followed by a newline when description is unset.
     */
    public String toString() {
        StringBuilder valueBuilder = new StringBuilder();
        valueBuilder.append(countryCodeA2);
        valueBuilder.append('(');
        valueBuilder.append('"');
        valueBuilder.append(countryName);
        valueBuilder.append('"');
        valueBuilder.append(',');
        valueBuilder.append('"');
        valueBuilder.append(countryCodeA2);
        valueBuilder.append('"');
        valueBuilder.append(',');
        valueBuilder.append('"');
        valueBuilder.append(description);
        valueBuilder.append('"');
        valueBuilder.append(')');
        valueBuilder.append(',');
        valueBuilder.append('\n');
        return valueBuilder.toString();
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCodeA2() {
        return countryCodeA2;
    }

    public String getCountryCodeA3() {
        return countryCodeA3;
    }

    public int getFlagResId() {
        return flagResId;
    }

    @Override
    public int compareTo(@NonNull Object countryItem) {
        return countryName.compareTo(((Country) countryItem).getCountryName());
    }

    @Override
    public boolean equals(Object object) {
        // A non-Country argument, a null argument or a null code each throws inside the try, so
        // the method returns false.
        try {
            Country item = (Country) object;
            return this.countryCodeA2.equals(item.getCountryCodeA2());
        } catch (Exception exception) {
            return false;
        }
    }
}
