// Stand-in for a ping library's result (network.ping.PingResult): the measured latency.
package network.ping;

public class PingResult {

    private final float latency;

    public PingResult(float latency) {
        this.latency = latency;
    }

    /**
     * Round-trip time in milliseconds (fractional); 0 means the host did not answer.
     */
    public float getLatency() {
        return latency;
    }
}
