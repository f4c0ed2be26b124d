/*
 * Lists the activity's customers, filters them by name from the search box, and starts the add,
 * edit, sales and visit actions. The shown list mCustomers holds the same JSONObjects as the
 * activity's shared array, so changes to those objects appear after notifyDataSetChanged. Add and
 * edit open AddCustomerFragment and set mMode. When this screen resumes, onResume takes the
 * updated customer left in the activity and either appends it or copies its fields into the
 * matching entry. A visit is posted to the server, and onHttpFinish forwards the reply as a
 * Message whose text handleMessage shows.
 */
package net.garvoto.tagus.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import net.garvoto.android.tagus.R;
import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;
import net.garvoto.tagus.adapter.CustomerAdapter;
import net.garvoto.tagus.adapter.PopupMenuListener;
import net.garvoto.tagus.util.Const;
import net.garvoto.tagus.util.Utilities;

import org.json.JSONObject;

public class CustomerFragment extends BetterFragment implements HttpListener, View.OnClickListener, PopupMenuListener, Handler.Callback {

    /**
     * Inflated once and reused, so the list and adapter built with it persist while the fragment
     * instance is kept.
     */
    private View mView;

    private RecyclerView mRecyclerView;
    /**
     * The adapter's backing list; loadCustomer refills it in place so the adapter keeps the same
     * reference.
     */
    private ArrayList<JSONObject> mCustomers;
    private CustomerAdapter mAdapter;

    private Handler mHandler;

    /**
     * Set to 1 after tapping new and to 2 after choosing edit; onResume reads it to choose between
     * appending and updating. It is assigned nowhere else, so it holds the last action.
     */
    private int mMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.customer, null);

            mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mCustomers = new ArrayList<>();
            mAdapter = new CustomerAdapter(mCustomers, this);
            mRecyclerView.setAdapter(mAdapter);

            mView.findViewById(R.id.btnNew).setOnClickListener(this);

            getMainActivity().setTitle(getString(R.string.customer));

            mHandler = new Handler(this);

            // A null keyword shows every customer.
            loadCustomer(null);
        }
        else {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The updated customer is taken and cleared at once, so each result is applied only one
        // time, even across later resumes.
        final JSONObject updatedCustomer = getMainActivity().getUpdatedCustomer();
        getMainActivity().setUpdatedCustomer(null);
        if (updatedCustomer != null) {
            // A new customer goes into both the shared array and the shown list, because the list
            // is not rebuilt here.
            if (mMode == 1) {
                getMainActivity().getCustomers().put(updatedCustomer);
                mCustomers.add(updatedCustomer);
                mAdapter.notifyDataSetChanged();
            }
            else {
                try {
                    // Matched by cust, and the loop stops at the first match. Only the five copied
                    // fields change; since the shown list holds the same objects, the refresh
                    // makes the change visible.
                    for (int i = 0; i < getMainActivity().getCustomers().length(); i++) {
                        JSONObject customer = getMainActivity().getCustomers().getJSONObject(i);
                        if (customer.optString("cust", "").equals(updatedCustomer.optString("cust", ""))) {
                            customer.put("nama",updatedCustomer.optString("nama", ""));
                            customer.put("al",updatedCustomer.optString("al", ""));
                            customer.put("al2",updatedCustomer.optString("al2", ""));
                            customer.put("al3",updatedCustomer.optString("al3", ""));
                            customer.put("foto2",updatedCustomer.optString("foto2", ""));
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadCustomer(String keyword) {
        mCustomers.clear();
        for (int i = 0; i < getMainActivity().getCustomers().length(); i++) {
            try {
                // Case-insensitive substring match on nama, so the keyword "AB" keeps "Toko
                // Abadi". Entries that fail to read are skipped.
                if (keyword == null || getMainActivity().getCustomers().getJSONObject(i).optString("nama", "").toLowerCase().indexOf(keyword.toLowerCase()) >= 0) {
                    mCustomers.add(getMainActivity().getCustomers().getJSONObject(i));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHttpFinish(boolean success, Object response, Object tag) {
        Message message = new Message();
        message.what = 0;
        if (success) {
            try {
                JSONObject json = new JSONObject("" + response);
                if (json.optString("status", "").equals("OK")) {
                    message.what = 1;
                }
                // The server message is kept even when status is "OK", because handleMessage shows
                // obj in every case.
                message.obj = json.optString("message", "");
            }
            catch (Exception e) {
                message.obj = "" + response;
            }
        }
        else {
            message.obj = ((Exception) response).getMessage();
        }
        mHandler.sendMessage(message);
    }

    @Override
    public void onClick(View view) {
        // Only btnNew uses this listener, so any click here means adding a customer.
        mMode = 1;
        Utilities.showFragment(getActivity(), new AddCustomerFragment(), "customer");
    }

    @Override
    public void onMenuItemClick(MenuItem menuItem, final Object item) {
        switch (menuItem.getItemId()) {
            case R.id.edit:
                mMode = 2;
                AddCustomerFragment fragment = new AddCustomerFragment();
                Bundle bundle = new Bundle();
                // The customer is passed as its JSON text under the "customer" key.
                bundle.putString("customer", item.toString());
                fragment.setArguments(bundle);
                Utilities.showFragment(getActivity(), fragment, "customer");
                break;
            case R.id.sales:
                SalesOrderDetailFragment salesOrderDetailFragment = new SalesOrderDetailFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString("customer", item.toString());
                salesOrderDetailFragment.setArguments(bundle2);
                Utilities.showFragment(getActivity(), salesOrderDetailFragment, "customer");
                break;
            case R.id.visit:
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.keterangan, null);
                final EditText txtKeterangan = (EditText) view.findViewById(R.id.txtKeterangan);
                final EditText txtKM = (EditText) view.findViewById(R.id.txtKM);
                final EditText txtBiayaParkir = (EditText) view.findViewById(R.id.txtBiayaParkir);
                final EditText txtBiayaBongkarMuat = (EditText) view.findViewById(R.id.txtBiayaBongkarMuat);
                final EditText txtBiayaLainnya = (EditText) view.findViewById(R.id.txtBiayaLainnya);
                final EditText txtTagihan = (EditText) view.findViewById(R.id.txtTagihan);
                // The save button gets no listener here. One is attached in onShow instead, so
                // that a click with an empty keterangan keeps the dialog open, whereas the
                // builder's own handling would close it.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.kunjungan)
                        .setView(view)
                        .setPositiveButton(R.string.save, null)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Only keterangan is required; the other fields are sent as typed,
                                // whether empty or not.
                                if (txtKeterangan.length() == 0) {
                                    txtKeterangan.setError(getString(R.string.silahkan_input_keterangan));
                                } else {
                                    dialog.dismiss();
                                    Utilities.showProgressDialog(getActivity(), getString(R.string.please_wait));
                                    // CustomerFragment.this is needed because a plain this inside
                                    // this listener refers to the anonymous class.
                                    Http http = new Http(Const.SERVER + "/visit.php", null, CustomerFragment.this);
                                    http.setMethod(Http.HTTP_METHOD_POST);
                                    http.addParameter("uname", getMainActivity().getCurrentUser().optString("uname", ""));
                                    http.addParameter("cust", ((JSONObject) item).optString("cust", ""));
                                    // Without a location fix yet, the coordinates are left out.
                                    if (getMainActivity().getLastLocation() != null) {
                                        http.addParameter("latitude", "" + getMainActivity().getLastLocation().getLatitude());
                                        http.addParameter("longitude", "" + getMainActivity().getLastLocation().getLongitude());
                                    }
                                    http.addParameter("keterangan", txtKeterangan.getText().toString());
                                    http.addParameter("km", txtKM.getText().toString());
                                    http.addParameter("biayaParkir", txtBiayaParkir.getText().toString());
                                    http.addParameter("biayaBongkarMuat", txtBiayaBongkarMuat.getText().toString());
                                    http.addParameter("biayaLainnya", txtBiayaLainnya.getText().toString());
                                    http.addParameter("tagihan", txtTagihan.getText().toString());
                                    http.startOnQueue();
                                }
                            }
                        });
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Skipped once the fragment is detached or the activity is finishing, when no dialog can
        // be shown.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Utilities.hideProgressDialog();
            // The same alert shows both success and error text.
            Utilities.showAlert(getActivity(), "" + message.obj);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        loadCustomer(s);
        return super.onQueryTextChange(s);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The search box is shown only while this screen is started; onStop hides it again before
        // the fragment stops.
        getMainActivity().showSearch(true);
    }

    @Override
    public void onStop() {
        getMainActivity().showSearch(false);
        super.onStop();
    }
}
