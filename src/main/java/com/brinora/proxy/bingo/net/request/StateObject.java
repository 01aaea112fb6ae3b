/*
 * Holds one log/state entry as four plain strings (level, message, state and time), each read and
 * written through its own getter and setter.
 */
package com.brinora.proxy.bingo.net.request;

public class StateObject {

    /**日志等级
     */
    private String level;

    /**
     * The log text itself; like the other fields it stays null until its setter is called.
     */
    private String logmessage;

    /**状态
     */
    private String state;

    /**log时间
     */
    private String time;

    public String getLevel() {
        return level;
    }

    public String getLogmessage() {
        return logmessage;
    }

    public String getState() {
        return state;
    }

    public String getTime() {
        return time;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setLogmessage(String logmessage) {
        this.logmessage = logmessage;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
