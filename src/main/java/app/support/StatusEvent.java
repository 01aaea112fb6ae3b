package app.support;

/**
 * The one event posted on EventBus: a single int code. 66 = a page asks Home to connect,
 * 44 = the current server failed (Home stops it), 0/1 = a disconnect finished/was cancelled.
 */
public class StatusEvent {

    private int code;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
