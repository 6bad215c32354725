/*
 * Robolectric tests drive VdDb against database files, storing four VdTable subclasses and reading
 * them back through VdQuery and VdQueryFilter. Each test opens its databases with the db helper.
 * The helper registers every table class and the package domain, and records the handle so the
 * @After method closes it. The task helper builds Task rows with a latitude derived from pk, and
 * names turns query results into comparable lists. The tests cover save, insert, update, delete,
 * backup, clear, version changes, null numeric fields and filter argument order.
 */
package by.pelroria.dark123us.vddb;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VdDbTest {
    // Inner classes, as the app's Tables are: VdReflection builds them with an outer instance.
    public class Task extends VdTable {
        public Long pk;
        public String name;
        public int status;
        public float lat;
        @Ignore public String temp;
    }

    public class Mark extends VdTable {
        static final String tableName = "Marks";
        public long dt;
        public double alt;
    }

    /**
     * Static nested, unlike the other tables, so it has no outer instance;
     * staticAndManyConstructorTablesReadBack checks it still reads back.
     */
    public static class Point extends VdTable {
        public double x;
    }

    public class Note extends VdTable {
        public String text;
        /**
         * The no-argument constructor sits beside the one-argument one, and the test reads Note
         * rows back with both present.
         */
        public Note() {}
        public Note(String text) { this.text = text; }
    }

    private final List<VdDb> open = new ArrayList<>();

    @After
    public void close() {
        for (VdDb db : open) db.close();
    }

    private VdDb db(String name, int version, VdDb.OnCreate onCreate) {
        VdDb db = new VdDb(RuntimeEnvironment.getApplication(), name, version)
                .setTables(new Class<?>[]{Task.class, Mark.class, Point.class, Note.class})
                .setDomain("by.pelroria.dark123us.vddb").setOnCreate(onCreate).openDb();
        open.add(db);
        return db;
    }

    private Task task(long pk, String name, int status) {
        Task t = new Task();
        t.pk = pk;
        t.name = name;
        t.status = status;
        // Latitude is half the key, e.g. pk 3 gives 1.5, which the filter test's lat > 1.5 relies
        // on.
        t.lat = pk / 2f;
        // Set so the read-back can show that the @Ignore field is not stored.
        t.temp = "not stored";
        return t;
    }

    private List<String> names(List<Task> tasks) {
        List<String> r = new ArrayList<>();
        for (Task t : tasks) r.add(t.name);
        return r;
    }

    @Test
    public void job25_tablesSaveQueryDeleteClear() {
        int[] created = {0};
        // onCreate runs once when a fresh file is opened, hence the count of 1.
        VdDb db = db("job.db", 1, () -> created[0]++);
        assertEquals(1, created[0]);
        Task a = task(1, "b", 2);
        // A first save returns 1 and fills the inherited id with the new row id.
        assertEquals(1, db.save(a));
        assertEquals(Long.valueOf(1), a.id);
        db.add(task(2, "a", 1));
        // insert returns the row id, which is 3 after two earlier rows.
        assertEquals(3, db.insert(task(3, "c", 2)));
        a.name = "bb";
        // Saving an object that already has an id updates its row and returns 1 instead of adding
        // a row.
        assertEquals(1, db.save(a));

        Task first = db.query(Task.class).orderBy("name").first();
        assertEquals("a", first.name);
        assertEquals(1.0, first.lat, 0);
        assertNull(first.temp);
        VdQuery<Task> byStatus = db.query(Task.class).filter("status", 2).orderByDesc("name");
        assertEquals(2, byStatus.count());
        assertEquals(Arrays.asList("c", "bb"), names(byStatus.all()));
        // Ordered by pk the rows are bb, a, c; all(2, 1) skips one and takes two, giving a and c.
        assertEquals(Arrays.asList("a", "c"), names(db.query(Task.class).orderBy("pk").all(2, 1)));
        assertEquals(1, db.query(Task.class).orderBy("pk").all(1).size());
        // filterId matches on the row id, which here equals pk 2.
        assertEquals(2, db.query(Task.class).filterId(2).first().pk.longValue());

        Mark m = new Mark();
        m.dt = 77;
        m.alt = 2.75;
        db.save(m);
        assertEquals(77, db.query(Mark.class).first().dt);
        assertEquals(2.75, db.query(Mark.class).first().alt, 0);

        assertEquals(1, db.delete(first));
        assertNull(db.query(Task.class).filter("name", "a").first());
        // The copy is opened as its own database and must hold the Task and Mark rows left after
        // the delete.
        db.backup("copy.db");
        VdDb copy = db("copy.db", 1, null);
        assertEquals(Arrays.asList("bb", "c"), names(copy.query(Task.class).orderBy("pk").all()));
        assertEquals("c", copy.query(Task.class).filterId(3).first().name);
        assertEquals(77, copy.query(Mark.class).first().dt);
        // clear empties every table and calls onCreate again, raising the count to 2.
        db.clear();
        assertEquals(2, created[0]);
        assertEquals(0, db.query(Task.class).count());
        assertEquals(0, db.query(Mark.class).count());
    }

    @Test
    public void nullNumbersKeepStoredValueAndReadBackAsZero() {
        VdDb db = db("null.db", 1, null);
        Task t = task(5, "kept", 1);
        db.save(t);
        // A null Long is left out of the update, so the stored 5 survives while status changes to
        // 4.
        t.pk = null;
        t.status = 4;
        db.save(t);
        Task back = db.query(Task.class).first();
        assertEquals(5L, back.pk.longValue());
        assertEquals(4, back.status);
        Task u = task(6, "u", 1);
        u.pk = null;
        db.save(u);
        // A row first saved with a null pk reads back as 0, not null.
        assertEquals(0L, db.query(Task.class).filterId(u.id).first().pk.longValue());
        // Deleting by class returns the number of rows removed.
        assertEquals(2, db.delete(Task.class));
        assertEquals(0, db.query(Task.class).count());
    }

    @Test
    public void staticAndManyConstructorTablesReadBack() {
        VdDb db = db("kinds.db", 1, null);
        Point p = new Point();
        p.x = 1.5;
        db.save(p);
        db.save(new Note("hi"));
        assertEquals(1.5, db.query(Point.class).first().x, 0);
        assertEquals("hi", db.query(Note.class).first().text);
    }

    @Test
    public void reopenRunsOnCreateAndNewVersionDropsRows() {
        int[] created = {0};
        VdDb db = db("ver.db", 1, () -> created[0]++);
        db.save(task(1, "x", 1));
        db.close();
        // Reopening after close runs onCreate again, but the second openDb on an open handle does
        // not, so the count is 2 and not 3.
        db.openDb().openDb();
        assertEquals(2, created[0]);
        assertEquals(1, db.query(Task.class).count());
        // Closed here by hand, so it is dropped from the list the @After method closes.
        open.remove(db);
        db.close();
        // Opening the same file at version 2 leaves no Task rows.
        assertEquals(0, db("ver.db", 2, null).query(Task.class).count());
    }

    @Test
    public void filtersComposeWithArgsInPlaceholderOrder() {
        VdDb db = db("filter.db", 1, null);
        // Keys 1 to 5 get status 1,0,1,0,1, latitude 0.5 to 2.5, and no name for key 3.
        for (int i = 1; i <= 5; i++) db.save(task(i, i == 3 ? null : "n" + i, i % 2));
        VdQueryFilter f = new VdQueryFilter();
        VdQueryFilter or = f.or(f.lt("pk", 2), f.eqgt("pk", 5L));
        assertEquals("(pk < ? or pk >= ?)", or.selection);
        // Arguments follow placeholder order through the nesting: status 1, status 0, then the
        // or's 2 and 5.
        assertArrayEquals(new String[]{"1", "0", "2", "5"},
                f.and(f.eq("status", 1), f.and(f.notEq("status", 0), or)).selectionArgs);
        VdQueryFilter both = f.and(f.eq("status", 1), f.or(f.lt("pk", 2), f.eqgt("pk", 5L)));
        // status 1 and (pk < 2 or pk >= 5) keeps keys 1 and 5.
        assertEquals(Arrays.asList("n1", "n5"), names(db.query(Task.class).filter(both).orderBy("pk").all()));
        assertEquals(Arrays.asList("n4", "n5"), names(db.query(Task.class)
                .filter(f.and(f.gt("lat", 1.5), f.isNotNull("name"))).orderBy("pk").all()));
        assertEquals(3, db.query(Task.class).filter(f.isNull("name")).first().pk.longValue());
        // eqlt is inclusive, so pk <= 2 counts keys 1 and 2.
        assertEquals(2, db.query(Task.class).filter(f.eqlt("pk", 2)).count());
    }
}
