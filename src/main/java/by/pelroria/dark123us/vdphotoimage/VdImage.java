package by.pelroria.dark123us.vdphotoimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import by.pelroria.dark123us.vdutils.VdFiles;
import by.pelroria.dark123us.vdutils.VdLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VdImage {
    /**
     * Default logger built with no settings; setLog replaces it and returns this so calls can be
     * chained.
     */
    private VdLog log = new VdLog.Builder().build();

    public VdImage setLog(VdLog vdLog) {
        log = vdLog;
        return this;
    }

    /**
     * Both sides default to 0.
     */
    public static class Rect {    // структура данных данных о размере

        public int width = 0;
        public int height = 0;
    }

    /**
     * Вычисляет размер изображения если подогнать под необходимый
     *
     * @param w - требуемая ширина
     * @param h - требуемая высота
     * @param width - рельная ширина
     * @param height - реальная высота
     * @return Rect.height и Rect.width новый размер
     */
    public static Rect stretch(int w, int h, int width, int height){
        // Stays null when any of the four sizes is zero, so callers get null instead of a Rect.
        Rect r = null;
        if ((h != 0) && (w != 0) && (width != 0) && (height != 0)) {
            r = new Rect();
            float maxW = w;
            float maxH = h;
            float rel = ((float) width) / ((float) height);

            r.height = h;
            r.width = w;
            // Keeps the image's aspect ratio and covers the requested box: one side equals the
            // request and the other grows. For a 100x100 box, a 400x200 image gives 200x100 and a
            // 200x400 image gives 100x200. The int casts truncate.
            if ((maxW / maxH) < rel){
                r.width = (int) (maxH * rel);
            } else {
                r.height = (int) (maxW / rel);
            }
        }
        return r;
    }
    /**
     *
     * @param img - Изображение в Bitmap
     * @param path - путь куда сохранить на устройстве
     */
    public String save(Bitmap img, String path){

        return save(img, path, 100);
    }
    /**
     *
     * @param img - Изображение в Bitmap
     * @param path - путь куда сохранить на устройстве
     */
    public String save(Bitmap img, String path, int quality){

        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();

        // Only the upper bound is clamped.
        if (quality > 100) {
            quality = 100;
        }
        try {
            img.compress(Bitmap.CompressFormat.JPEG, quality, bitmapStream);
            byte[] b = bitmapStream.toByteArray();
            File file = new File(path);
            file.createNewFile();
            // With append false, any existing file at path is overwritten.
            try (FileOutputStream fos = new FileOutputStream(file,false)) {
                fos.write(b);
            }
            // Returns Base64 of the same JPEG bytes written to disk, or "" when any step throws.
            return Base64.encodeToString(b, Base64.DEFAULT);
        } catch (Exception e) {
            log.e(e);
        }
        return "";
    }

    /**
     *
     * @param image - исходное изображение
     * @param w - ширина битмап
     * @param h - высота битмап
     * @return новое битмап изображение согласно новым размерам
     */
    public Bitmap resizeImage(final Bitmap image, int w, int h) {

        // w, h and both image sides must be non-zero, otherwise stretch returns null.
        Rect r = stretch(w, h, image.getWidth(), image.getHeight());

        return Bitmap.createScaledBitmap(image, r.width, r.height, false);
    }

    /**
     *    Вычисляет параметры и загружает битпам в соответствии с этими параметрами
     * @param path
     * @param reqWidth
     * @param reqHeight
     */
    public Bitmap getImage(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        Rect r = stretch(reqWidth, reqHeight, options.outWidth, options.outHeight);

        options.inJustDecodeBounds = false;
        options.inScaled=true;
        options.inPurgeable=true;

        // Decodes at full resolution; the downscale is done only by createScaledBitmap.
        Bitmap image = BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file gives null, as decodeFile does.
        if (image == null) return null;

        return Bitmap.createScaledBitmap(image, r.width, r.height, false);
    }

    /**
     * Декоди рует изображение с жесткого диска в BASE64
     * @param path путь к файлу
     * @return BASE64
     * @throws IOException
     */
    public String getBase64(String path) throws IOException {
        return getBase64(path, 100);
    }

    /**
     * Декоди рует изображение с жесткого диска в BASE64
     * @param path путь к файлу
     * @return BASE64
     * @throws IOException
     */
    public String getBase64(String path, int quality) throws IOException {
        // The file is decoded and re-encoded as JPEG, so the result is not the file's original
        // bytes.
        Bitmap bitmap = load(path);
        if (bitmap == null) throw new IOException("Not a decodable image: " + path);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality/*кач*/, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }
    /**
     * Загружает изображение
     */
    public Bitmap load(String path) throws IOException {
        byte[] fileBytes = VdFiles.loadFromFile(path);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
    }
}
