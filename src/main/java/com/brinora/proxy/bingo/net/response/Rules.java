/*
 * Wraps a single PriceRule, which stays null until setPriceRule runs.
 */
package com.brinora.proxy.bingo.net.response;

public class Rules {
    private PriceRule priceRule;

    public PriceRule getPriceRule() {
        return priceRule;
    }

    public void setPriceRule(PriceRule priceRule) {
        this.priceRule = priceRule;
    }
}
