/*
 * Holds the list reference given to setItems and redraws every row with notifyDataSetChanged on
 * each change. Rows are inflated from item_scanned through the activity's inflater and filled by
 * position. Each bind sets a new click handler bound to that position's item.
 */
package recycler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordetra.Module.Enitiy.ScannedData;
import com.dordetra.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of scanned modules in MainActivity: a row shows the name, address and RSSI, and a tap
 * hands the row's ScannedData to the listener.
 */
public class ScannedListAdapter extends RecyclerView.Adapter<ScannedListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ScannedData scannedData);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView deviceName;
        public TextView address;
        public TextView rssi;

        public ViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.textView_DeviceName);
            address = itemView.findViewById(R.id.textView_Address);
            rssi = itemView.findViewById(R.id.textView_Rssi);
        }
    }

    public Activity activity;
    /**
     * The list starts empty, so getItemCount is 0 before the first setItems.
     */
    public List<ScannedData> items = new ArrayList<ScannedData>();
    public OnItemClickListener onItemClickListener;

    public ScannedListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list itself; later changes to that list appear only after another notify
     * call.
     */
    public void setItems(List<ScannedData> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new empty list, so the list last passed to setItems is left unchanged.
     */
    public void clearItems() {
        items = new ArrayList<ScannedData>();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new ViewHolder(activity.getLayoutInflater().inflate(R.layout.item_scanned, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ScannedData data = items.get(position);
        holder.deviceName.setText(data.getDeviceName());
        holder.address.setText(data.getAddress());
        holder.rssi.setText("RSSI: " + data.getRssi());
        // The handler is replaced on every bind, so a recycled row reports its current item. A
        // listener must be set before any row is tapped, because it is called without a null
        // check.
        holder.itemView.setOnClickListener(view -> onItemClickListener.onItemClick(data));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
