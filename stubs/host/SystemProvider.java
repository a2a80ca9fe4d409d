package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Android's system providers (contacts, SMS, media), which Robolectric lacks: a
 * small SQLite-backed ContentProvider, one in-memory database per authority. A table is named
 * after the URI's path without a trailing row id (content://media/external/images/media is
 * external_images_media; every content://sms URI is the table sms, and content://sms/FOLDER
 * stands for the messages of that type). Tables and columns come into being as rows use them.
 */
public class SystemProvider extends ContentProvider {

	public static final String[] AUTHORITIES = { "com.android.contacts", "sms", "media" };
	private static final String[] SMS_FOLDERS = { "all", "inbox", "sent", "draft", "outbox" };
	private static final Pattern MISSING = Pattern.compile("no such (table|column): (\\S+)");

	private SQLiteDatabase db;

	/** Registers a new, empty provider for each authority. */
	public static void register() {
		for (String authority : AUTHORITIES) {
			Robolectric.setupContentProvider(SystemProvider.class, authority);
		}
	}

	@Override
	public boolean onCreate() {
		// An in-memory database, so rows last only as long as this provider instance, unlike
		// Android's system providers, which keep them on the device's storage.
		db = SQLiteDatabase.create(null);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, unlike Android's contacts, SMS and media providers, which give
		// a MIME type for the URIs they serve.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		int folder = smsFolder(uri);
		if (folder > 0 && !row.containsKey("type")) {
			row.put("type", folder);
		}
		String table = table(uri);
		addColumn(table, "_id"); // creates the table: a row may hold no column, as a raw contact does
		for (String column : row.keySet()) {
			addColumn(table, column);
		}
		long id = db.insertOrThrow(table, "_id", row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		String[] argArray = args.toArray(new String[0]);
		while (true) {
			try {
				return db.query(table(uri), projection, where, argArray, null, null, sortOrder);
			} catch (SQLiteException e) {
				if (!createMissing(uri, e)) {
					return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
				}
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		for (String column : values.keySet()) {
			addColumn(table(uri), column);
		}
		while (true) {
			try {
				return db.update(table(uri), values, where, args.toArray(new String[0]));
			} catch (SQLiteException e) {
				if (!createMissing(uri, e)) {
					return 0;
				}
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		while (true) {
			try {
				return db.delete(table(uri), where, args.toArray(new String[0]));
			} catch (SQLiteException e) {
				if (!createMissing(uri, e)) {
					return 0;
				}
			}
		}
	}

	private String table(Uri uri) {
		if ("sms".equals(uri.getAuthority())) {
			return "sms";
		}
		StringBuilder name = new StringBuilder();
		for (String segment : uri.getPathSegments()) {
			if (!segment.matches("\\d+")) {
				name.append(name.length() == 0 ? "" : "_").append(segment);
			}
		}
		return name.length() == 0 ? "root" : name.toString();
	}

	private static int smsFolder(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (!"sms".equals(uri.getAuthority()) || segments.isEmpty()) {
			return 0;
		}
		return Math.max(0, Arrays.asList(SMS_FOLDERS).indexOf(segments.get(0)));
	}

	/** The selection, narrowed to the row id and the SMS folder that the URI names. */
	private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
		StringBuilder where = new StringBuilder();
		if (selection != null && selection.length() > 0) {
			where.append("(").append(selection).append(")");
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		String last = uri.getLastPathSegment();
		if (last != null && last.matches("\\d+")) {
			where.append(where.length() == 0 ? "" : " AND ").append("_id=?");
			args.add(last);
		}
		int folder = smsFolder(uri);
		if (folder > 0) {
			where.append(where.length() == 0 ? "" : " AND ").append("type=?");
			args.add(String.valueOf(folder));
		}
		return where.length() == 0 ? null : where.toString();
	}

	/** Creates the table or column that the error names; false when it names neither. */
	private boolean createMissing(Uri uri, SQLiteException e) {
		Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
		if (!m.find() || m.group(1).equals("table")) {
			return false;
		}
		return addColumn(table(uri), m.group(2));
	}

	private boolean addColumn(String table, String column) {
		db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		Cursor info = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
		try {
			while (info.moveToNext()) {
				if (info.getString(1).equalsIgnoreCase(column)) {
					return false;
				}
			}
		} finally {
			info.close();
		}
		db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column + "\"");
		return true;
	}
}
