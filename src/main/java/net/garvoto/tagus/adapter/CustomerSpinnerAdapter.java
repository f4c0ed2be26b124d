/*
 * Shows each customer JSONObject in a spinner by its "nama" value alone, in both the closed view
 * and the drop-down rows. A missing name gives empty text. Unlike BarangAdapter, it sets no view
 * tag.
 */
package net.garvoto.tagus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class CustomerSpinnerAdapter extends ArrayAdapter<JSONObject> {

    public CustomerSpinnerAdapter(Context context, int textViewResourceId, List<JSONObject> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject t = getItem(position);
        // The layout resource passed to the constructor must be a TextView, or this cast fails.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(t.optString("nama", ""));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        JSONObject t = getItem(position);
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(t.optString("nama", ""));
        return view;
    }

}
