/*
 * Shows the image file named by the PATH extra, scaled to fit the ImageView, and on leaving starts
 * the activity class named in RESPONSE_CLASS. That intent carries RESPONSE_ACTION, the same path
 * and RESPONSE_ID. onCreate reads the extras and calls setPic, but the view has no size yet, so
 * that call does nothing. The decode happens once onWindowFocusChanged has stored the view's width
 * and height in targetW and targetH.
 */
package by.pelroria.dark123us.vdphotoimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import by.pelroria.dark123us.vdutils.VdLog;

public class VdImageViewActivity extends AppCompatActivity {

    String mCurrentPhotoPath;
    ImageView imageView;
    /**
     * Both stay 0 until onWindowFocusChanged reads the view; setPic returns early while either is
     * 0, which also keeps its divisions from dividing by zero.
     */
    int targetW = 0;
    int targetH = 0;

    String className;
    String actionName;
    long resId;

    VdLog log;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vd_image_view);
        log = new VdLog.Builder()
                .setDebug(Constants.DEBUG)
                .setTAG(Constants.TAG)
                .setContext(this).build();
        imageView = findViewById(R.id.ivPhoto);

        mCurrentPhotoPath = getIntent().getStringExtra(VdPhotoActivity.PARAM.PATH.name());
        log.d("mCurrentPhotoPath " + mCurrentPhotoPath );

        className = getIntent().getStringExtra(VdPhotoActivity.PARAM.RESPONSE_CLASS.name());
        actionName = getIntent().getStringExtra(VdPhotoActivity.PARAM.RESPONSE_ACTION.name());
        // -1 when the caller gave no RESPONSE_ID.
        resId = getIntent().getLongExtra(VdPhotoActivity.PARAM.RESPONSE_ID.name(), -1L);
        // Returns at once here because targetW and targetH are still 0; the real decode waits for
        // the first focus change.
        setPic();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Get the dimensions of the View
        targetW = imageView.getWidth();
        targetH = imageView.getHeight();
        // Focus can change more than once, and each time the file is decoded again at the current
        // view size.
        if (mCurrentPhotoPath != null) {
            setPic();
        }
    }

    private void setPic() {

        if ((targetH == 0) || (targetW == 0)) {
           return;
        }
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBackPressed() {
        // Called before super so the response activity is started before this one finishes.
        startActivityClass();
        super.onBackPressed();
    }

    /**
     * Forwards the path unchanged along with resId; an unknown class name is only logged, and no
     * intent is sent.
     */
    void startActivityClass(){
        if (className == null) {
            return;
        }
        try {
            Intent intent = new Intent(this, Class.forName(className))
                    .setAction(actionName)
                    .putExtra(VdPhotoActivity.PARAM.PATH.name(), mCurrentPhotoPath)
                    .putExtra(VdPhotoActivity.PARAM.RESPONSE_ID.name(), resId);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            log.e(e);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; unlike onBackPressed, it finishes this
     * activity directly.
     */
    public void onBack(View view) {
        startActivityClass();
        finish();
    }

}
