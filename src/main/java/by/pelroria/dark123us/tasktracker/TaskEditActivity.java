/*
 * Shows one task, chosen by the IDTASK extra and loaded through a DataModel. From here the user
 * can move the task to its next status, edit its comment, add a photo or drawing, and open the
 * template screen. The status row comes from how many StatusInfo records the task has: that count
 * indexes the ordered status list, and showChangeStatus prints the previous, current and next
 * names. Changes go to ServiceSync as intents with an ACTION extra rather than being written here.
 * A broadcast receiver, live between onResume and onPause, sends the user to login on BAD_LOGIN.
 */
package by.pelroria.dark123us.tasktracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Tables.Status;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;
import by.pelroria.dark123us.vdutils.VdPermission;

import java.io.IOException;
import java.util.List;

public class TaskEditActivity extends FragmentActivity {

    /**
     * Request codes that tell results apart in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0x01;
    private static final int REQUEST_CANVAS_CAPTURE = 0x02;
    private static final int REQUEST_TEMPLATE = 0x03;
    private static final int ICON_START = R.drawable.ic_start;
    private static final int ICON_STOP = R.drawable.ic_stop;
    private static final int ICON_GO = R.drawable.ic_go;
    private VdLog log = App.getLog();
    private DataModel model = new DataModel();
    private DisplayMetrics metrics;
    /**
     * These are only defaults. onCreate and onResume replace them with the status button's layout
     * size, which showChangeStatus restores after onStartStatus has shrunk the button to 0x0.
     */
    private int BTN_WIDTH = 250;
    private int BTN_HEIGHT = 75;
    private TextView tvName, tvAddress, tvPhone, tvDetails;
    private TextView tvPrevStatus, tvCurrentStatus, tvNextStatus;
    private ImageView imgAnimation;
    private LinearLayout llAnimation;
    private RelativeLayout rlCurrentStatus;
    private EditText edComment;
    private LinearLayout llMingasButton;
    private LinearLayout llAddButtons;
    private LinearLayout llNavigator;
    /**
     * Whether the extra button row is shown; flipped by onViewButtons.
     */
    private boolean viewAddButtons = false;
    private LinearLayout llViewButtons;
    private RelativeLayout rlPhoto;
    /**
     * Stays 0 when the IDTASK extra is missing.
     */
    private long idTask = 0;
    /**
     * Loaded once in onCreate and not reloaded; its comment is the baseline that onSaveComment
     * compares against.
     */
    private Task task;
    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_edit);

        // Rebuilt while the camera is in front: its result comes back for the uri it was given.
        if (savedInstanceState != null) imageUri = savedInstanceState.getParcelable(MediaStore.EXTRA_OUTPUT);
        metrics = getResources().getDisplayMetrics();
        tvName = findViewById(R.id.tvName);
        tvAddress = findViewById(R.id.tvAddress);
        tvPhone = findViewById(R.id.tvPhone);
        tvDetails = findViewById(R.id.tvDetails);

        edComment = findViewById(R.id.edComment);
        llAddButtons = findViewById(R.id.llAddButtons);
        llAnimation = findViewById(R.id.llAnimation);
        llMingasButton = findViewById(R.id.llMingasButton);
        llMingasButton.setVisibility(View.INVISIBLE);
        tvPrevStatus = findViewById(R.id.tvPrevStatus);
        rlCurrentStatus = findViewById(R.id.rlCurrentStatus);
        tvCurrentStatus = findViewById(R.id.tvCurrentStatus);
        // Read here, before any call can collapse the button, so the saved size is the layout's
        // own.
        BTN_WIDTH = rlCurrentStatus.getLayoutParams().width;
        BTN_HEIGHT = rlCurrentStatus.getLayoutParams().height;
        tvNextStatus = findViewById(R.id.tvNextStatus);
        imgAnimation = findViewById(R.id.imgAnimation);


        idTask = getIntent().getLongExtra(Constants.PARAM.IDTASK.name(), 0);
        settings = new Settings(this).load();
        // The model needs its log, settings and database set before getTask and the status queries
        // below use it.
        model.setLog(log).setSettings(settings).setDb(App.getDb());
        task = model.getTask(idTask);
        tvName.setText(task.getName());
        tvAddress.setText(task.getAddress());
        tvPhone.setText(task.getPhone());
        tvDetails.setText(task.getDescription());
        edComment.setText(task.getComment());
        showChangeStatus();
        // The task is read-only when getTasksInPast() returns 0 and the task's moment lies before
        // the start of today; the comment field and the status button are then disabled. A task
        // dated yesterday evening is blocked, while one dated earlier today is not.
        if (model.getTasksInPast() == 0 && task.getDt() < VdDate.getDateBeginDay(VdDate.getDate())) {
            log.d("edit task - blocked");
            edComment.setEnabled(false);
            rlCurrentStatus.setEnabled(false);
        }


        // Created here but registered only in onResume, so it exists before its first
        // registration.
        br = new BroadcastReceiver() { // получаем уведомления от сервиса
            @Override
            public void onReceive(Context context, Intent intent) {
                handleAction(intent);
            }
        };
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private BroadcastReceiver br;

    @Override
    protected void onResume() {
        super.onResume();
        // While onStartStatus's animation runs the button is 0x0; that is no size to put back.
        if (rlCurrentStatus.getLayoutParams().width != 0) {
            BTN_WIDTH = rlCurrentStatus.getLayoutParams().width;
            BTN_HEIGHT = rlCurrentStatus.getLayoutParams().height;
        }
        // Only broadcasts with the exact action "TASKTRACKER_BROADCAST" reach handleAction. Not
        // exported, so only this app's broadcasts arrive.
        ContextCompat.registerReceiver(this, br, new IntentFilter("TASKTRACKER_BROADCAST"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onPause() {
        super.onPause();
        log.d("onPause");
        // Runs before the receiver is removed, so a changed comment is sent on every pause,
        // including when the screen is left.
        onSaveComment();
        unregisterReceiver(br);
    }

    private void handleAction(Intent intent) {
        // Only BAD_LOGIN is acted on; any other action falls to default and is ignored.
        Constants.ACTION action = Constants.ACTION.getAction(intent);
        switch (action) {
            case BAD_LOGIN:
                badLogin();
                break;
            default:
                break;
        }
    }

    private void badLogin() {
        log.d("badLogin");
        settings.clearLogin();
        Intent intent = new Intent(this, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginActivity in the task,
        // and finish closes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }


    void showChangeStatus() {
        // Puts the screen back to its idle state: the animation is collapsed to 0x0 and the button
        // is restored to its saved size.
        int height = BTN_HEIGHT;
        int width = BTN_WIDTH;
        llAnimation.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        rlCurrentStatus.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        List<StatusInfo> statusInfo = model.getStatusInfo(idTask);
        List<Status> statuses = model.getStatuses();
        // cur is the number of statuses already passed. With statuses A, B, C: cur 1 shows A, B,
        // C; cur 2 shows B and C with no next; cur 3 shows only C as previous, leaves current
        // empty and disables the button. The count must not exceed the number of statuses, or
        // statuses.get(cur - 1) throws.
        int cur = statusInfo.size();
        String tvTextPrevStatus = "";
        String tvTextCurrentStatus = "";
        String tvTextNextStatus = "";
        log.d("showChangeStatus " + cur);
        if (cur != 0)
            tvTextPrevStatus = statuses.get(cur - 1).getName();
        if (cur != statuses.size())
            tvTextCurrentStatus = statuses.get(cur).getName();
        if (cur + 1 < statuses.size())
            tvTextNextStatus = statuses.get(cur + 1).getName();
        if ( cur == statuses.size() ) {
            rlCurrentStatus.setEnabled(false);
        }
        tvPrevStatus.setText(tvTextPrevStatus);
        tvCurrentStatus.setText(tvTextCurrentStatus);
        tvNextStatus.setText(tvTextNextStatus);
        log.d(String.format("[%d]%s\n%s\n%s", cur, tvTextPrevStatus, tvTextCurrentStatus, tvTextNextStatus));
    }


    public void onStartStatus(View view) {
        log.d("onStartStatus");
        // The request goes out first. The animation then takes the button's place, so the button
        // cannot be tapped again during the wait.
        startService(
                new Intent(TaskEditActivity.this, ServiceSync.class)
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.NEXT_STATUS.name())
                        .putExtra(Constants.PARAM.IDTASK.name(), idTask)
        );
        llAnimation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The image's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable drawable = (AnimationDrawable) imgAnimation.getBackground();
        drawable.start();
        rlCurrentStatus.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        // After 2000 ms on the UI thread the row is redrawn from the model. It does not wait for
        // the service, so it shows whatever the model holds at that moment.
        new Handler().postDelayed(
                () -> {
                    showChangeStatus();
                }, 2 * 1000);
    }

    /**
     * Where the camera writes the picture; set in onPhoto and kept across a rebuild by
     * onSaveInstanceState.
     */
    private Uri imageUri;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(MediaStore.EXTRA_OUTPUT, imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK camera result is used. The full picture is read from imageUri and
        // stored by model.saveImage, and the returned name is sent as TAKE_PHOTO. On IOException
        // the error is logged and nothing is sent.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                String namePhoto = model.saveImage(this, bitmap);
                log.d("Photo " + namePhoto);
                startService(
                        new Intent(TaskEditActivity.this, ServiceSync.class)
                                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.TAKE_PHOTO.name())
                                .putExtra(Constants.PARAM.IDTASK.name(), idTask)
                                .putExtra(Constants.PARAM.NAME.name(), namePhoto)
                );
            } catch (IOException e) {
                e.printStackTrace();
                log.e(e);
            }
        }
        // A drawing comes back as a name in the NAME extra. It goes to the service under the same
        // TAKE_PHOTO action as a camera picture.
        if (requestCode == REQUEST_CANVAS_CAPTURE && resultCode == Activity.RESULT_OK) {
            String namePhoto = data.getStringExtra(Constants.PARAM.NAME.name());
            log.d("Photo " + namePhoto);
            startService(
                    new Intent(TaskEditActivity.this, ServiceSync.class)
                            .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.TAKE_PHOTO.name())
                            .putExtra(Constants.PARAM.IDTASK.name(), idTask)
                            .putExtra(Constants.PARAM.NAME.name(), namePhoto)
            );
        }
    }

    public void onPhoto(View view) {
        // When VdPermission.checkPermission fails for Constants.PERMISSIONS, a short toast is
        // shown and nothing else happens.
        if (!VdPermission.checkPermission(this, Constants.PERMISSIONS)) {
            Toast.makeText(getApplicationContext(), "Не хватает прав", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty MediaStore entry is created first, so the camera has a content uri to write
        // into through EXTRA_OUTPUT.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // When no app handles the capture action, nothing is started.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }
    }


    public void onLaunch(View view) {


    }

    /**
     * Sends only when the text differs from the comment loaded in onCreate; a null stored comment
     * never equals the text, so it counts as changed.
     */
    void onSaveComment() {
        String comment = edComment.getText().toString();
        if (comment.equals(task.getComment())) {
            return;
        } else
        startService(
                new Intent(TaskEditActivity.this, ServiceSync.class)
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.COMMENT_UPDATE.name())
                        .putExtra(Constants.PARAM.IDTASK.name(), idTask)
                        .putExtra(Constants.PARAM.COMMENT.name(), comment)
        );
    }


    public void onBack(View view) {
        // Sends a changed comment before the screen closes.
        onSaveComment();
        finish();
    }

    public void onCanvas(View view) {
        startActivityForResult(new Intent(this, DrawCanvasActivity.class), REQUEST_CANVAS_CAPTURE);
    }

    public void onTemplate(View view) {
        Intent intent = new Intent(this, TemplateTaskActivity.class);
        intent.putExtra(Constants.PARAM.IDTASK.name(), idTask);
        startActivityForResult(intent, REQUEST_TEMPLATE);
    }

    public void onViewButtons(View view) {
        viewAddButtons = !viewAddButtons;
        showAddButtons();
    }

    /**
     * INVISIBLE hides the row but keeps its space in the layout, unlike GONE.
     */
    void showAddButtons() {
        if (viewAddButtons)
            llAddButtons.setVisibility(View.VISIBLE);
        else
            llAddButtons.setVisibility(View.INVISIBLE);
    }

}
