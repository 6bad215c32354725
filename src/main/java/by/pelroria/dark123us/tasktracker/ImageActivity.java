package by.pelroria.dark123us.tasktracker;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import by.pelroria.dark123us.vdutils.VdLog;

/**
 * Отображение изображений на всю активити
 */

public class ImageActivity extends AppCompatActivity {
    VdLog log =App.getLog();
    /**
     * Intent extra key for the image name given to this activity.
     */
    static final String IMAGE_NAME="IMAGE_NAME";

    ImageView ivMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ivMain=(ImageView)findViewById(R.id.ivMain);

        getIntent().getStringExtra(IMAGE_NAME);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
