/*
 * Caches the name, quantity and "more" button views of one sales order detail row. They are found
 * by id once at creation, so SalesOrderDetailAdapter can fill them on each bind.
 */
package net.garvoto.tagus.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.garvoto.android.tagus.R;

class SalesOrderDetailViewHolder extends RecyclerView.ViewHolder {
    public TextView mTxtBarang, mTxtQty;
    public ImageView mBtnMore;

    public SalesOrderDetailViewHolder(View itemView) {
        super(itemView);
        mTxtBarang = (TextView) itemView.findViewById(R.id.txtBarang);
        mTxtQty = (TextView) itemView.findViewById(R.id.txtQty);
        mBtnMore = (ImageView) itemView.findViewById(R.id.btnMore);
    }
}
