/*
 * Shows the tasks of one day, whose date arrives as the CURDT extra, as a list with a status
 * colour, a time and a name on each row, plus total and done counters. showTask asks DataModel for
 * that day's tasks and refills the four parallel lists in ListTask, which MyArrayAdapter reads by
 * row position. The list is rebuilt on every onResume and whenever the receiver, registered only
 * between onResume and onPause, gets an UPDATE_DB action. A BAD_LOGIN action closes the screen.
 * Tapping a row's inner layout opens TaskEditActivity, while the ListView item listener opens
 * MapsActivity; both finish this activity.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends FragmentActivity {

    // Log.
    private VdLog log = App.getLog();
    // Database
    private VdDb db = App.getDb();
    // DataModel
    private DataModel model;
    // UI.
    private ListView lvTaskList; // Список задач в выбранном дне.
    private TextView tvDate; // Текущая дата.
    private TextView tvAll;     // Всего задач.
    private TextView tvDone;    // Выполнено.
    private LinearLayout btnAddTask; // Добавить задачу.
    // Адаптер для ListView со списком задач кастомный, что бы можно было
    // настроить иконки, текст с описанием.
    private MyArrayAdapter adapter;
    // Список задач для заполнения list view.
    private ListTask listTask = new ListTask();

    /**
     * Day whose tasks are listed. It stays 0 unless the intent carries CURDT, and it is passed on
     * to MapsActivity and TaskAddActivity.
     */
    private long curDt = 0; // Текущая дата.

    // Настройки.
    private Settings settings;

    // Приёмник широковещательных сообщений.
    private BroadcastReceiver br;

    // Ключи сохраняемых параметров.
    private static final String SET_DATE = "setdate";


    /**
     * Старт активности.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        log.d(" ******** TaskListActivity onCreate  ******** ");

        // Находим и настраиваем UI.
        lvTaskList = findViewById(R.id.lvTaskList);
        tvAll = findViewById(R.id.tvAll);
        tvDone = findViewById(R.id.tvDone);
        tvDate = findViewById(R.id.tvDate);

        // Настраиваем модель.
        settings = new Settings(this).load();
        model = new DataModel()
                .setSettings(settings)
                .setLog(log)
                .setDb(db);

        // View.INVISIBLE hides the button but keeps its space in the layout. The field is only
        // assigned in this branch.
        if(Constants.USE_MODIFY == Constants.MODIFY.MINGAS) {
            // Для MINGAS скрываем кнопку добавления задачи.
            btnAddTask = findViewById(R.id.btnAddTask);
            btnAddTask.setVisibility(View.INVISIBLE);
        }
        // The adapter is built on listTask.labels, the same list object that ListTask clears and
        // refills, so notifyDataSetChanged is enough to redraw it.
        adapter = new MyArrayAdapter(this, listTask);
        lvTaskList.setAdapter(adapter);
        // Слушатель нажатий на элемент listView, переходит а карту для отображения задачи.
        lvTaskList.setOnItemClickListener((parent, view, position, id) -> {
            log.d("pos "+ position +" id " + id);
            // The position indexes idrows, which stays parallel to labels, so the id belongs to
            // the tapped row.
            startActivity(new Intent(getApplicationContext(), MapsActivity.class)
                    .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.SHOW_TASK.name())
                    .putExtra(Constants.PARAM.IDTASK.name(), listTask.idrows.get(position))
                    .putExtra(Constants.PARAM.CURDT.name(), curDt)
            );
            finish();
        });

        // The click listener reads curDt only when a row is tapped, so it gets this value even
        // though it was set up first.
        curDt = getIntent().getLongExtra(Constants.PARAM.CURDT.name(), 0);

        // Only a positive date is shown in the header and loaded here, and a failure is only
        // logged. onResume follows onCreate and calls showTask again, so the first load runs
        // twice.
        if (curDt > 0) {
            tvDate.setText(VdDate.longToStrDate(curDt, "yyyy-MM-dd", VdDate.TZ_LOCAL));
            try {
                showTask();
            } catch (Exception e) {
                e.printStackTrace();
                log.e(e);
            }
        }

        // Every intent is passed to handleAction, which acts on BAD_LOGIN and UPDATE_DB and
        // ignores any other action.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                handleAction(i);
            }
        };

        // Отключаем полноэкранный режим.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Определяем какое действие мы получили.
     *
     * @param intent С параметрами.
     */
    private void handleAction(Intent intent) {
        Constants.ACTION action =  Constants.ACTION.getAction(intent);
        switch (action) {
            case BAD_LOGIN:
                finish();
                break;
            case UPDATE_DB:
                showTask();
                break;
        }
    }

    /**
     * Возврат из другой активности, заново рисуем задачи.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up tasks changed by the screens this one opened.
        showTask();
        // Not exported, so only this app's broadcasts arrive.
        ContextCompat.registerReceiver(this, br, new IntentFilter("TASKTRACKER_BROADCAST"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is paired with the registration in onResume, so each pause undoes exactly one
        // registration.
        unregisterReceiver(br);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Показывает задачи на обрание дату.
     */
    void showTask() {
        // The counters are rebuilt from scratch on each call. For example, tasks with statuses
        // PLAN, END and END give all = 3 and done = 2.
        List<Task> tasks = model.getTasks(curDt);
        int done = 0;
        int rs;
        int all = 0;
        listTask.clear();
        for(Task task : tasks) {
            all++;
            // A status outside the four cases keeps 0, and setBackgroundResource(0) then leaves
            // the row's colour view with no background.
            rs = 0;
            switch (task.getStatus()) {
                case DataModel.STATUS_PLAN:
                    rs = R.color.statusPlan;
                    break;
                case DataModel.STATUS_GO:
                    rs = R.color.statusGo;
                    break;
                case DataModel.STATUS_BEGIN:
                    rs = R.color.statusBegin;
                    break;
                case DataModel.STATUS_END:
                    rs = R.color.statusEnd;
                    done++;
                    break;
            }
            // Each call appends one entry to every list, so all four lists stay the same length.
            listTask.setValue(task.getName(), VdDate.longToStrDate(task.getDt(), "HH:mm"), rs, task.id);
        }
        adapter.notifyDataSetChanged();
        // The count is concatenated into a String because setText(int) would treat the number as a
        // resource id.
        tvAll.setText(""+all);
        tvDone.setText(""+done);
    }

    /**
     * Переходим к просмотру/редактированию задачи.
     */
    public void onToTask(long idTask) {
        log.d("to tosk " + idTask);
        // The task id goes with the SHOW_TASK action, and finish removes this list from the back
        // stack.
        startActivity(new Intent(this, TaskEditActivity.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.SHOW_TASK.name())
                .putExtra(Constants.PARAM.IDTASK.name(), idTask)
        );
        finish();

    }

    /**
     *  Добавляем новую задачу на выбранную дату.
     *
     * @param view - clicked view.
     */
    public void btnAddTask(View view) {
        // This screen is not finished here, so on return onResume rebuilds the list with the newly
        // added task.
        Intent intent = new Intent(this, TaskAddActivity.class);
        intent.putExtra(Constants.PARAM.CURDT.name(), curDt);
        startActivity(intent);
    }

    /**
     * Закрываем активность.
     */
    public void onBack(View view) {
        finish();
    }


    /**
     * Класс для заполнения указанной listView.
     */
    class ListTask {
        /**
         * Entry i of every list describes row i. setValue and clear change all four lists together
         * to keep that rule.
         */
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<String> times = new ArrayList<>();
        ArrayList<Long> idrows = new ArrayList<>();

        void setValue(String label, String time, int color, long idrow) {
            labels.add(label);
            colors.add(color);
            times.add(time);
            idrows.add(idrow);
        }

        void clear() {
            labels.clear();
            colors.clear();
            times.clear();
            idrows.clear();
        }
    }


    /**
     * Адаптер для отображения элемента списка задач.
     *
     */
    class MyArrayAdapter extends ArrayAdapter<String> {

        final Context context;
        final ListTask listTask;

        MyArrayAdapter(Context context, ListTask listTask) {
            // Passing labels makes the adapter's count follow the number of rows in ListTask.
            super(context, R.layout.item_list_view, listTask.labels);
            this.context = context;
            this.listTask = listTask;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so a row never keeps
            // another position's listener or values.
            View rowView = inflater.inflate(R.layout.item_list_view, parent, false);

            // Находим и настраиваем UI.
            ImageView imageView = rowView.findViewById(R.id.color);
            TextView textView = rowView.findViewById(R.id.label);
            TextView tvTime = rowView.findViewById(R.id.time);
            // При нажатии на эту строчку идем в задачу.
            RelativeLayout layout = rowView.findViewById(R.id.rlToTask);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured when the row was built selects the task id for the
                    // edit screen.
                    onToTask(listTask.idrows.get(position));
                }
            });
            textView.setText(listTask.labels.get(position));
            tvTime.setText(listTask.times.get(position));
            // colors holds colour resource ids, applied as the background of the status image.
            imageView.setBackgroundResource(listTask.colors.get(position));

            return rowView;
        }
    }
}
