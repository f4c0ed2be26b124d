/*
 * Builds and submits a sales order form made of a customer picker, an optional photo, a signature
 * pad and notes. onCreateView fills the spinner from the activity's customer list, keeping only
 * status 2 entries and preselecting the one passed in the "customer" argument. Tapping the photo
 * opens a camera-or-gallery chooser; onActivityResult scales and, where it can, rotates the result
 * into mSelectedBitmap. Submit validates the form and posts it, then onHttpFinish turns the reply
 * into a Message that handleMessage handles on the UI thread. The "salesOrderDetails" argument
 * must be present before submit, because it is read both for validation and as a request
 * parameter.
 */
package net.garvoto.tagus.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Spinner;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import net.garvoto.android.tagus.R;
import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;
import net.garvoto.tagus.adapter.CustomerSpinnerAdapter;
import net.garvoto.tagus.util.Const;
import net.garvoto.tagus.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddSalesOrderFragment extends BetterFragment implements Handler.Callback, View.OnClickListener, HttpListener, DialogInterface.OnClickListener {

    /**
     * Inflated once and kept, so later onCreateView calls return the same view and the typed
     * notes, signature and photo survive a trip through the back stack.
     */
    private View mView;

    private Spinner mSpCustomer;
    private CustomerSpinnerAdapter mAdapter;
    private ImageView mImgFoto;
    private SignaturePad mSignature;
    private EditText mTxtNotes;

    private Handler mHandler;
    private String mTitle;
    /**
     * The scaled photo from the camera or gallery, null until one is picked; submit requires it
     * only when the order has no details.
     */
    private Bitmap mSelectedBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            String defaultCustomerId = "";
            // The optional "customer" argument is a JSON object string whose cust value picks the
            // default spinner entry; a parse failure just leaves no default.
            if (getArguments() != null && getArguments().containsKey("customer")) {
                try {
                    JSONObject customer = new JSONObject(getArguments().getString("customer"));
                    defaultCustomerId = customer.optString("cust", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mView = inflater.inflate(R.layout.add_sales_order, null);

            mSpCustomer = (Spinner) mView.findViewById(R.id.spCustomer);

            mAdapter = new CustomerSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<JSONObject>());
            JSONArray array = getMainActivity().getCustomers();
            int selected = 0;
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject customer = array.getJSONObject(i);
                    // Only customers with status 2 are offered. selected records the adapter
                    // position, not the array index: if array entries 0 and 2 have status 2 and
                    // entry 2 matches, selected becomes 1.
                    if (customer.optInt("status", 0) == 2) {
                        mAdapter.add(customer);
                        if (customer.optString("cust", "").equals(defaultCustomerId)) {
                            selected = mAdapter.getCount() - 1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mSpCustomer.setAdapter(mAdapter);
            // With no match, selected stays 0, which is the first offered customer.
            mSpCustomer.setSelection(selected);

            mImgFoto = (ImageView) mView.findViewById(R.id.imgFoto);
            mImgFoto.setOnClickListener(this);

            mSignature = (SignaturePad) mView.findViewById(R.id.signature);
            mTxtNotes = (EditText) mView.findViewById(R.id.txtNotes);

            mView.findViewById(R.id.btnSubmit).setOnClickListener(this);
            mView.findViewById(R.id.btnCancel).setOnClickListener(this);

            // Created here on the UI thread, so messages sent from onHttpFinish are handled on
            // that thread.
            mHandler = new Handler(this);
        }
        else {
            // A view can have only one parent, so the cached view is detached from its old
            // container before it is returned again.
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The current title is saved so that onStop can put it back when this screen leaves.
        mTitle = getMainActivity().getTitle().toString();
        getMainActivity().setTitle(getString(R.string.add_sales_order));
        getMainActivity().showBack(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        getMainActivity().setTitle(mTitle);
        getMainActivity().showBack(false);
    }

    @Override
    public boolean handleMessage(Message message) {
        // If the fragment is already being removed or is detached when the result arrives, there
        // is no screen to update, so the message is dropped.
        if (!isRemoving() && getActivity() != null) {
            Utilities.hideProgressDialog();
            // what 0 carries an error text in obj, and what 1 means the order was saved.
            switch (message.what) {
                case 0:
                    Utilities.showAlert(getActivity(), "" + message.obj);
                    break;
                case 1:
                    // Two back-stack pops remove this screen and the entry beneath it, and then
                    // the confirmation alert is shown.
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                    Utilities.showAlert(getActivity(), getString(R.string.sales_order_telah_disimpan));
                    break;
            }
        }
        // Returning false lets the Handler's own handleMessage run afterwards as well.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                getFragmentManager().popBackStack();
                break;
            case R.id.btnSubmit:
                // Checks run in order: signature, then photo, then customer; only the first one
                // that fails is reported.
                if (mSignature.isEmpty()) {
                    Utilities.showAlert(getActivity(), getString(R.string.silahkan_tanda_tangan));
                }
                else if (getArguments().getString("salesOrderDetails").equals("[]") && mSelectedBitmap == null) {
                    Utilities.showAlert(getActivity(), getString(R.string.silahkan_foto_nota_penjualan));
                }
                // No customer to pick: none has status 2 in the customers loaded so far.
                else if (mSpCustomer.getSelectedItem() == null) {
                    Utilities.showAlert(getActivity(), getString(R.string.silahkan_pilih_customer));
                }
                else {
                    Utilities.showProgressDialog(getActivity(), getString(R.string.please_wait));
                    // The request runs on Http's queue and reports back through onHttpFinish; the
                    // progress dialog shown just above is hidden in handleMessage.
                    Http http = new Http(Const.SERVER + "/addSalesOrder.php", null, this);
                    http.setMethod(Http.HTTP_METHOD_POST);
                    http.addParameter("uname", getMainActivity().getCurrentUser().optString("uname", ""));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Both images are sent as JPEG at quality 60 and encoded in Base64. The same
                    // buffer is reset before the photo is written, so the signature bytes do not
                    // end up at the front of it.
                    mSignature.getSignatureBitmap().compress(Bitmap.CompressFormat.JPEG, 60, baos);
                    http.addParameter("tanda_tangan", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                    if (mSelectedBitmap != null) {
                        baos.reset();
                        mSelectedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                        http.addParameter("foto", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                    }
                    // Without a location fix yet, the coordinates are left out.
                    if (getMainActivity().getLastLocation() != null) {
                        http.addParameter("latitude", "" + getMainActivity().getLastLocation().getLatitude());
                        http.addParameter("longitude", "" + getMainActivity().getLastLocation().getLongitude());
                    }
                    http.addParameter("cust", ((JSONObject) mSpCustomer.getSelectedItem()).optString("cust", ""));
                    http.addParameter("catatan", mTxtNotes.getText().toString());
                    http.addParameter("salesOrderDetails", getArguments().getString("salesOrderDetails"));
                    http.startOnQueue();
                }
                break;
            case R.id.imgFoto:
                // The chooser items come from R.array.upload_foto, and the tapped index reaches
                // onClick(DialogInterface, int), where 0 means camera and 1 means gallery.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Upload foto")
                        .setItems(R.array.upload_foto, this)
                        .create()
                        .show();
                break;
        }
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
                else {
                    message.obj = json.optString("message", "");
                }
            }
            catch (Exception e) {
                message.obj = "" + response;
            }
        }
        else {
            message.obj = ((Exception) response).getMessage();
        }
        // Passing the result to mHandler keeps all view work inside handleMessage on the UI
        // thread.
        mHandler.sendMessage(message);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Request code 2 marks a gallery pick and 1 marks a camera shot, and onActivityResult
        // branches on these codes.
        switch (which) {
            case 1:
                Intent intent = new Intent();
                intent.setType("image/jpeg");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.pilih_gambar)), 2);
                break;
            case 0:
                // The camera writes its full-size photo to this fixed file, which is shared
                // through the app's FileProvider authority so the camera app can write to it.
                // onActivityResult reads the same path, and each shot overwrites the last one.
                File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tagus.jpg");
                Uri contentUri = FileProvider.getUriForFile(getMainActivity(), "net.garvoto.android.tagus.provider", file);

                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                startActivityForResult(intentCamera, 1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // A chooser may return the pick in ClipData; its first item is preferred, and
                    // getData is the fallback.
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        if (clip.getItemCount() > 0) {
                            uri = clip.getItemAt(0).getUri();
                        }
                    }
                }
                if (uri == null) {
                    uri = data.getData();
                }
                Bitmap b = null;
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    // The full-size bitmap is passed with 600 by 600 to
                    // Utilities.createScaledBitmap and then recycled at once to free its memory.
                    b = Utilities.createScaledBitmap(bitmap, 600, 600);
                    bitmap.recycle();

                    // Below Android M the file path is looked up through the MediaStore DATA
                    // column, its EXIF orientation is read, and the bitmap is turned to match;
                    // from M on, no rotation is applied here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Cursor cursor = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (DocumentsContract.isDocumentUri(getActivity(), uri)) {
                                String wholeID = DocumentsContract.getDocumentId(uri);
                                // For a document URI, the part after the colon is used as the
                                // MediaStore _ID, so a document ID of image:42 queries _ID 42.
                                String id = wholeID.split(":")[1];
                                String[] column = {MediaStore.Images.Media.DATA};
                                cursor = getActivity().getContentResolver().
                                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
                            }
                            else {
                                String[] column = {MediaStore.Images.Media.DATA};
                                cursor = getActivity().getContentResolver().
                                        query(uri, column, null, null, null);
                            }
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            String[] column ={ MediaStore.Images.Media.DATA };
                            CursorLoader imageLoader = new CursorLoader(getActivity(), uri, column, null, null,null);
                            cursor = imageLoader.loadInBackground();
                        }
                        else {
                            String[] column ={ MediaStore.Images.Media.DATA };
                            cursor = getActivity().getContentResolver().
                                    query(uri, column, null, null, null);
                        }

                        // An empty cursor yields a null path.
                        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) : null;
                        cursor.close();
                        ExifInterface exif = new ExifInterface(path);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        // Each rotation builds a new bitmap and recycles the old one. For example,
                        // EXIF ROTATE_90 turns the image by 90 degrees, and any other orientation
                        // leaves it as it is.
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            Bitmap b2 = Utilities.rotateImage(b, 180);
                            b.recycle();
                            b = b2;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            Bitmap b2 = Utilities.rotateImage(b, 90);
                            b.recycle();
                            b = b2;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            Bitmap b2 = Utilities.rotateImage(b, 270);
                            b.recycle();
                            b = b2;
                        }
                    }

                    // A collection hint once the large temporary bitmaps have been released.
                    System.gc();

                    mSelectedBitmap = b;
                    mImgFoto.setImageBitmap(mSelectedBitmap);
                }
                catch (Exception e) {
                    // Once the photo is loaded only the rotation can fail, and it is used
                    // unrotated. Otherwise the previous photo, if any, stays selected.
                    e.printStackTrace();
                    if (b != null) {
                        mSelectedBitmap = b;
                        mImgFoto.setImageBitmap(mSelectedBitmap);
                    }
                    else Utilities.showAlert(getActivity(), "" + e.toString());
                }
            }
        }
        else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Decodes the file that the camera was told to write in onClick(DialogInterface,
                // int).
                Bitmap bitmap = BitmapFactory.decodeFile(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tagus.jpg");
                // The camera left no readable photo there.
                if (bitmap == null) {
                    Utilities.showAlert(getActivity(), getString(R.string.silahkan_foto_nota_penjualan));
                    return;
                }
                Bitmap b = Utilities.createScaledBitmap(bitmap, 600, 600);
                bitmap.recycle();

                try {
                    Uri contentURI = Uri.fromFile(new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tagus.jpg"));
                    String[] column ={ MediaStore.Images.ImageColumns.ORIENTATION};
                    // The MediaStore orientation column is tried first, and a non-zero value is
                    // passed as degrees straight to rotateImage. When the query gives no row, the
                    // file's EXIF tag is used the same way as in the gallery branch.
                    Cursor cur = getActivity().getContentResolver().query(contentURI, column, null,null, null);
                    if (cur != null && cur.moveToFirst()) {
                        int orientation = cur.getInt(cur.getColumnIndex(column[0]));
                        if (orientation != 0) {
                            b = Utilities.rotateImage(b, orientation);
                        }
                        cur.close();
                    }
                    else {
                        ExifInterface exif = new ExifInterface(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tagus.jpg");
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            Bitmap b2 = Utilities.rotateImage(b, 180);
                            b.recycle();
                            b = b2;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            Bitmap b2 = Utilities.rotateImage(b, 90);
                            b.recycle();
                            b = b2;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            Bitmap b2 = Utilities.rotateImage(b, 270);
                            b.recycle();
                            b = b2;
                        }
                    }
                } catch (Exception e) {
                    // A failure here shows the error but still keeps the scaled photo, unrotated,
                    // as the selection.
                    e.printStackTrace();
                    Utilities.showAlert(getActivity(), "" + e.toString());
                }

                System.gc();

                mSelectedBitmap = b;
                mImgFoto.setImageBitmap(mSelectedBitmap);
            }
        }
    }
}
