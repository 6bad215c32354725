/*
 * Lets the user edit the extra fields that a company template defines for one task. onCreate looks
 * up the task from the IDTASK extra, loads the company's template values, fills them with the
 * task's stored values and lists each field name beside a button showing its current value.
 * Tapping a button opens a number, text or time dialog chosen by the field's type. A successful
 * entry writes into the shared tmplValues, redraws the list and sets useValues. When the user
 * leaves through onBack or the system back action, save sends the task id and the serialized
 * values to ServiceSync with TEMPLATE_UPDATE, but only if something was changed.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Tables.Company;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.List;

/**
 *
 * Класс для редактирования дополнительных данных задачи
 * по шаблону компании.
 */
public class TemplateTaskActivity extends FragmentActivity {

    private VdLog log = App.getLog();
    /**
     * The model gets its log and database in onCreate before its first query.
     */
    private DataModel model = new DataModel();
    private Company company;
    private Task task;
    /**
     * This single object holds the field names, the types and the current data. The adapter, the
     * dialogs and save all share it.
     */
    private Company.TemplateValues tmplValues;
    // UI.
    private ListView lvTemplateList;
    private TemplArrayAdapter arrayAdapter;

    /**
     * Set by update and read by save. Once set it stays true, so later exits save again.
     */
    boolean useValues = false; // требование обновить данные.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_template_task);
            lvTemplateList = findViewById(R.id.lvTemplateList);
            // Проверяем id задачи и загружаем компанию.
            long idTask = getIntent().getLongExtra(Constants.PARAM.IDTASK.name(), -1);
            model.setLog(log).setDb(App.getDb());
            task = model.getTask(idTask);
            if (task == null) {
                String msg  = String.format(Constants.L, "NOT FOUND TASK WITH %d", idTask);
                log.e(msg);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                // Returning here leaves the list without an adapter, so no field can be edited.
                return;
            }
            company = model.getCompany();
            // загружаем данные для редактирования.
            tmplValues = company.templateValues();
            // The stored values of the task are loaded into the template before the adapter reads
            // them. A task added on this device has none until the server sends them.
            if (task.getVals() != null)
                tmplValues.setData(task.getVals());
            // Загружаем данные для отображения / редактирования.
            // Настраиваем UI.
            arrayAdapter = new TemplArrayAdapter(this, tmplValues.getFieds(), tmplValues);
            // Any exception while loading is only logged and the activity stays open.
            lvTemplateList.setAdapter(arrayAdapter);

        } catch (Exception e) {
            log.e(e);
        }

    }

    /**
     * После изменения требуется сохранение.
     */
    private void save() {
        // Without changes nothing is sent. The current data is serialized with toString as the
        // TEMPLATE extra.
        if (useValues) {
            startService(new Intent(this, ServiceSync.class)
                    .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.TEMPLATE_UPDATE.name())
                    .putExtra(Constants.PARAM.IDTASK.name(), task.getId())
                    .putExtra(Constants.PARAM.TEMPLATE.name(), tmplValues.getData().toString()));
        }
    }

    /**
     * Сохраняем и закрываем активность.
     */
    public void onBack(View view) {
        // Saving first means the service is started while the activity is still alive.
        save();
        finish();
    }

    /**
     * Реализуем для вызова сохранения данных.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed only starts finishing the activity, so save still runs after it.
        super.onBackPressed();
        save();
    }

    /**
     * Изменяем значение в списке.
     */
    private void changeValue(final int position) {
        // The position indexes both getFieds and getTypes, so those lists must stay parallel.
        final String fieldName = tmplValues.getFieds().get(position);
        switch (tmplValues.getTypes().get(position)) {
            case NUMBER:
                // Each dialog opens pre-filled with the field's current value as text, and only
                // its success callback changes data.
                new FragmentString()
                        .setHeader("Введите число")
                        .setValue(tmplValues.strData(fieldName))
                        .setOnSuccess((s) -> setNumber(s, fieldName))
                        .show(getSupportFragmentManager(), "number");

                break;
            case TEXT:
                new FragmentString()
                        .setHeader("Введите текст")
                        .setValue(tmplValues.strData(fieldName))
                        .setOnSuccess((s) -> setString(s, fieldName))
                        .show(getSupportFragmentManager(), "text");
                break;
            case TIME:
                new FragmentTimeDialog()
                        .setCallback((hour, min) -> setTime(hour, min, fieldName))
                        .setValue(tmplValues.strData(fieldName), "HH:mm")
                        .show(getSupportFragmentManager(), "time");

                break;
            // Types other than NUMBER, TEXT and TIME open no editor, so tapping them does nothing.
            default:
                break;
        }
    }

    /**
     * Сет значения времени.
     * @param fieldName- имя поля.
     */
    private void setTime(int hour, int min, String fieldName) {
        tmplValues.setData(fieldName, hour, min);
        update();
    }

    /**
     * Сет значения строки.
     */
    private void setString(String value, String fieldName) {
        tmplValues.setData(fieldName, value);
        update();
    }

    /**
     * Сет числа.
     */
    private void setNumber(String value, String fieldName) {
        try {
            // Long.valueOf turns "42" into 42. Input such as "4.2", "12a" or an empty string
            // throws, so only the toast appears and neither the data nor useValues changes.
            Long number = Long.valueOf(value);
            tmplValues.setData(fieldName, number);
            update();
        }catch (Exception e) {
            Toast.makeText(this, "Не удалось преобразовать в число", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * После изменения обновляем на экране, имем данные для сохранения.
     */
    private void update() {
        // The buttons are redrawn from strData, so the new value appears at once, and the flag
        // marks the data for saving.
        arrayAdapter.notifyDataSetChanged();
        useValues = true;
        log.d(String.format("DATA '%s'", tmplValues.getData().toString()));
    }

    /**
     * Адаптер для отображения свойств и возврата из структуры элемента списка.
     *
     */
    class TemplArrayAdapter extends ArrayAdapter<String> {

        Context context;
        Company.TemplateValues values;
        List<String> names;

        TemplArrayAdapter(Context context, List<String> names, Company.TemplateValues values) {
            // Passing names makes one row per template field, in the order that getFieds returned
            // them.
            super(context, R.layout.item_tmpl_values, names);
            this.context = context;
            this.values = values;
            this.names = names;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.item_tmpl_values, parent, false);
            // Находим и настраиваем UI.
            final String name  = names.get(position);
            ((TextView) rowView.findViewById(R.id.tvLabel)).setText(name);
            Button button  = rowView.findViewById(R.id.btnValue);
            // При нажатии изменяем значение поля.
            button.setOnClickListener(v -> {
                // The click carries this row's position, which changeValue uses to find the field
                // name and type.
                changeValue(position);
                });
            // The button shows the field's current value as text.
            button.setText(values.strData(name));
            return rowView;
        }
    }

}
