/*
 * Host stand-in for the phone's external storage documents provider
 * (com.android.externalstorage.documents): documents of the "primary" volume are files under the
 * external storage folder, so a picked tree can have documents created, written and deleted.
 */
package roza.galaxy.babymonitor.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";

	private static File fileOf(String documentId) throws FileNotFoundException {
		String[] split = documentId.split(":", 2);
		if (!"primary".equals(split[0]))
			throw new FileNotFoundException("no volume " + split[0]);
		return new File(Environment.getExternalStorageDirectory(), split.length > 1 ? split[1] : "");
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
		String documentId = DocumentsContract.getDocumentId(uri);
		Bundle out = new Bundle();
		try {
			if ("android:createDocument".equals(method)) {
				File parent = fileOf(documentId);
				String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
				// An existing name fails here, where the phone's documents provider picks a new
				// unique name.
				if (!parent.isDirectory() && !parent.mkdirs() || !new File(parent, name).createNewFile())
					throw new IllegalStateException("Failed to create " + name);
				String childId = documentId.endsWith(":") ? documentId + name : documentId + "/" + name;
				out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, childId));
			} else if ("android:deleteDocument".equals(method)) {
				if (!fileOf(documentId).delete())
					throw new IllegalStateException("Failed to delete " + documentId);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// query always gives null here, unlike the phone's documents provider, which answers with
		// a cursor of document rows.
		return null;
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
