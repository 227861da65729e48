/*
 * Documents here carry no metadata: query gives null, where a real documents provider answers with
 * a cursor holding columns such as display name and size, so code that reads a picked document's
 * name or size gets nothing back.
 */
package nl.evsalio.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the phone's document picker and the storage behind it: the user's documents are
 * files served by a content provider at content://host.documents/. add() puts a document in the
 * user's storage; pick() and create() play the user choosing one in the picker the app opened
 * with ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT (which makes the document, with the title
 * and type the app suggested); leave() closes the picker without a choice.
 */
public final class DocumentPicker {
    public static final String AUTHORITY = "host.documents";
    private static File folder;
    private static final Map<String, String> TYPES = new HashMap<>();

    private DocumentPicker() {}

    static void install(Application application) {
        try {
            folder = Files.createTempDirectory("host-documents").toFile();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        TYPES.clear();
        Robolectric.setupContentProvider(Provider.class, AUTHORITY);
    }

    public static Uri add(String name, String type, byte[] content) throws IOException {
        Files.write(new File(folder, name).toPath(), content);
        TYPES.put(name, type);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    public static byte[] read(Uri document) throws IOException {
        return Files.readAllBytes(new File(folder, document.getLastPathSegment()).toPath());
    }

    public static void pick(ActivityController<? extends Activity> controller, Uri document) {
        Intent request = Host.started(controller.get(), Intent.ACTION_OPEN_DOCUMENT);
        Host.back(controller, request, Activity.RESULT_OK, new Intent().setData(document));
    }

    public static Uri create(ActivityController<? extends Activity> controller) throws IOException {
        Intent request = Host.started(controller.get(), Intent.ACTION_CREATE_DOCUMENT);
        Uri document = add(request.getStringExtra(Intent.EXTRA_TITLE), request.getType(), new byte[0]);
        Host.back(controller, request, Activity.RESULT_OK, new Intent().setData(document));
        return document;
    }

    public static void leave(ActivityController<? extends Activity> controller, String action) {
        Host.back(controller, Host.started(controller.get(), action), Activity.RESULT_CANCELED, null);
    }

    public static final class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return TYPES.get(uri.getLastPathSegment()); }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!TYPES.containsKey(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}
