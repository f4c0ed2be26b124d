/*
 * Lets the user add a customer record or edit an existing one, with text fields, up to two photos
 * and the device location, and sends it to the server. A customer passed in the arguments as JSON
 * switches the screen to edit mode and prefills it. Tapping a photo sets mUploadFotoMode and opens
 * a camera-or-gallery chooser. onActivityResult then scales and rotates the returned image, and
 * see() stores it in the matching slot. Submit builds a POST request whose reply arrives in
 * onHttpFinish and is passed through mHandler to handleMessage, which closes the progress dialog
 * and reports the result.
 */
package net.garvoto.tagus.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import net.garvoto.android.tagus.R;
import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;
import net.garvoto.library.network.ImageDownloader;
import net.garvoto.tagus.util.Const;
import net.garvoto.tagus.util.Utilities;

import org.json.JSONObject;

/**
 * The fragment is its own listener for view clicks, dialog item clicks, HTTP completion and
 * handler messages, so each callback below is routed only by view id, item index, request code or
 * message code.
 */
public class AddCustomerFragment extends BetterFragment implements View.OnClickListener, HttpListener, DialogInterface.OnClickListener, Handler.Callback
{
    /**
     * Kept across view re-creation, so text typed and photos chosen survive a return from the back
     * stack.
     */
    private View mView;
    private EditText mTxtNama, mTxtAlamat, mTxtAlamat2, mTxtAlamat3;
    private ImageView mImgFoto, mImgFoto2;
    private String mTitle;
    /**
     * New photos picked in this session, already scaled; null means no new photo for that slot,
     * and that photo parameter is then left out of the request.
     */
    private Bitmap mSelectedBitmap, mSelectedBitmap2;
    /**
     * 0 routes the next picked photo to the first slot and 1 to the second; it is set when a photo
     * view is tapped and read later in see().
     */
    private int mUploadFotoMode = 0;
    /**
     * Created in onCreateView, so its callback, handleMessage, runs on the thread that built the
     * view.
     */
    private Handler mHandler;
    /**
     * Non-null only in edit mode, and it decides the endpoint, which location is sent and whether
     * a first photo is required.
     */
    private JSONObject mCustomer;
    /**
     * Read from shared preferences; only its uname value is sent with each request.
     */
    private JSONObject mUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once; later calls reuse it.
        if (mView == null) {
            try {
                mView = inflater.inflate(R.layout.add_customer, null);

                mTxtNama = (EditText) mView.findViewById(R.id.txtNama);
                mTxtAlamat = (EditText) mView.findViewById(R.id.txtAlamat);
                mTxtAlamat2 = (EditText) mView.findViewById(R.id.txtAlamat2);
                mTxtAlamat3 = (EditText) mView.findViewById(R.id.txtAlamat3);

                mImgFoto = (ImageView) mView.findViewById(R.id.imgFoto);
                mImgFoto.setOnClickListener(this);
                mImgFoto2 = (ImageView) mView.findViewById(R.id.imgFoto2);
                mImgFoto2.setOnClickListener(this);

                mView.findViewById(R.id.btnSubmit).setOnClickListener(this);
                mView.findViewById(R.id.btnCancel).setOnClickListener(this);

                mHandler = new Handler(this);

                // A JSON string stored under the "customer" argument means edit mode; fields are
                // filled only for keys present and not JSON null.
                if (getArguments() != null && getArguments().containsKey("customer")) {
                    mCustomer = new JSONObject(getArguments().getString("customer"));

                    if (!mCustomer.isNull("nama")) mTxtNama.setText(mCustomer.optString("nama", ""));
                    if (!mCustomer.isNull("al")) mTxtAlamat.setText(mCustomer.optString("al", ""));
                    if (!mCustomer.isNull("al2")) mTxtAlamat2.setText(mCustomer.optString("al2", ""));
                    if (!mCustomer.isNull("al3")) mTxtAlamat3.setText(mCustomer.optString("al3", ""));
                    // Stored photo paths are relative to the server, so Const.SERVER is prefixed
                    // before downloading into the image view.
                    if (mCustomer.optString("foto1", "").length() > 0) ImageDownloader.download(getActivity(), Const.SERVER + mCustomer.optString("foto1", ""), mImgFoto, null);
                    if (mCustomer.optString("foto2", "").length() > 0) ImageDownloader.download(getActivity(), Const.SERVER + mCustomer.optString("foto2", ""), mImgFoto2, null);

                    // A customer that already has latitude, longitude and foto1 is locked: the
                    // text fields and the first photo can no longer change, but the second photo
                    // stays editable.
                    if (!mCustomer.isNull("latitude") && !mCustomer.isNull("longitude") && !mCustomer.isNull("foto1")) {
                        mTxtNama.setEnabled(false);
                        mTxtAlamat.setEnabled(false);
                        mTxtAlamat2.setEnabled(false);
                        mTxtAlamat3.setEnabled(false);
                        mImgFoto.setEnabled(false);
                    }
                }

                // A missing "user" entry yields an empty string, which makes the JSONObject
                // constructor throw into the catch below.
                SharedPreferences prefs = getActivity().getSharedPreferences("tagUs", Context.MODE_PRIVATE);
                mUser = new JSONObject(prefs.getString("user", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A view can have only one parent, so the cached view is detached from its previous
            // container before being returned again.
            if (mView.getParent() != null) ((ViewGroup) mView.getParent()).removeView(mView);
        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any customer left over from an earlier save; onHttpFinish sets it again only
        // after a successful save.
        getMainActivity().setUpdatedCustomer(null);
        // The current title is saved here so onStop can restore it when this screen leaves.
        mTitle = getMainActivity().getTitle().toString();
        getMainActivity().showBack(true);
        if (mCustomer == null) getMainActivity().setTitle(getString(R.string.tambah_customer));
        else getMainActivity().setTitle(getString(R.string.ubah_customer));
    }

    @Override
    public void onStop() {
        super.onStop();
        getMainActivity().setTitle(mTitle);
        getMainActivity().showBack(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                // Both required fields are flagged at once rather than stopping at the first empty
                // one.
                if (mTxtNama.length() == 0) mTxtNama.setError(getString(R.string.silahkan_input_nama));
                if (mTxtAlamat.length() == 0) mTxtAlamat.setError(getString(R.string.silahkan_input_alamat));
                // A new customer also needs a first photo; an edited one may keep the server's
                // photos.
                if (mTxtNama.length() > 0 && mTxtAlamat.length() > 0 && (mSelectedBitmap != null || mCustomer != null)) {
                    Utilities.showProgressDialog(getActivity(), getString(R.string.please_wait));
                    Http http;
                    // New customers go to addCustomer.php; edits go to editCustomer.php and also
                    // carry the customer's "cust" value.
                    if (mCustomer == null) http = new Http(Const.SERVER + "/addCustomer.php", null, this);
                    else {
                        http = new Http(Const.SERVER + "/editCustomer.php", null, this);
                        http.addParameter("cust", mCustomer.optString("cust", ""));
                    }
                    http.setMethod(Http.HTTP_METHOD_POST);
                    if (mCustomer != null) {
                        // In edit mode a stored coordinate is resent as is, and only a missing one
                        // is filled from the last known location; with no known location that
                        // parameter is omitted.
                        if (mCustomer.isNull("latitude")) {
                            if (getMainActivity().getLastLocation() != null) http.addParameter("latitude", "" + getMainActivity().getLastLocation().getLatitude());
                        } else {
                            http.addParameter("latitude", "" + mCustomer.optDouble("latitude", 0));
                        }

                        if (mCustomer.isNull("longitude")) {
                            if (getMainActivity().getLastLocation() != null) http.addParameter("longitude", "" + getMainActivity().getLastLocation().getLongitude());
                        } else {
                            http.addParameter("longitude", "" + mCustomer.optDouble("longitude", 0));
                        }
                    } else {
                        // A new customer gets both coordinates or neither, depending on whether a
                        // last location exists.
                        if (getMainActivity().getLastLocation() != null) {
                            http.addParameter("latitude", "" + getMainActivity().getLastLocation().getLatitude());
                            http.addParameter("longitude", "" + getMainActivity().getLastLocation().getLongitude());
                        }
                    }

                    http.addParameter("uname", mUser.optString("uname", ""));
                    http.addParameter("nama", mTxtNama.getText().toString());
                    http.addParameter("al", mTxtAlamat.getText().toString());
                    http.addParameter("al2", mTxtAlamat2.getText().toString());
                    http.addParameter("al3", mTxtAlamat3.getText().toString());
                    // Each new photo is sent as JPEG at quality 60 and encoded with
                    // Base64.DEFAULT, which wraps lines, inside an ordinary POST parameter.
                    if (mSelectedBitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        mSelectedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                        http.addParameter("foto1", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                    }
                    if (mSelectedBitmap2 != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        mSelectedBitmap2.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                        http.addParameter("foto2", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                    }
                    // The reply comes back through onHttpFinish; the progress dialog stays open
                    // until handleMessage hides it.
                    http.startOnQueue();
                } else {
                    // Only the missing-photo case needs an alert here, since empty text fields
                    // were already marked with errors above.
                    if (mSelectedBitmap == null && mCustomer == null) Utilities.showAlert(getActivity(), getString(R.string.silahkan_pilih_foto));
                }
                break;
            case R.id.btnCancel:
                // Leaves without saving by popping this fragment off the back stack.
                getFragmentManager().popBackStack();
                break;
            case R.id.imgFoto:
                // The mode must be set before the chooser opens, because the photo arrives later
                // in onActivityResult and see() reads it then.
                mUploadFotoMode = 0;
                new AlertDialog.Builder(getActivity())
                        .setTitle("Upload foto")
                        .setItems(R.array.upload_foto, this)
                        .create()
                        .show();
                break;
            case R.id.imgFoto2:
                mUploadFotoMode = 1;
                new AlertDialog.Builder(getActivity())
                        .setTitle("Upload foto")
                        .setItems(R.array.upload_foto, this)
                        .create()
                        .show();
                break;
        }
    }

    @Override
    public void onHttpFinish(boolean success, Object data, Object tag) {
        // Message code 0 means failure with the text in obj; 1 means saved.
        Message msg = new Message();
        msg.what = 0;
        if (success) {
            try {
                JSONObject json = new JSONObject(data + "");
                if (json.optString("status", "").equals("OK")) {
                    // The saved customer from the reply is handed to the activity before the
                    // screen closes, so other screens can pick it up.
                    getMainActivity().setUpdatedCustomer(json.getJSONObject("customer"));
                    msg.what = 1;
                } else {
                    msg.obj = json.optString("message", "");
                }
            } catch (Exception e) {
                // A reply that is not JSON, or lacks "customer" when the status is OK, is shown to
                // the user as the raw text.
                msg.obj = "" + data;
            }
        } else {
            // On failure the listener passes the exception as data, so its message becomes the
            // alert text.
            msg.obj = ((Exception) data).getMessage();
        }
        // The reply is passed through mHandler so the dialogs are touched in handleMessage rather
        // than directly in this callback.
        mHandler.sendMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the gallery chooser started in onClick(DialogInterface, int).
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // When the result carries ClipData, its first item is preferred and getData is
                    // the fallback.
                    ClipData clipData = data.getClipData();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        uri = clipData.getItemAt(0).getUri();
                    }
                }

                if (uri == null) uri = data.getData();

                Bitmap selectedBitmap = null;
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    // The photo is scaled to a 600 by 600 bound before storing, which keeps the
                    // Base64 upload and memory small; the full-size original is recycled right
                    // after.
                    selectedBitmap = Utilities.createScaledBitmap(bitmap, 600, 600);
                    bitmap.recycle();

                    // From Android M onward the scaled image is used as is, with no EXIF lookup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) see(selectedBitmap);
                    else {
                        Cursor cursor = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // A document URI is mapped back to a MediaStore row by its id so the
                            // file path can be read; other URIs are queried directly for that
                            // path.
                            if (DocumentsContract.isDocumentUri(getActivity(), uri)) {
                                String id = DocumentsContract.getDocumentId(uri);
                                String[] columns = {MediaStore.Images.Media.DATA};

                                String selection = MediaStore.Images.Media._ID + "=?";
                                // A media document id has the form "type:id", and the part after
                                // the colon is the MediaStore _ID. An id without a colon throws
                                // here, and the photo is then used unrotated (see the catch below).
                                String[] selectionArgs = {id.split(":")[1]};
                                cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null);
                            } else {
                                String[] columns = {MediaStore.Images.Media.DATA};
                                cursor = getActivity().getContentResolver().query(uri, columns, null, null, null);
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                            cursor = cursorLoader.loadInBackground();
                        } else {
                            cursor = getActivity().getContentResolver().query(uri, new String[]{ MediaStore.Images.Media.DATA }, null, null, null);
                        }
                        // The DATA column gives a file path, which ExifInterface needs in order to
                        // read the orientation tag.
                        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) : null;
                        cursor.close();
                        ExifInterface exif = new ExifInterface(path);

                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        // Only the three pure rotations are handled, for example ROTATE_90 rotates
                        // by 90 degrees; flips, undefined and normal tags keep the image
                        // unchanged. After a rotation, see() holds the new bitmap and the
                        // unrotated copy is recycled.
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            see(Utilities.rotateImage(selectedBitmap, 180));
                            selectedBitmap.recycle();
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            see(Utilities.rotateImage(selectedBitmap, 90));
                            selectedBitmap.recycle();
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            see(Utilities.rotateImage(selectedBitmap, 270));
                            selectedBitmap.recycle();
                        } else see(selectedBitmap);
                    }
                    // Only a hint to reclaim the freed bitmaps.
                    System.gc();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Once the photo is loaded only the rotation can fail: it is used unrotated.
                    if (selectedBitmap != null) see(selectedBitmap);
                    else Utilities.showAlert(getActivity(), "" + e.toString());
                }
            }
        }

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Request code 1 is the camera; the photo was written to a fixed file in the app's
                // external pictures folder, and each capture overwrites it.
                Bitmap bitmap = BitmapFactory.decodeFile(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tagus.jpg");
                // The camera left no readable photo there.
                if (bitmap == null) {
                    Utilities.showAlert(getActivity(), getString(R.string.silahkan_pilih_foto));
                    return;
                }

                Bitmap selectedBitmap = Utilities.createScaledBitmap(bitmap, 600, 600);
                bitmap.recycle();
                try {
                    // Orientation is first asked from the content resolver for that file; if the
                    // query gives no row, the EXIF tag is read instead.
                    Uri uri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tagus.jpg"));
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cur = getActivity().getContentResolver().query(uri, orientationColumn, null, null, null);
                    int orientation = -1;
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));

                        // The ORIENTATION column holds degrees, for example 270, and this is
                        // passed straight to rotateImage; 0 means no rotation.
                        if (orientation != 0)
                            selectedBitmap = Utilities.rotateImage(selectedBitmap, orientation);

                        cur.close();
                        see(selectedBitmap);
                    } else {
                        // The EXIF fallback matches the gallery path: 90, 180 or 270 degrees
                        // rotate the image, and any other tag uses it unchanged.
                        ExifInterface exif = new ExifInterface(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tagus.jpg");
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            see(Utilities.rotateImage(selectedBitmap, 180));
                            selectedBitmap.recycle();
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            see(Utilities.rotateImage(selectedBitmap, 90));
                            selectedBitmap.recycle();
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            see(Utilities.rotateImage(selectedBitmap, 270));
                            selectedBitmap.recycle();
                        } else see(selectedBitmap);
                    }
                } catch (Exception e) {
                    // The error is shown, but the scaled photo is still used, without rotation.
                    e.printStackTrace();
                    Utilities.showAlert(getActivity(), "" + e.toString());
                    see(selectedBitmap);
                }
                System.gc();
            }
        }
    }

    /**
     * Stores the photo in the slot chosen by mUploadFotoMode and shows it; the stored bitmap is
     * what submit later compresses and uploads.
     */
    private void see(final Bitmap selectedBitmap) {
        if (mUploadFotoMode == 0) {
            mSelectedBitmap = selectedBitmap;
            mImgFoto.setImageBitmap(mSelectedBitmap);
        } else {
            mSelectedBitmap2 = selectedBitmap;
            mImgFoto2.setImageBitmap(mSelectedBitmap2);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 of the chooser list opens the camera; item 1 opens the gallery.
        if (which == 0) {
            File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tagus.jpg");

            // The camera app writes to the file through a FileProvider content URI;
            // onActivityResult then reads that same path back.
            Uri picUri = FileProvider.getUriForFile(getActivity(), "net.garvoto.android.tagus.provider", file);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
            startActivityForResult(intent, 1);
        } else if (which == 1) {
            Intent intent = new Intent();
            intent.setType("image/jpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser limits the picker to JPEG images, and its result returns with request
            // code 2.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.pilih_gambar)), 2);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Nothing is shown once the fragment is detached or the activity is finishing, since
        // dialogs would attach to no window or a closing one.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Utilities.hideProgressDialog();
            // Code 1 closes the screen and then confirms the save; code 0 shows the error text.
            switch (msg.what) {
                case 0:
                    Utilities.showAlert(getActivity(), msg.obj + "");
                    break;
                case 1:
                    getFragmentManager().popBackStack();
                    Utilities.showAlert(getActivity(), getString(R.string.customer_telah_disimpan));
                    break;
            }
        }
        // Returning false lets the Handler run its own handleMessage as well.
        return false;
    }
}
