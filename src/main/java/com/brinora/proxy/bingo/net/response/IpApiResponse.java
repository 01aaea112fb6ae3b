package com.brinora.proxy.bingo.net.response;

/**
 * Public IP lookup answer; field names follow the lookup service's JSON. query is the caller's
 * public IP. Unset text fields stay null, lat and lon 0.0.
 */
public class IpApiResponse {
    private String query;
    private String city;
    private String region;
    private String country;
    private double lat;
    private double lon;

    public String getQuery() {
        return query;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
