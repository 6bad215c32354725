/*
 * Builds VdDb queries for the task tables: tasks of a day, one task by id, a task's status entries
 * and photos, and all statuses in order. It holds only the db, which setDb must set before any
 * query.
 */
package by.pelroria.dark123us.tasktracker.Models;

import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Status;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vddb.VdQueryFilter;
import by.pelroria.dark123us.vdutils.VdDate;

import java.util.ArrayList;
import java.util.List;

public class DbHelp {
    private VdDb db;

    public DbHelp setDb(VdDb db) {
        this.db = db;
        return this;
    }

    /**
     * The date is widened to the begin and end of its day, and both bounds are inclusive, so any
     * time within one day returns the same tasks.
     */
    public List<Task> getTasks(long date) {
        long dayFrom = VdDate.getDateBeginDay(date);
        long dayTo = VdDate.getDateEndDay(date);
        VdQueryFilter queryFilter = new VdQueryFilter();
        return db.query(Task.class)
                .filter(queryFilter.and(queryFilter.eqgt("dt", dayFrom), queryFilter.eqlt("dt", dayTo)))
                .all();
    }

    /**
     * Ids come in the order getTasks returns them; a day with no tasks gives an empty list.
     */
    public List<Long> getIdTasks(long date) {
        List<Task> listOfTask = getTasks(date);
        List<Long> ids = new ArrayList<Long>();
        for (Task task: listOfTask) {
            ids.add(task.id);
        }
        return ids;
    }

    public Task getTask(long id) {
        return db.query(Task.class)
                .filterId(id)
                .first();
    }

    public List<StatusInfo> getStatusInfo(long idTask) {
        return db.query(StatusInfo.class)
                .filter("idTask" ,idTask)
                .all();
    }

    /**
     * Only the task's photos that have a local file.
     */
    public List<Photo> getPhotos(long idTask) {
        VdQueryFilter queryFilter = new VdQueryFilter();
        return db.query(Photo.class)
                .filter(queryFilter.and(queryFilter.eq("idtask", idTask), queryFilter.isNotNull("photoLocal")))
                .all();
    }

    /**
     * Statuses come sorted by the idOrder column rather than by id.
     */
    public List<Status> getStatuses() {
        return db.query(Status.class)
                .orderBy("idOrder")
                .all();
    }
}
