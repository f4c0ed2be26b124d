/*
 * Renders each JSONObject as one line of text in a spinner-style list, built from "nama" plus
 * "nama2". getView and getDropDownView share the same steps, and both store the source object as
 * the view's tag so it can be read back from the view.
 */
package net.garvoto.tagus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class BarangAdapter extends ArrayAdapter<JSONObject> {

    public BarangAdapter(Context context, int textViewResourceId, List<JSONObject> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject t = getItem(position);
        // The cast holds only if the layout resource given to the constructor is a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(t.optString("nama", ""));
        // For a JSON null value, optString returns the text "null", so that case is skipped. A
        // name "Kopi" with "nama2" set to "Susu" shows "Kopi Susu".
        if(!t.optString("nama2", "").equals("null")) {
            view.setText(view.getText() + " " + t.optString("nama2", ""));
        }
        view.setTag(t);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        JSONObject t = getItem(position);
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(t.optString("nama", ""));
        if(!t.optString("nama2", "").equals("null")) {
            view.setText(view.getText() + " " + t.optString("nama2", ""));
        }
        view.setTag(t);
        return view;
    }

}
