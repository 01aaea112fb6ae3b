package app.support;

import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import java.util.List;

/**
 * Receives the node list from VpnManager. It arrives on VpnManager's executor thread, or on the
 * caller's thread when the list is empty, and not at all when a fetch fails with no cached list.
 */
public interface NodeListListener {
    void onNodesLoaded(List<NodeVpnBean> nodes);
}
