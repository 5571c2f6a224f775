/*
 * Holds eight license strings. They are set only in the constructor and read through getters, with
 * no validation, so any of them may be null.
 */
package com.calvirio.lecture.peldevo.reader.jni;

//许可证的关键信息
public class RMLicenseMetadata {

    private String userID;
    private String resourceID;
    private String voucherID;
    private String licenseURL;
    private String operatorURL;
    private String fulfillmentID;
    private String distributorID;
    private String licensee;

    /**
     * All eight parameters are Strings, so swapping two of them still compiles but stores the
     * values under the wrong getters.
     */
    public RMLicenseMetadata(String userID, String resourceID, String voucherID,
            String licenseURL, String operatorURL, String fulfillmentID,
            String distributorID, String licensee) {
        this.userID        = userID;
        this.resourceID    = resourceID;
        this.voucherID     = voucherID;
        this.licenseURL    = licenseURL;
        this.operatorURL   = operatorURL;
        this.fulfillmentID = fulfillmentID;
        this.distributorID = distributorID;
        this.licensee = licensee;
    }

    public String getUserID() {
        return userID;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getVoucherID() {
        return voucherID;
    }

    public String getLicenseURL() {
        return licenseURL;
    }

    public String getOperatorURL() {
        return operatorURL;
    }

    public String getFulfillmentID() {
        return fulfillmentID;
    }

    public String getDistributorID() {
        return distributorID;
    }

    public String getLicensee() {
        return licensee;
    }
}
