/*
 * Login screen drawn over a looping background video. On each resume it checks permissions and
 * loads saved settings. When a csrf value is saved, it asks LoginModel to check that session;
 * otherwise the user submits email and password through onLogin. Both paths end in nextActivity on
 * success, which starts the foreground service with the LOGIN action, opens MapsActivity and
 * finishes this screen. The error handlers show a message and re-enable the send button, except a
 * connection error during the session check, which shows a message but still continues.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import by.pelroria.dark123us.tasktracker.Models.LoginModel;
import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Service.VdForegroundService;
import by.pelroria.dark123us.vdphotoimage.VdImage;
import by.pelroria.dark123us.vdutils.VdLog;
import by.pelroria.dark123us.vdutils.VdPermission;

/**
 * Окно авторизации
 */

public class LoginActivity extends FragmentActivity   {
    private VdLog log=App.getLog();
    private Settings settings=App.getSettings();

    private EditText etEmail,etPassword;
    private RelativeLayout rlSend;
    private TextView tvSend;
    private TextView tvError;
    private LinearLayout llWait;

    private SurfaceView svVideo;
    private MediaPlayer mp;
    private SurfaceHolder holder;

    /**
     * Created in onCreate and closed in onDestroy.
     */
    private LoginModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        log.d(" ******** LoginActivity onCreate  ******** ");

        model=new LoginModel().setLog(log).setContext(this);

        etEmail=findViewById(R.id.etEmail);
        etPassword=findViewById(R.id.etPassword);
        rlSend=findViewById(R.id.rlSend);
        tvSend=findViewById(R.id.tvSend);
        tvSend.setText("Отправить");
        tvError=findViewById(R.id.tvError);
        llWait=findViewById(R.id.llWait);

        svVideo=findViewById(R.id.svVideo);
        holder=svVideo.getHolder();
        // MediaPlayer.create returns an already prepared player, so onResume can call start
        // without a prepare.
        mp=MediaPlayer.create(this, R.raw.video);

        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(new SurfaceHolder.Callback() {//фоновая анимация
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player gets its display only once the surface exists. The changed and
                // destroyed callbacks do nothing.
                mp.setDisplay(holder);
                mp.setLooping(true);
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        // At this point the surface may still have zero size, so onWindowFocusChanged repeats the
        // sizing once the window is shown.
        try {
            showBackgroundVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The wait panel starts hidden and is shown only while a request runs.
        llWait.setVisibility(View.INVISIBLE);
    }//onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        model.close();
        // The player is released here and must not be used after this.
        mp.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        llWait.setVisibility(View.INVISIBLE);
        // Without every permission in Constants.PERMISSIONS, neither the session check nor the
        // video starts.
        if(VdPermission.checkPermission(this,Constants.PERMISSIONS)){
            log.d("permissions granted");
            model.setSettings(settings.load());
            // A saved csrf value means an earlier login. The wait panel stays visible while the
            // model checks it.
            if(settings.getCsrf()!=null){
                llWait.setVisibility(View.VISIBLE);
                // On success it goes to nextActivity. A connection failure also continues, through
                // errorCheckLogin, while a rejected session returns to the form through
                // errorLoginDropped.
                model.checkLogin(this::nextActivity,this::errorCheckLogin,this::errorLoginDropped);
            }
            mp.start();
        }else {
            log.d("permissions denied");
            VdPermission.showPermissionDenied(this,Constants.PERMISSIONS);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paused, not stopped: a stopped player can't start again in onResume without a prepare.
        if(mp.isPlaying())
            mp.pause();
    }

    /**
     * The saved session is no longer accepted, so the form is reset for a fresh login.
     */
    private void errorLoginDropped(String error){
        log.d("errorLoginDropped "+error);
        tvError.setText(R.string.msgBadCheckedLogin);
        rlSend.setEnabled(true);
        tvSend.setText("Отправить");
        llWait.setVisibility(View.INVISIBLE);
    }
    /**
     * A connection failure during the session check still lets the user into the app with the
     * saved session.
     */
    private void errorCheckLogin(String error){
        log.d("errorCheckLogin "+error);
        tvError.setText(R.string.msgBadConnect);
        nextActivity();
    }
    private void errorLogin(String error){
        log.d("errorLogin "+error);
        tvError.setText(R.string.msgBadLogin);
        rlSend.setEnabled(true);
        tvSend.setText("Отправить");
        llWait.setVisibility(View.INVISIBLE);
    }
    private void errorNet(String error){
        log.d("errorNet "+error);
        tvError.setText(R.string.msgBadConnect);
        rlSend.setEnabled(true);
        tvSend.setText("Отправить");
        llWait.setVisibility(View.INVISIBLE);
    }

    /**
     * Disables the send button while the request runs and clears the saved settings, so the model
     * logs in without the old session. The error handlers below enable the button again.
     */
    public void onLogin(View view){
        log.d("login request");
        tvSend.setText("Авторизуемся...");
        tvError.setText("");
        rlSend.setEnabled(false);
        settings.clear();
        model.setSettings(settings);
        llWait.setVisibility(View.VISIBLE);
        model.login(etEmail.getText().toString(),
                    etPassword.getText().toString(),
                ()->{nextActivity();},
                this::errorNet,
                this::errorLogin);
    } //onLogin

    private void nextActivity(){
        // The service is told about the login before the map screen opens.
        startService(new Intent(this, VdForegroundService.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.LOGIN.name()));
        startActivity(new Intent(this, MapsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));//Удаление LoginActivity из Back Stack
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            showBackgroundVideo();
        }catch (Exception e){log.e(e);}}

    /**
     * Resizes the video surface to the rectangle that VdImage.stretch computes from the view size
     * and the video size. A null rectangle leaves the layout unchanged, and exceptions go to the
     * caller, which logs them.
     */
    void showBackgroundVideo() throws Exception
    {
        VdImage.Rect rect= VdImage.stretch(svVideo.getWidth(),svVideo.getHeight(),mp.getVideoWidth(),mp.getVideoHeight());
        if(rect==null)return;
        ViewGroup.LayoutParams layoutParams = svVideo.getLayoutParams();
        layoutParams.width=rect.width;
        layoutParams.height=rect.height;
        svVideo.setLayoutParams(layoutParams);
    }
}//class
