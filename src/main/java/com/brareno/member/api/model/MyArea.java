/*
 * Holds a district and a county, each as a serial and a display name. The no-argument constructor
 * and setters let openProfile hand the area dialog an empty area when the server sends none, and
 * areaMap turns the four values into string map entries.
 */
package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * The member's area: a district and a county within it.
 */
public class MyArea implements Serializable {
    /**
     * On a fresh object both serials are 0 and both names are null, which areaMap writes as "0"
     * and null.
     */
    private long districtSrl;
    private String districtName;
    private long countySrl;
    private String countyName;

    public MyArea() {
    }

    public long getDistrictSrl() {
        return districtSrl;
    }

    public void setDistrictSrl(long districtSrl) {
        this.districtSrl = districtSrl;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public long getCountySrl() {
        return countySrl;
    }

    public void setCountySrl(long countySrl) {
        this.countySrl = countySrl;
    }

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }
}
