/*
 * Login screen that posts username and password to the server's login.php and, on an OK reply,
 * saves the returned user JSON in shared preferences and opens MainActivity. onHttpFinish turns
 * the reply into a Message for mHandler, so handleMessage does the UI work. The same handleMessage
 * path skips the screen at start when a user is already saved. A settings dialog from the menu
 * edits the server address, sales-order flag, live cycle and working days in the same preferences.
 * Both onCreate and saving the dialog copy the server into the shared Const.SERVER used for the
 * login URL.
 */
package net.garvoto.tagus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.garvoto.android.tagus.R;
import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;
import net.garvoto.tagus.util.Const;
import net.garvoto.tagus.util.Utilities;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
        implements View.OnClickListener, HttpListener, Handler.Callback, DialogInterface.OnClickListener {

    private EditText mTxtUsername;
    private EditText mTxtPassword;
    /**
     * Created on the thread running onCreate, so messages sent from onHttpFinish are handled by
     * handleMessage there; what 0 means show the error text in obj, what 1 means go to
     * MainActivity.
     */
    private Handler mHandler;

    /**
     * The settings fields point at the views of the most recently opened dialog; the dialog's
     * button handler reads them back.
     */
    private EditText mTxtServer;
    private CheckBox mChkSalesOrder;
    private CheckBox mChkMon;
    private CheckBox mChkTue;
    private CheckBox mChkWed;
    private CheckBox mChkThu;
    private CheckBox mChkFri;
    private CheckBox mChkSat;
    private CheckBox mChkSun;
    private Spinner mSpLiveCycle;
    /**
     * Kept from onCreateOptionsMenu so a login attempt without a server address can open the
     * settings dialog.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.login);

        mTxtUsername = (EditText) findViewById(R.id.txtUsername);
        mTxtPassword = (EditText) findViewById(R.id.txtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        mHandler = new Handler(this);

        SharedPreferences pref = getSharedPreferences("tagUs", MODE_PRIVATE);
        if (pref.contains("user")) {
            // A saved user skips login: message 1 goes through handleMessage to MainActivity,
            // posted rather than handled inline so it runs after onCreate returns.
            mHandler.sendEmptyMessageDelayed(1, 1);
        }
        // Seeds each missing setting with its default, so later reads find a value; a stored
        // server address replaces the built-in Const.SERVER for this process.
        if (!pref.contains("server")) {
            SharedPreferences.Editor e = pref.edit();
            e.putString("server", Const.SERVER);
            e.commit();
        } else {
            Const.SERVER = pref.getString("server", "");
        }
        if (!pref.contains("salesOrder")) {
            SharedPreferences.Editor e = pref.edit();
            e.putBoolean("salesOrder", true);
            e.commit();
        }
        if (!pref.contains("liveCycle")) {
            SharedPreferences.Editor e = pref.edit();
            e.putString("liveCycle", "A");
            e.commit();
        }
        if (!pref.contains("days")) {
            SharedPreferences.Editor e = pref.edit();
            // Days use 1 for Sunday through 7 for Saturday, so the default 2,3,4,5,6 is Monday to
            // Friday.
            e.putString("days", "2,3,4,5,6");
            e.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.login_top, menu);

        return true;
    }

    /**
     * Any menu item opens the settings dialog; its layout is inflated anew each time and filled
     * from the saved preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu setting
        View v = LayoutInflater.from(this).inflate(R.layout.pengaturan, null);
        mTxtServer = (EditText) v.findViewById(R.id.txtServer);
        mChkSalesOrder = (CheckBox) v.findViewById(R.id.chkSalesOrder);
        mChkMon = (CheckBox) v.findViewById(R.id.chkMon);
        mChkTue = (CheckBox) v.findViewById(R.id.chkTue);
        mChkWed = (CheckBox) v.findViewById(R.id.chkWed);
        mChkThu = (CheckBox) v.findViewById(R.id.chkThu);
        mChkFri = (CheckBox) v.findViewById(R.id.chkFri);
        mChkSat = (CheckBox) v.findViewById(R.id.chkSat);
        mChkSun = (CheckBox) v.findViewById(R.id.chkSun);
        mSpLiveCycle = (Spinner) v.findViewById(R.id.spLiveCycle);

        SharedPreferences pref = getSharedPreferences("tagUs", MODE_PRIVATE);
        if (pref.contains("server")) {
            mTxtServer.setText(pref.getString("server", ""));
        }
        if (mTxtServer.length() == 0) {
            mTxtServer.setText("http://");
        }
        mChkSalesOrder.setChecked(pref.getBoolean("salesOrder", false));

        String[] cycleItems = getResources().getStringArray(R.array.live_cycle);
        String cycle = pref.getString("liveCycle", "A");
        // Selects the spinner entry whose text equals the saved cycle; if none matches, the
        // spinner keeps its default position.
        for (int i = 0; i < cycleItems.length; i++) {
            if (cycle.equals(cycleItems[i])) {
                mSpLiveCycle.setSelection(i);
                break;
            }
        }

        // Turns the comma list back into checkboxes, e.g. 2,4,7 checks Monday, Wednesday and
        // Saturday; unknown entries and an empty string check nothing.
        String days = pref.getString("days", "2,3,4,5,6");
        String[] arr = days.split(",");
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals("1")) {
                mChkSun.setChecked(true);
            } else if (arr[i].equals("2")) {
                mChkMon.setChecked(true);
            } else if (arr[i].equals("3")) {
                mChkTue.setChecked(true);
            } else if (arr[i].equals("4")) {
                mChkWed.setChecked(true);
            } else if (arr[i].equals("5")) {
                mChkThu.setChecked(true);
            } else if (arr[i].equals("6")) {
                mChkFri.setChecked(true);
            } else if (arr[i].equals("7")) {
                mChkSat.setChecked(true);
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.pengaturan)
                .setView(v)
                .setPositiveButton(R.string.save, this)
                .setNegativeButton(R.string.cancel, this)
                .create().show();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both empty fields get their error at once, and the request is sent only when both are
        // filled and a server address is set.
        if (mTxtUsername.length() == 0) {
            mTxtUsername.setError(getString(R.string.silahkan_input_username));
        }
        if (mTxtPassword.length() == 0) {
            mTxtPassword.setError(getString(R.string.silahkan_input_password));
        }

        if (mTxtUsername.length() > 0 && mTxtPassword.length() > 0 && Const.SERVER.length() > 0) {
            Utilities.showProgressDialog(this, getString(R.string.please_wait));

            Http h = new Http(Const.SERVER + "/login.php", null, this);
            h.setMethod(Http.HTTP_METHOD_POST);
            h.addParameter("username", mTxtUsername.getText().toString());    // username
            h.addParameter("password", mTxtPassword.getText().toString());    // password
            h.startOnQueue();
        } else {
            // With no server configured the settings dialog opens instead, through the menu saved
            // by onCreateOptionsMenu.
            if (Const.SERVER.length() == 0) {
                // Kasih insuk dulu alamat servernya
                onOptionsItemSelected(mMenu.findItem(R.id.settings));
            }
        }
    }

    @Override
    public void onHttpFinish(boolean success, Object result, Object tag) {
        Message m = new Message();
        m.what = 0;

        if (success) {
            try {
                JSONObject json = new JSONObject("" + result);
                if (json.optString("status", "").equals("OK")) {
                    SharedPreferences pref = getSharedPreferences("tagUs", MODE_PRIVATE);
                    SharedPreferences.Editor e = pref.edit();
                    e.putString("user", json.getJSONObject("user").toString());
                    e.commit();

                    m.what = 1;
                } else {
                    m.obj = json.optString("message", "");
                }
            } catch (Exception e) {
                m.obj = e.getMessage();
            }
        } else {
            m.obj = ((Exception) result).getMessage();
        }

        mHandler.sendMessage(m);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Does nothing once the activity is finishing; otherwise it hides the progress dialog
        // shown by onClick before the alert or the switch to MainActivity.
        if (!isFinishing()) {
            Utilities.hideProgressDialog();
            switch (msg.what) {
                case 0:
                    Utilities.showAlert(this, "" + msg.obj);
                    break;

                case 1:
                    Utilities.hideSoftKeyboard(this, mTxtPassword);
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    break;
            }

        }

        // Returning false lets the Handler go on to its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * Handles both dialog buttons; only Save writes the settings, while Cancel just closes the
     * dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences pref = getSharedPreferences("tagUs", MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.putString("server", mTxtServer.getText().toString());
            e.putBoolean("salesOrder", mChkSalesOrder.isChecked());

            // Builds the day list in Sunday-to-Saturday order with a trailing comma per day, e.g.
            // Monday, Wednesday and Saturday give 2,4,7, and then 2,4,7 once the last comma is
            // cut; with no day checked an empty string is saved.
            String days = "";
            e.putString("liveCycle", "" + mSpLiveCycle.getSelectedItem());
            if (mChkSun.isChecked()) {
                days += "1,";
            }
            if (mChkMon.isChecked()) {
                days += "2,";
            }
            if (mChkTue.isChecked()) {
                days += "3,";
            }
            if (mChkWed.isChecked()) {
                days += "4,";
            }
            if (mChkThu.isChecked()) {
                days += "5,";
            }
            if (mChkFri.isChecked()) {
                days += "6,";
            }
            if (mChkSat.isChecked()) {
                days += "7,";
            }
            if (days.length() > 0) {
                days = days.substring(0, days.length() - 1);
            }
            e.putString("days", days);

            e.commit();

            // Updates the shared Const.SERVER as well, so the next login uses the new address
            // without the app being restarted.
            Const.SERVER = mTxtServer.getText().toString();
        }
    }
}
