/*
 * Collects the lines of a sales order, each a barang item from the activity plus a quantity, and
 * passes them to AddSalesOrderFragment. The lines live in mSalesOrderDetails and are shown by
 * SalesOrderDetailAdapter. They are added or edited through the dialog built in
 * showCreateSalesOrderPopup and deleted from the adapter's popup menu. That dialog and a separate
 * item-search dialog share mSelectedBrg and mBtnBarang, so a row chosen in the search sets the
 * item the open dialog will save. Backing out with lines entered asks for confirmation, and a yes
 * pops the back stack.
 */
package net.garvoto.tagus.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import net.garvoto.android.tagus.R;
import net.garvoto.tagus.adapter.BarangAdapter;
import net.garvoto.tagus.adapter.PopupMenuListener;
import net.garvoto.tagus.adapter.SalesOrderDetailAdapter;
import net.garvoto.tagus.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesOrderDetailFragment extends BetterFragment implements View.OnClickListener, Handler.Callback, PopupMenuListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    private View mView;
    private Handler mHandler;
    /**
     * Title of the activity before this screen; saved in onStart and restored in onStop.
     */
    private String mTitle;

    private RecyclerView mRecyclerView;
    /**
     * Rows the adapter displays; every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<JSONObject> mSalesOrderDetails;
    private SalesOrderDetailAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and reused; on return from the back stack the view is detached from its old
        // parent, because a View with a parent cannot be added again.
        if (mView == null) {
            try {
                mView = inflater.inflate(R.layout.sales_order_detail, null);
                mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

                mSalesOrderDetails = new ArrayList<>();
                mAdapter = new SalesOrderDetailAdapter(mSalesOrderDetails, this);
                mRecyclerView.setAdapter(mAdapter);

                mView.findViewById(R.id.btnNew).setOnClickListener(this);
                mView.findViewById(R.id.btnNext).setOnClickListener(this);
                mHandler = new Handler(this);
            } catch (Exception e) {

            }
        } else if (mView.getParent() != null) {
            ((ViewGroup)mView.getParent()).removeView(mView);
        }
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The current title is saved before it is replaced, so onStop can put it back.
        mTitle = getMainActivity().getTitle().toString();
        getMainActivity().setTitle(getString(R.string.detail_sales_order));
        getMainActivity().showBack(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        getMainActivity().setTitle(mTitle);
        getMainActivity().showBack(false);
    }

    @Override
    public boolean onBackPressed() {
        // With no lines there is nothing to lose and default back handling applies; otherwise
        // onClick(DialogInterface, int) handles the answer.
        if (mSalesOrderDetails.size() > 0) {
            AlertDialog alert = Utilities.createAlertDialog(getActivity(), getString(R.string.cancel_sales_order_confirmation));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), this);
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), this);
            alert.show();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNew:
                showCreateSalesOrderPopup(null);
                break;
            case R.id.btnNext:
                AddSalesOrderFragment next = new AddSalesOrderFragment();
                Bundle arguments = new Bundle();
                // The earlier screen's arguments are carried forward, with the lines added beside
                // them.
                arguments.putAll(getArguments());
                JSONArray details = new JSONArray();
                // Each line is serialized as it stands, e.g. two lines give
                // "[{...,"qty":2.0},{...,"qty":1.0}]".
                for (int i = 0; i < mSalesOrderDetails.size(); i++) {
                    details.put(mSalesOrderDetails.get(i));
                }
                arguments.putString("salesOrderDetails", details.toString());
                next.setArguments(arguments);
                Utilities.showFragment(getMainActivity(), next, "salesOrderDetail");
                break;
            case R.id.btnBarang:
                // btnBarang sits inside the add/edit dialog. It opens a search dialog listing
                // every barang, and a tapped row goes to onItemClick.
                View view = getActivity().getLayoutInflater().inflate(R.layout.search_barang_dialog, null);
                // Kept in a field so onItemClick can close it.
                mSearchBarangDialog = new AlertDialog.Builder(getActivity())
                        .setView(view)
                        .setPositiveButton(getString(R.string.close), null)
                        .create();

                ListView list = (ListView) view.findViewById(R.id.list);
                final BarangAdapter adapter = new BarangAdapter(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<JSONObject>());
                JSONArray barang = getMainActivity().getBarang();
                for (int i = 0; i < barang.length(); i++) {
                    try {
                        adapter.add(barang.getJSONObject(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                list.setAdapter(adapter);
                list.setOnItemClickListener(this);

                EditText txtBarang = (EditText) view.findViewById(R.id.txtBarang);
                txtBarang.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Rebuilds the list from the full barang array on each keystroke, keeping
                        // items whose "nama" or "nama2" contains the text, ignoring case. Empty
                        // text keeps everything, because indexOf("") is 0.
                        adapter.clear();
                        JSONArray barang = getMainActivity().getBarang();
                        for (int i = 0; i < barang.length(); i++) {
                            try {
                                if (barang.getJSONObject(i).optString("nama", "").toLowerCase().indexOf(s.toString().toLowerCase()) >= 0 ||
                                        barang.getJSONObject(i).optString("nama2", "").toLowerCase().indexOf(s.toString().toLowerCase()) >= 0) {
                                    adapter.add(barang.getJSONObject(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                mSearchBarangDialog.show();
                break;
        }
    }

    @Override
    public void onMenuItemClick(MenuItem item, Object userData) {
        // userData is the line the menu was opened for.
        JSONObject salesOrderDetail = (JSONObject) userData;
        switch (item.getItemId()) {
            case R.id.edit:
                showCreateSalesOrderPopup(salesOrderDetail);
                break;
            case R.id.delete:
                // Removes the chosen line itself, even when another line holds the same "brg". The
                // loop stops because removal shifts later indices.
                for (int i = 0; i < mSalesOrderDetails.size(); i++) {
                    try {
                        if (mSalesOrderDetails.get(i) == salesOrderDetail) {
                            mSalesOrderDetails.remove(i);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }

    private JSONObject mSelectedBrg;
    private Button mBtnBarang;
    private EditText mTxtQty;
    /**
     * A null argument means add; otherwise the given line is edited in place. The first barang is
     * selected by default, and in edit mode the barang whose "brg" matches the line replaces it.
     * If the barang array is empty, the lookup throws and is logged, the button label stays empty,
     * and mSelectedBrg keeps its earlier value.
     */
    private void showCreateSalesOrderPopup(final JSONObject salesOrderDetail) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.add_sales_order_detail, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(salesOrderDetail == null ? R.string.tambah_order_detail : R.string.ubah_order_detail)
                .setPositiveButton(getString(R.string.save), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        String brg = "";
        try {
            JSONArray barang = getMainActivity().getBarang();
            mSelectedBrg = barang.getJSONObject(0);
            brg = barang.getJSONObject(0).optString("nama");
            // optString returns the text "null" for a JSON null, so a null "nama2" is left off;
            // "Gula" with "1kg" gives "Gula 1kg".
            if (!barang.getJSONObject(0).optString("nama2", "").equals("null")) {
                brg = brg + " " + barang.getJSONObject(0).optString("nama2", "");
            }
            if (salesOrderDetail != null) {
                for (int i = 0; i < barang.length(); i++) {
                    if (salesOrderDetail.optString("brg", "").equals(barang.getJSONObject(i).optString("brg", ""))) {
                        mSelectedBrg = barang.getJSONObject(i);
                        brg = barang.getJSONObject(i).optString("nama");
                        if (!barang.getJSONObject(i).optString("nama2", "").equals("null")) {
                            brg = brg + " " + barang.getJSONObject(i).optString("nama2", "");
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fields rather than locals, so onItemClick can update the selection and label of the
        // dialog that is open.
        mBtnBarang = (Button) view.findViewById(R.id.btnBarang);
        mBtnBarang.setText(brg);
        mBtnBarang.setOnClickListener(this);

        mTxtQty = (EditText) view.findViewById(R.id.txtQty);
        if (salesOrderDetail != null) {
            // The quantity is shown as a double, e.g. 3 becomes "3.0".
            mTxtQty.setText(salesOrderDetail.optDouble("qty", 0)+ "");
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The listener is set after the dialog is shown, replacing the default one that
                // would dismiss it, so a failed save keeps the dialog open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTxtQty.length() == 0) {
                            mTxtQty.setError(getString(R.string.silahkan_input_qty));
                        }

                        if (mTxtQty.getError() == null) {
                            try {
                                if (salesOrderDetail == null) {
                                    if (mSelectedBrg != null) {
                                        // Add mode copies the selected barang through its JSON
                                        // text, so the new line does not share an object with the
                                        // activity's barang array; "2" is stored as qty 2.0.
                                        JSONObject salesOrderDetail = new JSONObject(mSelectedBrg.toString());
                                        // Non-numeric qty throws NumberFormatException, which is
                                        // caught. Nothing is saved, and the dialog stays open.
                                        salesOrderDetail.put("qty", Double.parseDouble(mTxtQty.getText().toString()));
                                        mSalesOrderDetails.add(salesOrderDetail);
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        Utilities.showAlert(getActivity(), getString(R.string.silahkan_pilih_barang));
                                    }
                                } else {
                                    if (mSelectedBrg != null) {
                                        // Edit mode overwrites fields on the line object already
                                        // in the list, so the adapter shows the change after the
                                        // notify.
                                        salesOrderDetail.put("brg", mSelectedBrg.optString("brg", ""));
                                        salesOrderDetail.put("nama", mSelectedBrg.optString("nama", ""));
                                        salesOrderDetail.put("nama2", mSelectedBrg.optString("nama2", ""));
                                        salesOrderDetail.put("qty", Double.parseDouble(mTxtQty.getText().toString()));
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        Utilities.showAlert(getActivity(), getString(R.string.silahkan_pilih_barang));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                mTxtQty.setError(getString(R.string.silahkan_input_qty));
                            }
                            // Closes only when neither the empty check nor a failed save set an
                            // error.
                            if (mTxtQty.getError() == null) dialog.dismiss();
                        }
                    }
                });
            }
        });

        // Keeps the keyboard hidden when the dialog opens and lets the window resize when it
        // appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == AlertDialog.BUTTON_POSITIVE) {
            getFragmentManager().popBackStack();
        }
    }

    private Dialog mSearchBarangDialog;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's tag is read as the chosen barang and labeled with the same
        // "nama"/"nama2" rule as the add/edit dialog. Only the search dialog closes, and the
        // add/edit dialog stays open with the new choice.
        mSelectedBrg = (JSONObject)view.getTag();
        String brg = mSelectedBrg.optString("nama", "");
        if (!mSelectedBrg.optString("nama2", "").equals("null")) {
            brg = brg + " " + mSelectedBrg.optString("nama2", "");
        }
        mBtnBarang.setText(brg);
        mSearchBarangDialog.dismiss();
    }
}
