/*
 * A screen with a finger-drawing surface above a Save button, built in code with no layout file.
 * onSave renders the surface into a bitmap and stores it through DataModel.saveImage with freshly
 * loaded settings. It then finishes with RESULT_OK and the returned name. DrawView keeps one Path
 * that grows with every touch event and repaints it on white in onDraw.
 */
package by.pelroria.dark123us.tasktracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.vdutils.VdLog;

/**
 * Рисование: the user draws with a finger; Save writes the picture like a photo and returns its
 * name in the NAME extra.
 */
public class DrawCanvasActivity extends AppCompatActivity {
    VdLog log = App.getLog();
    DrawView drawView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        drawView = new DrawView(this);
        // Height 0 with weight 1 gives the drawing all the height the button leaves free.
        layout.addView(drawView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button btnSave = new Button(this);
        btnSave.setText(R.string.btnSave);
        btnSave.setOnClickListener(this::onSave);
        layout.addView(btnSave, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    public void onSave(View view) {
        // The bitmap is taken at the view's current size, so the saved picture matches what is on
        // screen.
        String name = new DataModel().setLog(log).setSettings(new Settings(this).load())
                .saveImage(this, drawView.getBitmap());
        log.d("canvas " + name);
        setResult(Activity.RESULT_OK, new Intent().putExtra(Constants.PARAM.NAME.name(), name));
        finish();
    }

    /**
     * Black lines on a white sheet, drawn where the finger moves.
     */
    static class DrawView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DrawView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A down event starts a new stroke at the touch point. Every other action, move and up
            // included, extends the current stroke with a straight segment. All strokes stay in
            // the one path, and earlier lines are never cleared.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                path.moveTo(event.getX(), event.getY());
            else
                path.lineTo(event.getX(), event.getY());
            // invalidate schedules onDraw. Returning true claims the gesture, so the following
            // move events keep arriving here.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        Bitmap getBitmap() {
            // Before layout the width and height are 0, and createBitmap rejects a zero size, so
            // both are clamped to at least 1. For example, an unmeasured view gives a 1x1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            // draw runs onDraw into the bitmap's canvas, so the white background is part of the
            // saved picture.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
