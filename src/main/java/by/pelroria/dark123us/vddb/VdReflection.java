/*
 * Finds table classes at runtime and offers reflection helpers for the database layer.
 * getSourcePaths lists the APK, the instant-run dex files and the extracted secondary dex zips.
 * getAllClassNames reads every class name from those files, and getClassTable keeps the classes in
 * the package whose direct superclass is VdTable. getFieldTable then gives each table's columns in
 * a stable, case-insensitive name order. The remaining helpers read fields, call methods and build
 * instances reflectively. getAllClasses2 is a second scanner that walks class directories on the
 * class loader's resource path instead of reading dex files.
 */
package by.pelroria.dark123us.vddb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import by.pelroria.dark123us.vdutils.Logger;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

public class VdReflection {


    /**
     * Secondary dex files are named as the APK name plus this suffix, then the dex number, then
     * EXTRACTED_SUFFIX.
     */
    private static final String EXTRACTED_NAME_EXT = ".classes";
    private static final String EXTRACTED_SUFFIX = ".zip";
    private static final String INSTANT_RUN_DEX_DIR_PATH = "files/instant-run/dex/";

    /**
     * The total dex count is read from this key in the PREFS_FILE preferences. The count includes
     * the primary dex.
     */
    private static final String KEY_DEX_NUMBER = "dex.number";
    private static final String PREFS_FILE = "multidex.version";

    private static final String VDTABLE = "by.pelroria.dark123us.vddb.VdTable";

    private static final String SECONDARY_FOLDER_NAME = "code_cache" + File.separator + "secondary-dexes";

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    /**
     * MODE_MULTI_PROCESS only exists from API 11 (Honeycomb), so older devices open the file with
     * MODE_PRIVATE alone.
     */
    private static SharedPreferences getMultiDexPreferences(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return VdReflection.getSharedPreferences(context, VdReflection.PREFS_FILE, Context.MODE_PRIVATE);
        } else {
            return VdReflection.getSharedPreferences(context, VdReflection.PREFS_FILE, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }
    }

    /**
     * Paths are returned in this order: the APK itself, then any instant-run dex files, then
     * secondary dexes numbered 2 up to the stored count. With the default count of 1 the secondary
     * loop never runs. With a count of 3 and an APK named base.apk, it checks
     * base.apk.classes2.zip and base.apk.classes3.zip under code_cache/secondary-dexes and adds
     * only those that exist as files.
     */
    public static List<String> getSourcePaths(Context context) throws PackageManager.NameNotFoundException, IOException {
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        final File sourceApk = new File(applicationInfo.sourceDir);
        final File dexDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);
        final File forwardCompatibilityDexDir = new File(applicationInfo.dataDir, INSTANT_RUN_DEX_DIR_PATH);
        List<String> sourcePaths = new ArrayList<>();
        sourcePaths.add(applicationInfo.sourceDir);
        if (forwardCompatibilityDexDir.exists()) {
            // The application is running with instant run.
            final File[] files = forwardCompatibilityDexDir.listFiles();
            int filesCount = files.length;
            for (int i = 0; i < filesCount; i++) {
                sourcePaths.add(files[i].getAbsolutePath());
            }
        }
        final String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;
        int totalDexNumber = getMultiDexPreferences(context).getInt(KEY_DEX_NUMBER, 1);
        for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++) {
            final String fileName = extractedFilePrefix + secondaryNumber + EXTRACTED_SUFFIX;
            final File extractedFile = new File(dexDir, fileName);
            if (extractedFile.isFile()) {
                sourcePaths.add(extractedFile.getAbsolutePath());
            }
        }
        return sourcePaths;
    }

    /**
     * A single path that fails to load stops the whole scan. The IOException is replaced by a new
     * one that names the path.
     */
    public static List<String> getAllClassNames(Context context) throws PackageManager.NameNotFoundException, IOException {
        final List<String> classNames = new ArrayList<>();
        for (String path : VdReflection.getSourcePaths(context)) {
            try {
                DexFile dexfile = null;
                // Extracted .zip dexes are loaded with an optimized-output file beside them at
                // path + ".tmp". Other paths are opened directly as DexFile.
                if (path.endsWith(EXTRACTED_SUFFIX)) {
                    dexfile = DexFile.loadDex(path, path + ".tmp", 0);
                } else {
                    dexfile = new DexFile(path);
                }
                Enumeration<String> dexEntries = dexfile.entries();
                while (dexEntries.hasMoreElements()) {
                    classNames.add(dexEntries.nextElement());
                }
                dexfile.close();
            } catch (IOException e) {
                throw new IOException("Error at loading dex file '" + path + "'");
            }
        }
        return classNames;
    }

    /**
     * Class.forName also initializes every matching class. Classes that cannot be found are
     * printed and skipped.
     */
    public static List<Class> getClassTable(String packageName, List<String> classNames){
        List<Class> tableNames = new ArrayList<>();

        Logger.d("VdDB", "packageName "+packageName, true);
        for(String className : classNames) {
            try {
                if (!className.startsWith(packageName)) continue;
                Class<?> clazz = Class.forName(className);

                // Only direct subclasses match, by the superclass's name. A class that extends a
                // subclass of VdTable is not returned.
                if (clazz.getSuperclass() != null)
                    if(clazz.getSuperclass().getName().equals(VDTABLE)) {
                        tableNames.add(clazz);
                    }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return tableNames;
    }

    /**
     * Only fields declared on target itself are used, so inherited ones such as VdTable.id are
     * left out. Sorting by name fixes the column order, because getDeclaredFields guarantees no
     * order. This overload does not call setAccessible, unlike the instance version below.
     */
    public static List<Field> getFieldTable(Class target){
        List<Field> tableField = new ArrayList<>();
        for (Field field : target.getDeclaredFields() ) {
            if(field.getAnnotation(Ignore.class) != null) continue;
            // This skips javac's synthetic outer-instance fields such as this$0. It also skips any
            // field whose name merely starts with "this".
            if(field.getName().startsWith("this")) continue;
            if(field.getName().equals("tableName")) continue;
            if(field.getName().equals("serialVersionUID")) continue;
            tableField.add(field);

        }
        Collections.sort(tableField, new Comparator<Field>() {
            @Override
            public int compare(Field field1, Field field2) {
                return field1.getName().compareToIgnoreCase(field2.getName());
            }
        });
        return tableField;
    }

    /**
     * Applies the same filters and sort as the Class overload, to the runtime class of target. It
     * also makes each field accessible so callers can read and write private fields.
     */
    public static <T> List<Field> getFieldTable(T target){
        List<Field> tableField = new ArrayList<>();
        for (Field field : target.getClass().getDeclaredFields() ) {
            if(field.getAnnotation(Ignore.class) != null) continue;
            if(field.getName().startsWith("this")) continue;
            if(field.getName().equals("tableName")) continue;
            if(field.getName().equals("serialVersionUID")) continue;
            field.setAccessible(true);
            tableField.add(field);
        }

        Collections.sort(tableField, new Comparator<Field>() {
            @Override
            public int compare(Field field1, Field field2) {
                return field1.getName().compareToIgnoreCase(field2.getName());
            }
        });
        return tableField;
    }

    /**
     * Reads a static field declared on sourceClass. A missing field and a failed access both
     * return null without logging, so a null result cannot be told apart from a field that holds
     * null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Class sourceClass, String nameField){
        try {
            Field field = sourceClass.getDeclaredField(nameField);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Instance version: the field is looked up on the runtime class of target only, failures are
     * logged, and the method returns null.
     */
    @SuppressWarnings("unchecked")
    public static  <T> T getFieldValue(Object target, String nameField){
        try {
            Field field = target.getClass().getDeclaredField(nameField);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (NoSuchFieldException e) {
            Logger.e("VdDB", e, true);
        } catch (IllegalAccessException e) {
            Logger.e("VdDB", e, true);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Class sourceClass, String methodName){
        return invokeMethod(sourceClass, methodName, new Class[0], new Object[0]);
    }
    /**
     * Calls a static method with invoke(null, args). getDeclaredMethod searches only sourceClass's
     * own methods, not inherited ones, and argClass must match the parameter types exactly. Every
     * reflective failure, including an exception thrown by the method itself, is logged and turned
     * into a null result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Class sourceClass, String methodName, Class[] argClass, Object[] args){
        try {
            Method method = sourceClass.getDeclaredMethod(methodName, argClass);
            method.setAccessible(true);
            return (T) method.invoke(null, args);
        } catch (NoSuchMethodException e) {
            Logger.e("VdDB", e, true);
        } catch (IllegalAccessException e) {
            Logger.e("VdDB", e, true);
        } catch (InvocationTargetException e) {
            Logger.e("VdDB", e, true);
        }
        return null;
    }

    /**
     * Same lookup and call as invokeMethod, but every failure reaches the caller instead of being
     * logged.
     */
    public static <T> T invokeMethodThrow(Class sourceClass, String methodName, Class[] argClass, Object[] args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = sourceClass.getDeclaredMethod(methodName, argClass);
        method.setAccessible(true);
        return  (T) method.invoke(null, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Object target, String methodName){
        return invokeMethod(target, methodName, new Class[0], new Object[0]);
    }
    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Object target, String methodName, Class[] argClass, Object[] args){
        try {
            Method method = target.getClass().getDeclaredMethod(methodName, argClass);
            method.setAccessible(true);
            return (T) method.invoke(target, args);
        } catch (NoSuchMethodException e) {
            Logger.e("VdDB", e, true);
        } catch (IllegalAccessException e) {
            Logger.e("VdDB", e, true);
        } catch (InvocationTargetException e) {
            Logger.e("VdDB", e, true);
        }
        return null;
    }

    public static <T> T invokeMethodThrow(Object target, String methodName, Class[] argClass, Object[] args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = target.getClass().getDeclaredMethod(methodName, argClass);
        method.setAccessible(true);
        return (T) method.invoke(target, args);
    }


    /**
     * Requires the enclosing class of an inner (non-static) class to have a no-arg constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<T> target) throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException, ClassNotFoundException {
        // Splitting on "$" leaves the top-level class name in path[0].
        String[] path = target.getName().split("\\$");
        Object outsideClass = null;
        // Inner classes need an instance of the enclosing class; static nested classes do not
        if (path.length > 1 && !Modifier.isStatic(target.getModifiers())) {
            outsideClass = Class.forName(path[0]).newInstance();
        }
        Constructor constructor = null;
        // Stops at the first constructor whose only parameter is the outer instance, or with no
        // parameters when there is none. Otherwise the last constructor seen is used.
        for (Constructor<?> c : target.getDeclaredConstructors()) {
            constructor = c;
            int parameterCount = c.getParameterTypes().length;
            if(parameterCount == (outsideClass != null ? 1 : 0)) break;
        }
        // Reached only when the class declares no constructors at all.
        if (constructor == null) return null;
        constructor.setAccessible(true);
        if (outsideClass != null)
            return (T) constructor.newInstance(outsideClass);
        else
            return (T) constructor.newInstance();
    }

    /**
     * Walks the tree depth-first and builds a dotted name from the directory names. The first call
     * passes "" so the top directory's name gets no leading dot. For example, com/app/Foo.class
     * becomes "com.app.Foo". Files without a .class ending are added under their full file name.
     */
    private static void populateFiles(File curPath, List<String> paths, String parrentPath) {

        if (curPath.isDirectory()) {
            for (File f : curPath.listFiles()) {
                if ("".equals(parrentPath))
                    populateFiles(f, paths, curPath.getName());
                else
                    populateFiles(f, paths, parrentPath + "." + curPath.getName());
            }
        } else {
            String name = curPath.getName();
            if( name.endsWith(".class") ){
                name = name.substring(0, name.length() - ".class".length());
            }
                if ("".equals(parrentPath))
                    paths.add(name);
                else
                    paths.add(parrentPath + "." + name);
        }
    }

    /**
     * Each resource root whose path contains "bin", "classes" or "retrolambda" is scanned, and
     * every top-level entry is handed to populateFiles with an empty parent. Only names that start
     * with the app's package name are kept. Roots that match none of these words are skipped
     * entirely.
     */
    public static List<String> getAllClasses2(Context sourceContext) throws PackageManager.NameNotFoundException, IOException {
        String packageName = sourceContext.getPackageName();

        List<String> paths = new ArrayList<>();
        // Asking the context class loader for resources named "" returns its root locations.
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("");
        Logger.d("VdDB", "urls  "+urls.hasMoreElements(), true);
        while (urls.hasMoreElements()) {
            List<String> allClass = new ArrayList<>();
            URL res = urls.nextElement();
            String classDirectoryName = res.getFile();
            Logger.d("VdDB", "classDirectoryName "+classDirectoryName, true);
            if (!classDirectoryName.contains("bin") && !classDirectoryName.contains("classes") && !classDirectoryName.contains("retrolambda")) continue;
            File classDirectory = new File(classDirectoryName);
            for (File path : classDirectory.listFiles()){
                populateFiles(path, allClass, "");
            }
            for(String className : allClass){
                Logger.d("VdDB", "className "+className, true);
                if(!className.startsWith(packageName)) continue;
                paths.add(className);
            }

        }

        return paths;
    }
}
