/*
 * Lists sales order detail JSONObjects in a RecyclerView, each row showing the item name ("nama"
 * plus "nama2"), the quantity and a "more" button. The flow matches CustomerAdapter: onClick
 * stores the row's object and opens the sales_order_detail popup menu. onMenuItemClick then hands
 * the chosen item and the stored object to the listener. The Context for the popup comes from
 * onCreateViewHolder, so it is set before any row can be tapped.
 */
package net.garvoto.tagus.adapter;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garvoto.android.tagus.R;

import org.json.JSONObject;

public class SalesOrderDetailAdapter extends RecyclerView.Adapter<SalesOrderDetailViewHolder> implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private PopupMenuListener mListener;

    private Context mContext;
    /**
     * Written by onClick and read by onMenuItemClick; it always refers to the most recently tapped
     * row.
     */
    private JSONObject mSelectedItem;
    private ArrayList<JSONObject> mSalesOrders;

    public SalesOrderDetailAdapter(ArrayList<JSONObject> salesOrders, PopupMenuListener listener) {
        mSalesOrders = salesOrders;
        mListener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(mListener != null) {
            mListener.onMenuItemClick(item, mSelectedItem);
        }
        return false;
    }

    @Override
    public SalesOrderDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for building popups in onClick, which receives only the tapped view.
        mContext = parent.getContext();
        View v = LayoutInflater.from(mContext).inflate(R.layout.sales_order_detail_item, parent, false);
        return new SalesOrderDetailViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SalesOrderDetailViewHolder holder, int position) {
        try {
            JSONObject obj = mSalesOrders.get(position);
            holder.mTxtBarang.setText(obj.optString("nama", ""));
            // A JSON null in "nama2" reads back as the text "null" and is not appended. Names
            // "Teh" and "Botol" give "Teh Botol".
            if(!obj.optString("nama2", "").equals("null")) {
                holder.mTxtBarang.setText(holder.mTxtBarang.getText() + " " + obj.optString("nama2", ""));
            }
            // optString turns a numeric quantity into text, so 3 shows as "3" and 2.5 as "2.5".
            holder.mTxtQty.setText(obj.optString("qty", ""));
            holder.mBtnMore.setTag(obj);
            holder.mBtnMore.setOnClickListener(this);
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        return mSalesOrders.size();
    }

    @Override
    public void onClick(View v) {
        mSelectedItem = (JSONObject) v.getTag();
        PopupMenu popup = new PopupMenu(mContext, v);
        popup.inflate(R.menu.sales_order_detail);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

}
