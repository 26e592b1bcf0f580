// Stand-in for the easyphotopicker image picker (EasyImage), which no registry serves: it opens a chooser
// of the gallery and the camera, and hands the picked picture back as a file in the configured folder.
package easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class EasyImage {

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    /** The request code of the chooser; handleActivityResult ignores every other code. */
    public static final int REQ_PICK_PICTURE_FROM_CHOOSER = 0x1e1a;

    private static final String PREFS = "easyimage_config";
    private static final String KEY_FOLDER = "folderName";
    private static final String KEY_IN_PICTURES = "inRootPictures";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CAMERA_FILE = "cameraFile";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    /** Where picked pictures are written: kept across process death while the chooser is open. */
    public static class Configuration {
        private final Context context;

        Configuration(Context context) {
            this.context = context;
        }

        public Configuration setImagesFolderName(String folderName) {
            prefs(context).edit().putString(KEY_FOLDER, folderName).commit();
            return this;
        }

        public Configuration saveInRootPicturesDirectory() {
            prefs(context).edit().putBoolean(KEY_IN_PICTURES, true).commit();
            return this;
        }
    }

    static File imagesFolder(Context context) {
        SharedPreferences p = prefs(context);
        String name = p.getString(KEY_FOLDER, "EasyImage");
        File root = p.getBoolean(KEY_IN_PICTURES, false)
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : context.getCacheDir();
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        File cameraFile = new File(imagesFolder(activity), "camera-" + UUID.randomUUID() + ".jpg");
        prefs(activity).edit().putInt(KEY_TYPE, type).putString(KEY_CAMERA_FILE, cameraFile.getPath()).commit();

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, chooserTitle);

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri out = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", cameraFile);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, out);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (IllegalArgumentException noProvider) {
            // without a file provider the camera hands back its thumbnail in the result's extras
        }
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        activity.startActivityForResult(chooser, REQ_PICK_PICTURE_FROM_CHOOSER);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_CHOOSER) return;
        SharedPreferences p = prefs(activity);
        int type = p.getInt(KEY_TYPE, 0);
        File cameraFile = new File(p.getString(KEY_CAMERA_FILE, ""));
        boolean fromGallery = data != null && data.getData() != null;
        ImageSource source = fromGallery ? ImageSource.GALLERY : ImageSource.CAMERA;

        if (resultCode != Activity.RESULT_OK) {
            if (cameraFile.exists() && cameraFile.length() == 0) cameraFile.delete();
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            if (fromGallery) {
                callbacks.onImagePicked(copyIntoFolder(activity, data.getData()), source, type);
            } else {
                if (!cameraFile.exists() || cameraFile.length() == 0) {
                    Object thumb = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
                    if (!(thumb instanceof Bitmap)) throw new FileNotFoundException("the camera returned no picture");
                    try (OutputStream out = new FileOutputStream(cameraFile)) {
                        ((Bitmap) thumb).compress(Bitmap.CompressFormat.JPEG, 95, out);
                    }
                }
                callbacks.onImagePicked(cameraFile, source, type);
            }
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    /** Copies the picked content into the images folder, keeping its kind of file in the name. */
    private static File copyIntoFolder(Context context, Uri uri) throws Exception {
        String ext = null;
        String mime = context.getContentResolver().getType(uri);
        if (mime != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (ext == null) ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (ext == null || ext.isEmpty()) ext = "jpg";
        File out = new File(imagesFolder(context), "picked-" + UUID.randomUUID() + "." + ext.toLowerCase());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        return out;
    }
}
