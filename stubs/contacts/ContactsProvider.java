/*
 * Stand-in for the device's contacts: holds phone rows (lookup key, display name, number) and
 * answers queries on a single phone-row URI of com.android.contacts and on a picker-session URI of
 * com.android.contacts.picker.sessions, with the columns asked for.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    public static final String SESSIONS = "com.android.contacts.picker.sessions";
    private static final List<String> COLUMNS = List.of(Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME_PRIMARY, Phone.NUMBER);
    private final List<String[]> rows = new ArrayList<>();
    private final List<long[]> sessions = new ArrayList<>();

    /** Adds a phone row and returns its single-pick URI. */
    public Uri addPhone(String lookupKey, String name, String number) {
        rows.add(new String[] {lookupKey, name, number});
        return ContentUris.withAppendedId(Phone.CONTENT_URI, rows.size() - 1);
    }

    /** Opens a picker session over the given phone rows and returns its URI. */
    public Uri session(Uri... phones) {
        sessions.add(Arrays.stream(phones).mapToLong(ContentUris::parseId).toArray());
        return ContentUris.withAppendedId(Uri.parse("content://" + SESSIONS), sessions.size() - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        long id = ContentUris.parseId(uri);
        long[] picked = SESSIONS.equals(uri.getAuthority()) ? sessions.get((int) id) : new long[] {id};
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long row : picked) {
            String[] values = new String[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = rows.get((int) row)[COLUMNS.indexOf(projection[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
