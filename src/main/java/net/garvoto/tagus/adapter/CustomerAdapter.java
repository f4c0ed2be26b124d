/*
 * Shows customer JSONObjects in a RecyclerView, one row each with the name, three address lines
 * and a "more" button. Tapping the button stores that row's object and opens a popup menu. When a
 * menu item is chosen, the item and the stored object go to the PopupMenuListener given at
 * construction. The Context used by onClick is captured in onCreateViewHolder, so a popup can only
 * open after at least one row has been created.
 */
package net.garvoto.tagus.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garvoto.android.tagus.R;

import org.json.JSONObject;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerViewHolder> implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private PopupMenuListener mListener;

    private Context mContext;
    /**
     * Object of the row whose button was tapped last. onClick sets it and onMenuItemClick reads
     * it, and each new tap replaces it.
     */
    private JSONObject mSelectedItem;
    /**
     * Held by reference as passed in, so the caller's list and this adapter see the same items.
     */
    private ArrayList<JSONObject> mCustomers;

    public CustomerAdapter(ArrayList<JSONObject> customers, PopupMenuListener listener) {
        mCustomers = customers;
        mListener = listener;
    }

    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View v = LayoutInflater.from(mContext).inflate(R.layout.customer_item, parent, false);
        return new CustomerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomerViewHolder holder, int position) {
        try {
            JSONObject obj = mCustomers.get(position);
            // isNull is true for both a missing key and a JSON null; either empties the field, so
            // a reused row keeps no text of the customer it showed before.
            if(!obj.isNull("nama")) {
                holder.mTxtNama.setText(obj.optString("nama", ""));
            } else {
                holder.mTxtNama.setText("");
            }
            if(!obj.isNull("al")) {
                holder.mTxtAlamat.setText(obj.optString("al", ""));
            } else {
                holder.mTxtAlamat.setText("");
            }
            if(!obj.isNull("al2")) {
                holder.mTxtAlamat2.setText(obj.optString("al2", ""));
            } else {
                holder.mTxtAlamat2.setText("");
            }
            if(!obj.isNull("al3")) {
                holder.mTxtAlamat3.setText(obj.optString("al3", ""));
            } else {
                holder.mTxtAlamat3.setText("");
            }
            // The tag carries the row's object, so the single shared click listener needs no
            // position lookup.
            holder.mBtnMore.setTag(obj);
            holder.mBtnMore.setOnClickListener(this);
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        return mCustomers.size();
    }

    @Override
    public void onClick(View v) {
        mSelectedItem = (JSONObject) v.getTag();
        PopupMenu popup = new PopupMenu(mContext, v);
        popup.inflate(R.menu.popup);
        // Only status 2 changes the menu. It shows "visit", and it shows "sales" when the
        // "salesOrder" flag in the "tagUs" preferences is true. Any other status leaves the items
        // as the popup resource defines them.
        if(mSelectedItem.optInt("status", 0) == 2) {
            popup.getMenu().findItem(R.id.visit).setVisible(true);
            SharedPreferences sp = mContext.getSharedPreferences("tagUs", Context.MODE_PRIVATE);
            popup.getMenu().findItem(R.id.sales).setVisible(sp.getBoolean("salesOrder", false));
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(mListener != null) {
            mListener.onMenuItemClick(item, mSelectedItem);
        }
        // Returning false does not mark the click as consumed. The listener call above is the only
        // action taken.
        return false;
    }
}
