/*
 * Shows one task's details: status text, planned and actual times, description, comment and photo
 * thumbnails. The host wires it with chained setters for the data model, the task id and the
 * OnToTask listener. update() reads the task and its photos from the model and fills the views. It
 * runs from both setTaskid and onCreateView, so the views get filled whichever of the two happens
 * last. A finished task shows the llEnd section with its photos in llImages2; any other status
 * shows llBegin with llImages. Both buttons report the current task id through OnToTask.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.List;

public class FragmentDetails extends Fragment {
    private VdLog log = App.getLog();
    private DataModel model;

    /**
     * Stays 0 until setTaskid is called; update() looks the task up by this id.
     */
    private long taskid;
    private Button btnToTask;
    private Button btnToTask2;
    private LinearLayout llBegin;
    private LinearLayout llEnd;
    private TextView tvPlan;
    private TextView tvStatus;
    private TextView tvDetails;
    private LinearLayout llImages;
    private LinearLayout llImages2;
    private TextView tvTimePlan;
    private TextView tvTimeViezd;
    private TextView tvTimeBegin;
    private TextView tvTimeEnd;
    private TextView tvComment;
    private TextView tvDetails2;

    /**
     * May be null; the buttons then do nothing.
     */
    private OnToTask onToTask;

    public FragmentDetails setModel(DataModel model) {
        this.model = model;

        return this;
    }

    /**
     * Refreshes at once if the panel is shown. Otherwise onCreateView fills the views later.
     */
    public FragmentDetails setTaskid(long taskid) {
        this.taskid = taskid;
        update();

        return this;
    }

    public FragmentDetails setOnToTask(OnToTask onToTask) {
        this.onToTask = onToTask;

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fragment_details, container, false);

        btnToTask = root.findViewById(R.id.btnToTask);
        // Both buttons use the same handler, so either one reports the same task id.
        btnToTask.setOnClickListener(v -> goToTask(v));
        btnToTask2 = root.findViewById(R.id.btnToTask2);
        btnToTask2.setOnClickListener(v -> goToTask(v));
        llBegin = root.findViewById(R.id.llBegin);
        llEnd = root.findViewById(R.id.llEnd);
        tvPlan = root.findViewById(R.id.tvPlan);
        tvStatus = root.findViewById(R.id.tvStatus);
        tvDetails = root.findViewById(R.id.tvDetails);
        llImages = root.findViewById(R.id.llImages);
        llImages2 = root.findViewById(R.id.llImages2);
        tvTimePlan = root.findViewById(R.id.tvTimePlan);
        tvTimeViezd = root.findViewById(R.id.tvTimeViezd);
        tvTimeBegin = root.findViewById(R.id.tvTimeBegin);
        tvTimeEnd = root.findViewById(R.id.tvTimeEnd);
        tvComment = root.findViewById(R.id.tvComment);
        tvDetails2 = root.findViewById(R.id.tvDetails2);

        // Fills the fresh views in case setTaskid ran before they existed.
        update();
        return root;
    }

    private void goToTask(View v) {
        if (onToTask != null) {
            onToTask.onToTask(taskid);
        }
    }

    private void update() {
        // views are not created yet, or the panel is detached and onCreateView will fill new ones
        if (btnToTask == null || getActivity() == null) {
            return;
        }
        if (model == null) {
            return;
        }

        Task task = model.getTask(taskid);
        List<Photo> photo = model.getPhotos(taskid);

        // Photos are fetched before this check; an unknown id returns here and leaves every view
        // showing what it held before.
        if (task == null) {
            return;
        }

        log.d(task.toString());

        // INVISIBLE, unlike GONE, keeps the hidden section's space in the layout.
        if (task.getStatus() == DataModel.STATUS_END) {
            llBegin.setVisibility(View.INVISIBLE);
            llEnd.setVisibility(View.VISIBLE);
        } else {
            llBegin.setVisibility(View.VISIBLE);
            llEnd.setVisibility(View.INVISIBLE);
        }

        // A status outside these four cases leaves the status text and the photo rows untouched.
        switch (task.getStatus()) {
            case DataModel.STATUS_PLAN:
                setStatus("открыта", photo, llImages);
                break;
            case DataModel.STATUS_GO:
                setStatus("направляемся", photo, llImages);
                break;
            case DataModel.STATUS_BEGIN:
                setStatus("начата", photo, llImages);
                break;
            case DataModel.STATUS_END:
                setStatus("Завершена", photo, llImages2);
                break;
        }
        // tvPlan and tvTimePlan both show the planned time from getDt() as hours and minutes, for
        // example 09:30.
        tvPlan.setText(VdDate.longToStrDate(task.getDt(), "HH:mm"));

        tvDetails.setText(task.getDescription());

        tvTimePlan.setText(VdDate.longToStrDate(task.getDt(), "HH:mm"));
        tvTimeViezd.setText(VdDate.longToStrDate(task.getDtGo(), "HH:mm"));
        tvTimeBegin.setText(VdDate.longToStrDate(task.getDtStart(), "HH:mm"));
        tvTimeEnd.setText(VdDate.longToStrDate(task.getDtEnd(), "HH:mm"));
        tvComment.setText(task.getComment());
        tvDetails2.setText(task.getDescription());
    }

    /**
     * Clears the container first so repeated updates don't stack images. An empty list leaves the
     * container empty. Each thumbnail is the photo's "_mini" file; a tap opens the full photo.
     */
    void showPhoto(List<Photo> photo, LinearLayout llImages) {
        llImages.removeAllViews();

        for (int i = 0; i < photo.size(); i++) {
            // Captured per iteration, so each thumbnail's tap opens its own photo.
            String name = photo.get(i).getPhotoLocal();
            ImageView imageview = new ImageView(getActivity());
            // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves
            // this ImageView blank.
            imageview.setImageBitmap(BitmapFactory.decodeFile(photo.get(i).getPathMiniPhoto(getActivity(), name)));
            imageview.setOnClickListener(v -> startActivity(new Intent(getActivity(), ImageActivity.class)
                    .putExtra(ImageActivity.IMAGE_NAME, name)));
            llImages.addView(imageview);
        }
    }

    /**
     * Sets the status label, then redraws the photos into the container the caller chose for that
     * status.
     */
    void setStatus(String status, List<Photo> photo, LinearLayout llImages) {
        tvStatus.setText(status);
        showPhoto(photo, llImages);
    }

    /**
     * Implemented by the host to open the task whose id the panel shows.
     */
    public interface OnToTask {
        void onToTask(long taskid);
    }
}
