/*
 * Shows one stored photo across the whole activity. The file name comes from the IMAGE_NAME extra,
 * Photo turns it into a file path, and the decoded file goes into the ImageView.
 */
package by.pelroria.dark123us.tasktracker;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.vdutils.VdLog;

/**
 * Отображение изображений на всю активити
 */

public class ImageActivity extends AppCompatActivity {
    VdLog log =App.getLog();
    /**
     * Intent extra key that callers use to pass the photo name.
     */
    static final String IMAGE_NAME="IMAGE_NAME";

    ImageView ivMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ivMain=findViewById(R.id.ivMain);

        String name = getIntent().getStringExtra(IMAGE_NAME);
        // decodeFile returns null for a missing or unreadable file, which leaves the view empty.
        ivMain.setImageBitmap(BitmapFactory.decodeFile(new Photo().getPathPhoto(this, name)));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
