/*
 * Builds the offline map list: one row per name in mapNames, each with a select radio button, a
 * load/delete/cancel button, a status text and a progress bar. Each row's widgets and load state
 * are kept in an OfflineMap entry keyed by enum name. A row's state starts from whether its file
 * exists under the osmdroid folder in external storage. The load button picks its action from
 * statusLoad. Each setStatus method sets the widgets and statusLoad together, so the label and the
 * action always match.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.pelroria.dark123us.vdutils.VdLog;

import java.io.File;
import java.util.HashMap;

public class SettingsOfflineMap {

    /**
     * Row checked when addRadioButtons first builds the list.
     */
    public static final MAP_OFFLINE DEFAULT_SELECT_MAP = MAP_OFFLINE.BELARUS_9;
    /**
     * Values of statusLoad. On a button click, 0 loads, 1 deletes and 2 cancels.
     */
    static final int STATUS_NOT_LOAD = 0;
    static final int STATUS_LOAD = 1;
    static final int STATUS_LOADING = 2;

    /**
     * Sets the row order and the keys that unCheck walks. Each name needs an entry in offlineMaps,
     * because unCheck and addRadioButton read entries without a null check.
     */
    static final String[] mapNames = {MAP_OFFLINE.BELARUS_9.name(), MAP_OFFLINE.BELARUS_11.name(), MAP_OFFLINE.BELARUS_12.name(),
            MAP_OFFLINE.BELARUS_13.name(), MAP_OFFLINE.MINSK_17.name()};

    /**
     * Read once, in addRadioButtons, to check the starting row.
     */
    MAP_OFFLINE selectMap = DEFAULT_SELECT_MAP;

    // FIXME: MAP_OFFLINE это список используемых минималок
    //      key   - имя карты offline
    //      List  - список используемых карт
    //      status- загружена/не загруженна/ процес загрузки
    //      value - объект view
    HashMap<String, OfflineMap> offlineMaps;
    Context context;
    VdLog log;

    interface OnClickListener {
        public void onSelect(String map);
    }

    /**
     * The widget fields stay null until addRadioButton builds them. unCheck and the setStatus
     * methods use them, so they work only after addRadioButtons.
     */
    class OfflineMap {
        long size;                      // размер в байтах. нужно для проверки целостности файла
        String path;                    // путь внутри osmdroid
        String title;                   // название в списке
        RadioButton rbtnSelect;         // радио баттон выбора
        Button btnLoad;                 // устанавливает и удаляет карту
        ProgressBar bar;                // прогрес бар по байтам
        TextView tvStatus;              // % скачанное число
        int statusLoad = STATUS_NOT_LOAD;
        OfflineMap(long size, String path, String title) {
            this.size = size;
            this.path = path;
            this.title = title;
        }
    }


    public enum MAP_OFFLINE {BELARUS_9, BELARUS_11, BELARUS_12, BELARUS_13, MINSK_17}

    /**
     * Set by addRadioButtons and told of each row selection in unCheck(String).
     */
    OnClickListener clickListener = null;

    SettingsOfflineMap(Context ctx) {
        context = ctx;
        offlineMaps = new HashMap<>();

        // Sizes are in bytes and titles round to MB. For example, 79_343_616 / 1_048_576 = 75.7,
        // shown as 76 MB, and 9_216_000 gives 8.8, shown as 9 MB.
        offlineMaps.put(MAP_OFFLINE.BELARUS_9.name(), new OfflineMap(9_216_000, "belarus9.sqlite", "Беларусь х9 (9 MB)"));
        offlineMaps.put(MAP_OFFLINE.BELARUS_11.name(), new OfflineMap(79_343_616, "belarus11.sqlite", "Беларусь х11 (76 MB)"));
        offlineMaps.put(MAP_OFFLINE.BELARUS_12.name(), new OfflineMap(229_093_376, "belarus12.sqlite", "Беларусь х12 (219 MB)"));
        offlineMaps.put(MAP_OFFLINE.BELARUS_13.name(), new OfflineMap(740_073_472, "belarus13.sqlite", "Беларусь х13 (706 MB)"));
        offlineMaps.put(MAP_OFFLINE.MINSK_17.name(), new OfflineMap(221_827_072, "minsk17.sqlite", "Минск х17 (212 MB)"));

        log = App.getLog();
    }

    // проверим существует ли такой файл
    public boolean isLoadMap(Context context, String map) {
        // определим текущую папку
        String path = getRootPath();
        // list returns null when the folder is missing or unreadable, and then the map counts as
        // not loaded.
        File files = new File(path);
        String[] f = files.list();
        if (f == null)
            return false;

        // Only logs the folder's entries. It has no effect on the result.
        for( int i=0;i<f.length;i++)
        {
             File obj = new File(path + f[i]);
             if( obj.isFile() )
                 log.d("File "+obj.getName());
             else if(obj.isDirectory() )
                 log.d("Directory "+obj.getName());
        }

        // An unknown map name counts as not loaded.
        OfflineMap found = offlineMaps.get(map);
        if (found == null)
            return false;

        String pathFull = path + found.path;
        files = new File(pathFull);
        // Only existence and not being a directory are checked here. The size field is not
        // compared.
        return files.exists() && !files.isDirectory();
    }

    /**
     * The row radio buttons sit inside nested LinearLayouts, not directly in the RadioGroup, so
     * the group does not make them exclusive. This method clears every row, tells the listener,
     * then checks only the chosen row.
     */
    public void unCheck(String map) {
        unCheck();
        if (clickListener != null)
            clickListener.onSelect(map);
        offlineMaps.get(map).rbtnSelect.setChecked(true);
    }

    public void unCheck() {
        for (String key: mapNames)
            offlineMaps.get(key).rbtnSelect.setChecked(false);
    }

    /**
     * Ends with a slash so that a file name can be appended directly, as in getRootPath() +
     * "belarus9.sqlite".
     */
    String getRootPath() {
        File f = Environment.getExternalStorageDirectory();
        return  f.getAbsolutePath() + "/osmdroid/";
    }

    /**
     * Wraps all rows in one vertical container with a 100 px left margin and adds it to the group
     * as a single child. It must run once before any other method that touches row widgets.
     */
    public void addRadioButtons(RadioGroup rg, OnClickListener listener) {
        Context ctx = rg.getContext();
        clickListener = listener;
        LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parentLayout.setMargins(100, 0, 0, 0);
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(parentLayout);

        for (String key: mapNames)
            l.addView(addRadioButton(ctx, key, null));

        offlineMaps.get(selectMap.name()).rbtnSelect.setChecked(true);
        rg.addView(l);
    }


    /**
     * Builds one row: a horizontal line holding the radio button, action button and status text,
     * with the progress bar below it. The starting state depends on whether the map file is
     * present.
     */
    LinearLayout addRadioButton(Context ctx, final String nameMap, OnClickListener cl) {
        final OfflineMap offlineMap = offlineMaps.get(nameMap);
        LinearLayout.LayoutParams parentParams, childParams;
        parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parentParams.setMargins(50, 0, 0, 0);
        LinearLayout lv = new LinearLayout(ctx);
        lv.setOrientation(LinearLayout.VERTICAL);
        lv.setLayoutParams(parentParams);

        childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutParams(childParams);


        // Every click passes through unCheck, which keeps only this row checked.
        offlineMap.rbtnSelect = new RadioButton(ctx);
        offlineMap.rbtnSelect.setText(offlineMap.title);
        offlineMap.rbtnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.d("btn click " + nameMap);
                unCheck(nameMap);
            }
        });

        offlineMap.btnLoad = new Button(ctx);
        offlineMap.btnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.d("load map");
                // The action follows the current state, which the setStatus methods keep in step
                // with the button label.
                switch (offlineMap.statusLoad) {
                    case STATUS_NOT_LOAD:
                        loadMap(ctx, nameMap);
                        break;
                    case STATUS_LOAD:
                        deleteMap(ctx, nameMap);
                        break;
                    case STATUS_LOADING:
                        cancelLoad(ctx, nameMap);
                        break;
                }
            }
        });

        offlineMap.tvStatus = new TextView(ctx);

        offlineMap.bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        offlineMap.bar.setMax(1000);
        offlineMap.bar.setProgress(10);
        offlineMap.bar.setLayoutParams(params);
        // Hidden until setStatusLoading shows it and resets it to 0.
        offlineMap.bar.setVisibility(View.INVISIBLE);


        l.addView(offlineMap.rbtnSelect);
        l.addView(offlineMap.btnLoad);
        l.addView(offlineMap.tvStatus);
        lv.addView(l);
        lv.addView(offlineMap.bar);

        // Each setStatus call also assigns statusLoad, so the state and the button label start out
        // matching.
        if (isLoadMap(ctx, nameMap)) {
            offlineMap.statusLoad = STATUS_LOAD;
            setStatusLoad(nameMap);
        }
        else {
            offlineMap.statusLoad = STATUS_NOT_LOAD;
            setStatusNeedLoad(nameMap);
        }

        return lv;
    }




    /**
     * Works out the target path under the osmdroid folder, logs it and switches the row to the
     * loading state, which shows a cancel label and a bar at 0.
     */
    public void loadMap(Context ctx, String map) {
        OfflineMap found = offlineMaps.get(map);
        if (found == null)
            return;
        String name = found.path;
        // FIXME: создаем ассинхроный обработчик
        // запускаем поток загрузки
        // запускаем таймер на чтение изменения статуса
        String path = getRootPath() + name;
        log.d("Save to " + path);
        setStatusLoading(map);

    }

    /**
     * The boolean from File.delete is not checked. The row goes back to the need-load state either
     * way.
     */
    public void deleteMap(Context ctx, String map) {
        OfflineMap found = offlineMaps.get(map);
        if (found == null)
            return;
        String path = getRootPath() + found.path;
        File f = new File(path);
        // FIXME: нужны исключения
        f.delete();
        setStatusNeedLoad(map);
    }

    /**
     * Handled by deleteMap, which removes any file at the map's path and resets the row to
     * need-load.
     */
    public void cancelLoad(Context ctx, String map) {
        OfflineMap found = offlineMaps.get(map);
        if (found == null)
            return;
        // FIXME: нужны исключения
        deleteMap(ctx, map);
    }

    /**
     * Shows the bar and the status text, and turns the button into Cancel, so the next click calls
     * cancelLoad.
     */
    void setStatusLoading(String map) {
        OfflineMap found = offlineMaps.get(map);
        if (found == null)
            return;

        found.bar.setVisibility(View.VISIBLE);
        found.bar.setProgress(0);
        found.tvStatus.setVisibility(View.VISIBLE);
        found.btnLoad.setText(R.string.btnCancel);
        found.statusLoad = STATUS_LOADING;
    }

    /**
     * Hides the progress widgets and turns the button into Delete, so the next click calls
     * deleteMap.
     */
    void setStatusLoad(String map) {
        OfflineMap found = offlineMaps.get(map);
        if (found == null)
            return;
        found.bar.setVisibility(View.INVISIBLE);
        found.tvStatus.setVisibility(View.INVISIBLE);
        found.btnLoad.setText(R.string.btnDelete);
        found.statusLoad = STATUS_LOAD;
    }

    /**
     * Hides the progress widgets and turns the button into Load, so the next click calls loadMap.
     */
    void setStatusNeedLoad(String map) {
        OfflineMap found = offlineMaps.get(map);
        if (found == null)
            return;
        found.bar.setVisibility(View.INVISIBLE);
        found.tvStatus.setVisibility(View.INVISIBLE);
        found.btnLoad.setText(R.string.btnLoad);
        found.statusLoad = STATUS_NOT_LOAD;
    }

}
