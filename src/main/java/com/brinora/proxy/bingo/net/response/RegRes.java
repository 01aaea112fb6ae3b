/*
 * Holds the registration result: a user id, a numeric register time, and a Rules object that leads
 * to a PriceRule.
 */
package com.brinora.proxy.bingo.net.response;

public class RegRes {
    /**
     * Zero when never set; this class does not fix its unit.
     */
    private long registerTime;
    private Rules rules;
    private String userId;

    public long getRegisterTime() {
        return registerTime;
    }

    public Rules getRules() {
        return rules;
    }

    public String getUserId() {
        return userId;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public void setRules(Rules rules) {
        this.rules = rules;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
