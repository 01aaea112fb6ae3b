package com.brinora.proxy.bingo.net.response;

/**
 * eCPM rule from registration: value is a number as text, operator one of "ge", "gt", "eq".
 * Both stay null when the data leaves them out.
 */
public class PriceRule {
    private String value;
    private String operator;

    public String getValue() {
        return value;
    }

    public String getOperator() {
        return operator;
    }
}
