/*
 * Holds a GeoIP answer whose fields are filled from JSON and read only through getters.
 */
package com.telnotia.geoip;

/**
 * A GeoIP answer, with the fields of the provider's JSON.
 */
public class GeoIPResult {
    private String status;
    private String country;
    private String countryCode;
    private String regionName;
    private String city;
    private String isp;

    /**
     * Compares with the constant first, so a missing status reads as not successful instead of
     * throwing.
     */
    public boolean isSuccess() { return "success".equals(status); }
    public String getCountry() { return country; }
    public String getCountryCode() { return countryCode; }
    public String getRegionName() { return regionName; }
    public String getCity() { return city; }
    public String getIsp() { return isp; }
}
