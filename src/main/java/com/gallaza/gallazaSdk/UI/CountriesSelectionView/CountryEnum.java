package com.gallaza.gallazaSdk.UI.CountriesSelectionView;

/**
 * The countries a document can be issued in: name and ISO 3166 alpha-2 and alpha-3 codes.
 */
public enum CountryEnum {
    BELARUS("Belarus", "BY", "BLR"),
    ESTONIA("Estonia", "EE", "EST"),
    FRANCE("France", "FR", "FRA"),
    GERMANY("Germany", "DE", "DEU"),
    ITALY("Italy", "IT", "ITA"),
    LATVIA("Latvia", "LV", "LVA"),
    LITHUANIA("Lithuania", "LT", "LTU"),
    POLAND("Poland", "PL", "POL"),
    RUSSIA("Russia", "RU", "RUS"),
    SPAIN("Spain", "ES", "ESP"),
    UKRAINE("Ukraine", "UA", "UKR"),
    UNITED_KINGDOM("United Kingdom", "GB", "GBR"),
    UNITED_STATES("United States", "US", "USA");

    private final String countryName;
    private final String countryCodeA2;
    private final String countryCodeA3;

    CountryEnum(String countryName, String countryCodeA2, String countryCodeA3) {
        this.countryName = countryName;
        this.countryCodeA2 = countryCodeA2;
        this.countryCodeA3 = countryCodeA3;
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

    /** The alpha-3 code of the country with the given alpha-2 code, in any case; null if unknown. */
    public static String getCountryISO3(String countryCodeA2) {
        for (CountryEnum country : values()) {
            if (country.countryCodeA2.equalsIgnoreCase(countryCodeA2)) {
                return country.countryCodeA3;
            }
        }
        return null;
    }
}
