/*
 * Maps VdTable subclasses to SQLite tables by reflection and runs basic row operations on them.
 * openDb lazily builds a SQLiteOpenHelper whose create, upgrade and downgrade hooks drop and
 * rebuild every table from the configured classes, so any version change discards stored rows.
 * Writes turn an object's fields into ContentValues according to each field's type name. Reads
 * hand a VdQuery the table name and field list. insert, save, query and delete call openDb first.
 * close resets the helper, so the next call reopens the file and runs the OnCreate callback again.
 */
package by.pelroria.dark123us.vddb;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import by.pelroria.dark123us.vdutils.VdLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"ConstantConditions", "unused", "WeakerAccess", "PointlessBooleanExpression"})
public class VdDb {

    // Default logger built from Constants. The four-argument constructor or setLog can replace it,
    // and the helper hooks check it for null before logging.
    private VdLog log = new VdLog.Builder().setDebug(Constants.DEBUG).setTAG(Constants.TAG).build();
    private static final String ID = "ID";
    // Every table gets this ID column. VdTable.id holds its value, and save uses that value to
    // choose between insert and update.
    private static final String COLUMN_PRIMARY = ID + " INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final String COMMA_SEP = ", ";
    private static final String TYPE_TEXT = "TEXT";
    private static final String TYPE_INTEGER = "INTEGER";
    private static final String TYPE_FLOAT = "REAL";

    // Type names as returned by Class.getName, used to pick a column type and a ContentValues
    // setter; primitive and boxed forms are handled in pairs.
    private static final String LONG = "long";
    private static final String LONG2 = "java.lang.Long";
    private static final String INT = "int";
    private static final String INT2 = "java.lang.Integer";
    private static final String STRING = "java.lang.String";
    private static final String FLOAT = "float";
    private static final String FLOAT2 = "java.lang.Float";
    private static final String DOUBLE = "double";
    private static final String DOUBLE2 = "java.lang.Double";

    private Context context;
    private DbHelper db;
    private String dbName;
    private int dbVersion;
    private SQLiteDatabase sqldb;
    private String domain;

    public VdDb(Context context, String dbName, int dbVersion) {
        this.context = context;
        this.dbName = dbName;
        this.dbVersion = dbVersion;
        // The default domain is the app package name; getTableClass passes it to
        // VdReflection.getClassTable.
        domain = this.context.getPackageName();
    }
    public VdDb(Context context, String dbName, int dbVersion, VdLog log) {
        this.log = log;
        this.context = context;
        this.dbName = dbName;
        this.dbVersion = dbVersion;
        domain = this.context.getPackageName();
    }

    // Must be set before the helper creates or rebuilds the schema, because getTableClass reads
    // its length. An empty array makes it scan every class name from the context instead.
    private Class<?>[] tables;

    // Needs a prior openDb, since it uses the helper and the open database. It drops and recreates
    // every table, losing all rows, and then runs the OnCreate callback again.
    public VdDb dropTables() {
        db.dropTables(sqldb);
        if(onCreate != null) {
            onCreate.onCreate();
        }
        return this;
    }

    public VdDb clear() {
        return dropTables();
    }

    public VdDb setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public VdDb setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public VdDb setTables(Class<?>[] tables) {
        this.tables = tables;
        return this;
    }
    private OnCreate onCreate;

    public VdDb setOnCreate(OnCreate onCreate) {
        this.onCreate = onCreate;
        return this;
    }

    public interface OnCreate {
        void onCreate();
    }

    private class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, dbName, cursorFactory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqdb) {
            if(log!=null) log.d("onCreate");
            createDb(sqdb);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqdb, int oldV, int newV) {
            if(log!=null) log.d(String.format("onUpgrade oldV=%d newV=%d", oldV, newV));
            // Any version change, up or down, drops each table and recreates it empty, so rows are
            // never migrated.
            dropDb(sqdb);
            createDb(sqdb);
        }
        @Override
        public void onDowngrade(SQLiteDatabase sqdb, int oldV, int newV) {
            if(log!=null) log.d(String.format("onDowngrade oldV=%d newV=%d", oldV, newV));
            dropDb(sqdb);
            createDb(sqdb);
        }

		void dropTables(SQLiteDatabase sqdb) {
            if(log!=null) log.d("dropTables");
			dropDb(sqdb);
			createDb(sqdb);
		}
    }

	public VdDb openDb() {
		// The guard makes repeated calls cheap. The helper and the callback run only on the first
		// call after construction or after close.
		if(db != null) return this;
		db = new DbHelper(context, dbName, null, dbVersion);
		// getReadableDatabase opens the file and triggers the helper's onCreate or onUpgrade as
		// needed, so the schema exists before the callback below runs.
		sqldb = db.getReadableDatabase();
		if(onCreate != null) {
            onCreate.onCreate();
        }
		return this;
	}

	public <T extends VdTable> long add(T c) {
		return save(c);
	}

	public <T extends VdTable> long insert(T c) {
		openDb();
		String table = getTableName(c.getClass());
		// The returned row id, or -1 when the insert fails, is stored in c.id, so later saves of
		// this object take the update branch.
		long id = sqldb.insert(table, null, getContentValues(c));
		c.id = id;
		return id;
	}
	public <T extends VdTable> long save(T c) {
		openDb();
		long r = -1;
		String table = getTableName(c.getClass());
		// The return value means different things per branch. A new object yields its row id, for
		// example 7. An existing one yields the number of rows updated: 1, or 0 if no row has that
		// ID.
		if(c.id == null) {
			r = insert(c);
		} else {
			r = sqldb.update(table, getContentValues(c), ID + " = ?", new String[] {""+c.id});
		}
		return r;
	}

	public <T extends VdTable> VdQuery<T> query(Class<T> c) {
		openDb();
		VdQuery r = new VdQuery(c, sqldb);
        r.setLog(log);
		r.setTableName(getTableName(c));
		r.setFields(getTableFields(c));
		return r;
	}

	public <T extends VdTable> int delete(T c) {
		openDb();
		int count = -1;
		String table = getTableName(c.getClass());
		count = sqldb.delete(table, ID + " = ?", new String[] {""+c.id});
		return count;
	}

	public <T extends VdTable> int delete(Class<T> c) {
		openDb();
		String table = getTableName(c);
        // With an empty where clause every row of the table is removed; the return value is the
        // number of rows deleted.
        return sqldb.delete(table, "", new String[]{});
	}

	public <T extends VdTable> long getValueLong(String fieldName, T c) {
		// Each of these getters casts the reflected value to its boxed type and unboxes it for the
		// return. A null field therefore throws NullPointerException, which getContentValues
		// catches to leave that column out.
		return (Long) VdReflection.getFieldValue(c, fieldName);
	}
	public <T extends VdTable> int getValueInt(String fieldName, T c) {
		return (Integer) VdReflection.getFieldValue(c, fieldName);
	}
	public <T extends VdTable> String getValueString(String fieldName, T c) {
		return (String) VdReflection.getFieldValue(c, fieldName);
	}
	public <T extends VdTable> float getValueFloat(String fieldName, T c) {
		return (Float) VdReflection.getFieldValue(c, fieldName);
	}
	public <T extends VdTable> double getValueDouble(String fieldName, T c) {
		return (Double) VdReflection.getFieldValue(c, fieldName);
	}

	public <T extends VdTable> ContentValues getContentValues(T c) {
		ContentValues v = new ContentValues();
		List<Field> fields = getTableFields(c.getClass());
		// Only fields listed by VdReflection for the class are saved, and type names with no case
		// in putContent are skipped without notice.
		for(Field field:fields) {
			String fieldName = field.getName();
			String fieldType = field.getType().getName();
			try {
                putContent(v, fieldName, fieldType, c);
            } catch (NullPointerException e) {
				// null field values are left out
			}
		}
		return v;
	}

	private <T extends VdTable> void putContent(ContentValues v, String fieldName, String fieldType, T c) throws NullPointerException {
		switch (fieldType) {
			case LONG2:
			case LONG:
				v.put(fieldName, getValueLong(fieldName, c));
				break;
			case INT:
			case INT2:
				v.put(fieldName, getValueInt(fieldName, c));
				break;
			case FLOAT:
			case FLOAT2:
				v.put(fieldName, getValueFloat(fieldName, c));
				break;
			case DOUBLE:
			case DOUBLE2:
				v.put(fieldName, getValueDouble(fieldName, c));
				break;
			case STRING:
				v.put(fieldName, getValueString(fieldName, c));
				break;
		}
	}

    // The copy uses the same version, tables and domain, so it gets the same schema as this database.
    public <T extends VdTable> void backup(String fileName) {
        // The file name becomes the copy's database name. No OnCreate callback is set on the copy,
        // so opening it only creates the schema.
        VdDb vdDb = new VdDb(context, fileName, dbVersion);
        vdDb.setTables(tables).setDomain(domain);
        vdDb.openDb();
        for(Class table:tables) {
            // query(table).all() opens this database and loads every row of the table into a list
            // before any row is copied.
            for(Object obj:query(table).all()) {
                // Inserted with its ID, so rows that refer to other rows by id still match.
                ContentValues v = getContentValues((VdTable) obj);
                v.put(ID, ((VdTable) obj).id);
                vdDb.sqldb.insert(getTableName(table), null, v);
            }
        }
        // Closing resets only the copy's helper; this database stays open.
        vdDb.close();
    }

    @SuppressWarnings("WeakerAccess")
    public void close() {
        // Both objects must exist, so close needs a prior openDb. Clearing db afterwards lets the
        // next openDb build a fresh helper.
        sqldb.close();
        db.close();
        db = null;
    }

    /**
     * Create database and tables
     * @param sqdb database
     */
	private void createDb(SQLiteDatabase sqdb) {
        log.d(String.format("createDb sqldb=%s ", sqdb));
		// getTableClass runs before the loop. If it throws, no table is created, and the error is
		// logged but not rethrown to the helper.
		try {
            for (Map.Entry<String, Class> m : getTableClass().entrySet()) {
                if(log!=null) log.d(String.format("create table %s", m.getKey()));
                sqdb.execSQL(getCreateTableSql(m.getValue()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.e(e);
            e.printStackTrace();
        } catch (IOException e) {
            log.e(e);
            e.printStackTrace();
        }
    }
    /** Drop all tables*/
    private void dropDb(SQLiteDatabase sqdb) {
        log.d(String.format("dropDb sqldb=%s ", sqdb));
        try {
            for (Map.Entry<String, Class> m : getTableClass().entrySet()) {
                if(log!=null) log.d(String.format("drop table %s", m.getKey()));
                // DROP TABLE IF EXISTS lets this run even when some of the tables were never
                // created.
                sqdb.execSQL(getDropTableSql(m.getValue()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.e(e);
            e.printStackTrace();
        } catch (IOException e) {
            log.e(e);
            e.printStackTrace();
        }
	}

	private Map<String, Class> getTableClass() throws PackageManager.NameNotFoundException, IOException {
        List<String> classes = new ArrayList<>();
        // Explicit classes take priority; only an empty array falls back to every class name
        // VdReflection finds for the context.
        if(tables.length > 0) {
            for(Class t:tables) {
                classes.add(t.getName());
            }
        } else {
            classes=VdReflection.getAllClassNames(context);
        }
        for(String c:classes) if(log!=null) log.d("class "+c);
		List<Class> cs = VdReflection.getClassTable(domain, classes);
		// Keyed by the lower-case table name, so classes that resolve to the same name give one
		// table, built from the first such class in the list. HashMap order leaves the creation
		// order unspecified.
		Map<String, Class> result = new HashMap<>();
		for(Class c:cs) {
			String name = getTableName(c);
			if(!result.containsKey(name)) {
				result.put(name, c);
			}
		}
		return result;
	}
	private static String getTableName(Class clazz) {
		// A non-null value for tableName overrides the derived name. Otherwise the part after the
		// last '$' is used for nested classes, and the simple name for the rest. For example,
		// by.pelroria.dark123us.tasktracker.Tables.Task gives task, and pkg.Outer$Inner gives
		// inner.
		String name = VdReflection.getFieldValue(clazz, "tableName");
		if(name == null) {
			String[] parts = clazz.getName().split("\\$");
			if(parts.length > 1) {
				name = parts[parts.length-1];
			} else {
				parts = clazz.getName().split("\\.");
				name = parts[parts.length-1];
			}

		}
		return name.toLowerCase();
	}

	static List<Field> getTableFields(Class clazz) {
		return VdReflection.getFieldTable(clazz);
	}

    static <T extends VdTable> List<Field> getTableFields(T c) {
        return VdReflection.getFieldTable(c);
    }

    // Columns follow the order getTableFields returns, and fields of other types get no column.
    // Example: String name and Long dt give CREATE TABLE task (ID INTEGER PRIMARY KEY
    // AUTOINCREMENT,  name TEXT,  dt INTEGER); where the doubled space comes from COMMA_SEP plus
    // the format's own space.
    static String getCreateTableSql(Class clazz) {
        String table = getTableName(clazz);
        List<Field> fields = getTableFields(clazz);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("CREATE TABLE %s (%s", table, COLUMN_PRIMARY));
        for(Field field:fields) {
            String fieldName = field.getName();
            String fieldType = field.getType().getName();
            switch (fieldType) {
                case LONG2:
                case LONG:
                    sb.append(String.format("%s %s %s", COMMA_SEP, fieldName, TYPE_INTEGER));
                    break;
                case INT:
                case INT2:
                    sb.append(String.format("%s %s %s", COMMA_SEP, fieldName, TYPE_INTEGER));
                    break;
                case STRING:
                    sb.append(String.format("%s %s %s", COMMA_SEP, fieldName, TYPE_TEXT));
                    break;
                case FLOAT:
                case FLOAT2:
                case DOUBLE:
                case DOUBLE2:
                    sb.append(String.format("%s %s %s", COMMA_SEP, fieldName, TYPE_FLOAT));
                    break;
            }
        }
        sb.append(");");
        return sb.toString();
    }
    static String getDropTableSql(Class clazz) {
        return String.format("DROP TABLE IF EXISTS %s;", getTableName(clazz));
    }
}
