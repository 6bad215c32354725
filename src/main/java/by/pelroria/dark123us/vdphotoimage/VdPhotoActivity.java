/*
 * Dispatches on the requested ACTION. For TAKE_PHOTO it inserts an empty MediaStore image row,
 * launches the camera to write into it, and on the result reads the picture back. It saves a full
 * JPEG at the requested quality and a thumbnail of about 100 pixels to the app's files directory,
 * then starts the response class with the full photo's path. For SHOW_IMAGE it passes the path and
 * response extras to VdImageViewActivity and finishes. photoURI links onPhoto, onActivityResult
 * and the saved instance state, so a recreated activity still handles the camera result for the
 * same row.
 */
package by.pelroria.dark123us.vdphotoimage;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import by.pelroria.dark123us.vdutils.Logger;
import by.pelroria.dark123us.vdutils.VdLog;

import java.io.FileNotFoundException;
import java.io.IOException;

public class VdPhotoActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to recognise the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 22;

    /**
     * Each constant's name() is used as an intent extra key.
     */
    public enum PARAM {
        ACTION,
        PATH,
        RESPONSE_CLASS,
        RESPONSE_ACTION,
        RESPONSE_ID,
        QUALITY,
    }
    public enum ACTION {
        TAKE_PHOTO,
        SHOW_IMAGE,
        EMPTY;

        /**
         * An ACTION extra wins over the intent's action string, and either must exactly match a
         * constant name. For example, extra "SHOW_IMAGE" with action "TAKE_PHOTO" gives
         * SHOW_IMAGE. A missing action or an unknown name falls back to EMPTY.
         */
        static public ACTION getAction(Intent intent){
            ACTION action;
            try {
                if (intent.getStringExtra(PARAM.ACTION.name()) != null){
                    action = ACTION.valueOf(intent.getStringExtra(PARAM.ACTION.name()));
                } else {
                    action = ACTION.valueOf(intent.getAction());
                }
            } catch (NullPointerException e) {
                action = ACTION.EMPTY;
            } catch (IllegalArgumentException e) {
                action = ACTION.EMPTY;
            } catch (Exception ee) {
                action = ACTION.EMPTY;
            }
            return action;
        }
    }

    String className;
    String actionName;
    long resId;
    /**
     * 100 unless QUALITY is given; VdImage.save lowers anything above 100 to 100.
     */
    int quality = 100;

    VdLog log;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vd_photo);
        log = new VdLog.Builder()
                .setDebug(Constants.DEBUG)
                .setTAG(Constants.TAG)
                .setContext(this).build();
        log.d("onCreate");
        // Recreated while the camera is in front: its result comes back for the row it was given.
        if (savedInstanceState != null) photoURI = savedInstanceState.getParcelable(MediaStore.EXTRA_OUTPUT);
        handleAction(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the row's URI, which onCreate restores after recreation.
        outState.putParcelable(MediaStore.EXTRA_OUTPUT, photoURI);
    }

    @Override
    public void onBackPressed() {
        log.d("onBackPressed");
        // Runs before super so the response intent is sent before this activity finishes.
        exitActivity();
        super.onBackPressed();
    }


    /**
     * Unlike onBack, sends no PATH, only RESPONSE_ID, because no photo was stored.
     */
    void exitActivity() {
        // Without RESPONSE_CLASS, no intent is sent back.
        if (className == null) {
            return;
        }
        try {
            Intent intent = new Intent(this, Class.forName(className))
                    .setAction(actionName)
                    .putExtra(PARAM.RESPONSE_ID.name(), resId);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            log.e(e);
        }
    }

    void handleAction(Intent intent){
        // EMPTY matches no case, so the activity just stays on its layout.
        switch (ACTION.getAction(intent)) {
            case TAKE_PHOTO:
                className = intent.getStringExtra(PARAM.RESPONSE_CLASS.name());
                actionName = intent.getStringExtra(PARAM.RESPONSE_ACTION.name());
                // -1 when the caller gave no RESPONSE_ID.
                resId = intent.getLongExtra(PARAM.RESPONSE_ID.name(), -1);
                quality = intent.getIntExtra(PARAM.QUALITY.name(), 100);
                // Not again after a recreate: the camera started before is still in front.
                if (photoURI == null) onPhoto();
                break;
            case SHOW_IMAGE:
                className = intent.getStringExtra(PARAM.RESPONSE_CLASS.name());
                actionName = intent.getStringExtra(PARAM.RESPONSE_ACTION.name());
                resId = intent.getLongExtra(PARAM.RESPONSE_ID.name(), -1);
                showImage(intent.getStringExtra(PARAM.PATH.name()));
        }
    }

    String mCurrentPhotoPath;
    Uri photoURI;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            log.d("onActivityResult " + photoURI);
            try {
                VdImage vdImage = new VdImage();
                Bitmap imageBitmap;
                // Fixed names, so each capture overwrites the files from the previous one.
                String namePhoto = getFilesDir() + "/myphoto.jpg";
                log.d("namePhoto " + namePhoto);
                mCurrentPhotoPath = namePhoto;
                log.d("mCurrentPhotoPath  " +  mCurrentPhotoPath);
                try {
                    // If the row cannot be read, it is deleted and the camera is started again
                    // with a new row; the return keeps this activity open for that second result.
                    imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoURI);
                } catch (FileNotFoundException e) {
                    log.e(e);
                    getContentResolver().delete(photoURI, null, null);
                    onPhoto();
                    return;
                }
                // The Base64 string that save returns is not used here, and save logs its own
                // failures instead of throwing.
                vdImage.save(imageBitmap, namePhoto, quality );

                String namePhotoMini =  getFilesDir() + "/myphoto_mini.jpg";
                log.d("namePhotoMini " + namePhotoMini);

                // вычмеряем маленькую фотку
                VdImage.Rect r = VdImage.stretch(100, 100, imageBitmap.getWidth(), imageBitmap.getHeight());
                Logger.d(Constants.TAG, String.format("imageBitmap w=%d h=%d",imageBitmap.getWidth(),imageBitmap.getHeight()), Constants.DEBUG);
                Logger.d(Constants.TAG, String.format("imageBitmap w=%d h=%d",r.width,r.height), Constants.DEBUG);

                // формируем ее в Bitmap
                Bitmap imageBitmapMini = Bitmap.createScaledBitmap(imageBitmap, r.width, r.height, true);
                // пишем ее в файл
                vdImage.save(imageBitmapMini, namePhotoMini, 100);

                onBack();
            } catch (IOException e) {
                e.printStackTrace();
                log.e(e);
                exitActivity();
                finish();
            }
        } else {
            // The camera wrote nothing, so the empty row made for it in onPhoto is removed.
            if (photoURI != null) getContentResolver().delete(photoURI, null, null);
            // A cancelled capture or another request code notifies the caller without a path.
            exitActivity();
            finish();
        }

    }

    private void onPhoto() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        // The camera writes its full-size picture into this new row, identified by the returned
        // URI.
        photoURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // With no camera app, nothing is started and the activity stays open holding the new row.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Sends the full-size photo path, not the thumbnail.
     */
    void onBack(){
        // Without RESPONSE_CLASS, no intent is sent back and the activity only finishes.
        if (className == null) {
            finish();
            return;
        }
        try {
            Intent intent = new Intent(this, Class.forName(className))
                    .setAction(actionName)
                    .putExtra(PARAM.PATH.name(), mCurrentPhotoPath)
                    .putExtra(PARAM.RESPONSE_ID.name(), resId);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            log.e(e);
        }
        finish();
    }

    /**
     * Passes the response extras on so VdImageViewActivity can answer the caller itself, then
     * finishes straight away.
     */
    void showImage(String path){
        Intent intent = new Intent(this, VdImageViewActivity.class)
                .putExtra(PARAM.PATH.name(), path)
                .putExtra(PARAM.RESPONSE_ACTION.name(), actionName)
                .putExtra(PARAM.RESPONSE_CLASS.name(), className)
                .putExtra(PARAM.RESPONSE_ID.name(), resId);
        startActivity(intent);
        finish();
    }
}
