// Stand-in for the OpenVPN engine's connection level (status.ConnectionLevel). Only the levels the
// engine stand-in emits; the app only calls toString() on them.
package status;

public enum ConnectionLevel {
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
