/*
 * Carries one user_Info row between the database code and its callers. The constructor takes the
 * values in the table's column order. After construction only pid can change, through setPid, and
 * each other field is read through its getter. Implementing Serializable lets the whole object be
 * written with Java serialization.
 */
package com.ralrilix.jiahaotranscript.data;

import java.io.Serializable;

/**
 * The user_Info row: how the licence was granted, for which device, and free tags.
 */
public class UserInfo implements Serializable {

    /**
     * The only field with a setter and the only one with no getter here.
     */
    private long pid;
    private String licenceWay;
    private String devicesId;
    private String tagA;
    private String tagB;
    private String tagC;
    private String tagD;
    private String tagE;
    private String tagF;
    private String tagG;
    private String tagH;
    private String tagI;
    private String tagJ;
    // epoch milliseconds
    private long insertDate;

    /**
     * Arguments follow the user_Info columns from pid to insert_date. The ten tags are positional
     * Strings, so swapping two of them still compiles.
     */
    public UserInfo(long pid, String licenceWay, String devicesId, String tagA, String tagB, String tagC,
                    String tagD, String tagE, String tagF, String tagG, String tagH, String tagI,
                    String tagJ, long insertDate) {
        this.pid = pid;
        this.licenceWay = licenceWay;
        this.devicesId = devicesId;
        this.tagA = tagA;
        this.tagB = tagB;
        this.tagC = tagC;
        this.tagD = tagD;
        this.tagE = tagE;
        this.tagF = tagF;
        this.tagG = tagG;
        this.tagH = tagH;
        this.tagI = tagI;
        this.tagJ = tagJ;
        this.insertDate = insertDate;
    }

    public String getLicenceWay() {
        return licenceWay;
    }

    public String getDevicesId() {
        return devicesId;
    }

    public String getTagA() {
        return tagA;
    }

    public String getTagB() {
        return tagB;
    }

    public String getTagC() {
        return tagC;
    }

    public String getTagD() {
        return tagD;
    }

    public String getTagE() {
        return tagE;
    }

    public String getTagF() {
        return tagF;
    }

    public String getTagG() {
        return tagG;
    }

    public String getTagH() {
        return tagH;
    }

    public String getTagI() {
        return tagI;
    }

    public String getTagJ() {
        return tagJ;
    }

    public long getInsertDate() {
        return insertDate;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }
}
