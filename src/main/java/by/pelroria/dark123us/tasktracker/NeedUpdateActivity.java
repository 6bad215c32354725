package by.pelroria.dark123us.tasktracker;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened on a minor or major update: this version may no longer work with the server.
 */
public class NeedUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setText("Вышла новая версия приложения. Пожалуйста, обновите приложение.");
        setContentView(tv);
    }
}
