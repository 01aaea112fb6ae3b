package com.brinora.proxy.bingo.net.response;

/**
 * Envelope of every backend answer. resCode 0 means success; data is the payload in the
 * CodecHelper encoding and is decoded by the caller.
 */
public class ParamRes {
    private int resCode;
    private String data;

    public int getResCode() {
        return resCode;
    }

    public String getData() {
        return data;
    }
}
