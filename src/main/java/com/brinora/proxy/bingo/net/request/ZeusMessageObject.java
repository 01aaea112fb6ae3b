/*
 * Holds an ad result as an ad id, a code id, a price, a message and an integer type, each with a
 * plain getter and setter. Until a setter runs, bPrice is 0.0, rType is 0 and the strings are
 * null.
 */
package com.brinora.proxy.bingo.net.request;

/**Zeus消息实体类
 */

public class ZeusMessageObject {

    private String adId;
    private String codeId;
    private double bPrice;
    private String rMsg;
    private int rType;

    public String getAdId() {
        return adId;
    }

    public String getCodeId() {
        return codeId;
    }

    /**
     * The accessor names keep the field's lowercase first letter (getbPrice, setbPrice, getrMsg,
     * getrType), so any code that looks them up by name must use these exact spellings.
     */
    public double getbPrice() {
        return bPrice;
    }

    public String getrMsg() {
        return rMsg;
    }

    public int getrType() {
        return rType;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public void setbPrice(double bPrice) {
        this.bPrice = bPrice;
    }

    public void setrMsg(String rMsg) {
        this.rMsg = rMsg;
    }

    public void setrType(int rType) {
        this.rType = rType;
    }
}
