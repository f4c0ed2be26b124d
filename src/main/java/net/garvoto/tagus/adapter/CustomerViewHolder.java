/*
 * Holds the four text views and the "more" button of one customer row. They are looked up by id
 * once, when the row is created, so CustomerAdapter can fill them on every bind without searching
 * the layout again.
 */
package net.garvoto.tagus.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.garvoto.android.tagus.R;

class CustomerViewHolder extends RecyclerView.ViewHolder {
    public TextView mTxtNama, mTxtAlamat, mTxtAlamat2, mTxtAlamat3;
    public ImageView mBtnMore;

    public CustomerViewHolder(View itemView) {
        super(itemView);
        mTxtNama = (TextView) itemView.findViewById(R.id.txtNama);
        mTxtAlamat = (TextView) itemView.findViewById(R.id.txtAlamat);
        mTxtAlamat2 = (TextView) itemView.findViewById(R.id.txtAlamat2);
        mTxtAlamat3 = (TextView) itemView.findViewById(R.id.txtAlamat3);
        mBtnMore = (ImageView) itemView.findViewById(R.id.btnMore);
    }
}
