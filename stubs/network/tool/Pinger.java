// Stand-in for a ping library (network.tool.Pinger). These machines have no `ping` binary and no
// raw sockets, so it times a TCP connect to port 443 instead: an accepted or refused connection is
// an answer from the host, a timeout or any other failure is none.
package network.tool;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import network.ping.PingResult;

public class Pinger {

    private static final int PORT = 443;

    private final String host;
    private int timeoutMs = 1000;

    private Pinger(String host) {
        this.host = host;
    }

    public static Pinger create(String host) {
        return new Pinger(host);
    }

    public Pinger timeout(int ms) {
        this.timeoutMs = ms;
        return this;
    }

    /**
     * Blocks for at most about the timeout (plus name lookup). The latency is 0 when the host
     * did not answer.
     */
    public PingResult exec() throws Exception {
        InetAddress address = InetAddress.getByName(host);
        Socket socket = new Socket();
        long start = System.nanoTime();
        boolean answered;
        try {
            socket.connect(new InetSocketAddress(address, PORT), timeoutMs);
            answered = true;
        } catch (ConnectException e) {
            // "Connection refused" is the host's own answer; unreachable networks are not.
            answered = e.getMessage() != null && e.getMessage().contains("refused");
        } catch (Exception e) {
            answered = false;
        } finally {
            socket.close();
        }
        if (!answered) {
            return new PingResult(0f);
        }
        float latency = (System.nanoTime() - start) / 1000000f;
        // 0 means "no answer" to the callers, so an answer never reports less than 1 µs
        return new PingResult(Math.max(latency, 0.001f));
    }
}
