package dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import java.util.List;

import app.support.FlagResolver;
import app.support.OnItemClickListener;

/**
 * The server list adapter: one row per node with its flag, "country city", ping
 * and the selected mark. The list is shared with the caller, which changes it and then calls
 * notifyDataSetChanged.
 */
public class NodeAdapter extends RecyclerView.Adapter<NodeAdapter.NodeHolder> {

    public final Context context;
    public final List<NodeVpnBean> nodes;
    public OnItemClickListener listener;

    public NodeAdapter(Context context, List<NodeVpnBean> nodes) {
        this.context = context;
        this.nodes = nodes;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public NodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_node, parent, false);
        return new NodeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NodeHolder holder, int position) {
        NodeVpnBean node = nodes.get(position);
        // An unknown country shows no flag, as in the header of the list.
        int flag = FlagResolver.getFlagResId(node.getCountry());
        if (flag > 0) {
            Glide.with(context).load(flag).into(holder.flag);
            holder.flag.setVisibility(View.VISIBLE);
        } else {
            holder.flag.setVisibility(View.INVISIBLE);
        }
        holder.name.setText(node.getCountry() + " " + node.getCity());
        holder.ping.setText(node.getPing());
        holder.select.setImageResource(node.isSelect() ? R.drawable.connected_icon : R.drawable.disconnected_icon);
    }

    @Override
    public int getItemCount() {
        return nodes.size();
    }

    public class NodeHolder extends RecyclerView.ViewHolder {
        public final ImageView flag;
        public final TextView name;
        public final TextView ping;
        public final ImageView select;

        public NodeHolder(@NonNull View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.item_flag);
            name = itemView.findViewById(R.id.item_name);
            ping = itemView.findViewById(R.id.item_ping);
            select = itemView.findViewById(R.id.item_select);
            // The row reports its current position, which stays right after inserts and removals.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(itemView, getBindingAdapterPosition());
                }
            });
        }
    }
}
