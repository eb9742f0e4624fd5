/*
 * Chooses where captured images, videos and audio recordings go and creates the target file or
 * document for them. The chosen location is a tree URI string kept in default shared preferences,
 * under "storageLocation" for images and video and "storageLocationAudio" for audio.
 * createMediaUri builds a timestamped name with a format-specific extension, and createDocumentUri
 * creates a document with the matching MIME type in that tree; createMediaFile does the same for
 * plain files in fixed directories. getFileFromUri maps document and tree URIs from the
 * external-storage, downloads and media providers back to File paths. If document creation fails
 * with an argument, state or permission error, the saved location for that media type is cleared.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import roza.galaxy.babymonitor.R;

public class FileStorage {
	/**
	 * Supplies the content resolver, shared preferences and string resources; it is held for the
	 * whole life of this object.
	 */
	private final Context context;

	public FileStorage(Context context) {
		this.context = context;
	}

	/**
	 * Creates a new document in the saved tree for this media type and returns its URI. If no
	 * location is saved, the empty Uri is returned unchanged and nothing is created, so callers
	 * must check for it. On argument, state or permission errors, such as lost access to the tree,
	 * the saved location is reset to "" before rethrowing, so the next call takes the empty path
	 * instead of failing the same way again.
	 */
	private Uri createDocumentUri(final String filename, MediaTypes.MediaType mediaType, int format) throws IOException {
		try {
			Uri storageUri = getStorageUri(mediaType);
			if (storageUri.toString().isEmpty())
				return storageUri;
			// A tree URI cannot be passed as a parent directly; buildDocumentUriUsingTree turns
			// the tree's root id into a document URI that createDocument accepts.
			Uri childUri = DocumentsContract.buildDocumentUriUsingTree(storageUri, DocumentsContract.getTreeDocumentId(storageUri));
			Uri doc = DocumentsContract.createDocument(context.getContentResolver(), childUri, getMimeType(mediaType, format), filename);
			// A null result means the provider did not create the document, and this is turned
			// into an IOException for the caller.
			if (doc == null)
				throw new IOException();
			return doc;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			AppLog.exception(e);
			setStorageLocation("", mediaType);
			throw e;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			AppLog.exception(e);
			setStorageLocation("", mediaType);
			throw e;
		} catch (SecurityException e) {
			e.printStackTrace();
			AppLog.exception(e);
			setStorageLocation("", mediaType);
			throw e;
		}
	}
	/**
	 * Maps MediaRecorder output-format constants to file extensions, and any unmatched value falls
	 * back to the MPEG_4 extension ".m4a". The cases mirror getAudioMimeType, so a file's name and
	 * its MIME type agree.
	 */
	private String getAudioExtension(int fileFormat) {
		String extension;
		switch (fileFormat) {
			case MediaRecorder.OutputFormat.THREE_GPP:
				extension = ".3gp";
				break;
			case MediaRecorder.OutputFormat.MPEG_2_TS:
				extension = ".ts";
				break;
			case MediaRecorder.OutputFormat.WEBM:
				extension = ".webm";
				break;
			case MediaRecorder.OutputFormat.OGG:
				extension = ".oga";
				break;
			case MediaRecorder.OutputFormat.AAC_ADTS:
				extension = ".aac";
				break;
			case MediaRecorder.OutputFormat.RAW_AMR:
				extension = ".3ga";
				break;
			case MediaRecorder.OutputFormat.AMR_WB:
				extension = ".awb";
				break;
			case MediaRecorder.OutputFormat.MPEG_4:
			default:
				extension = ".m4a";
				break;
		}
		return extension;
	}
	/**
	 * MIME counterpart of getAudioExtension, with the same cases and "audio/mp4" as the fallback.
	 */
	private String getAudioMimeType(int fileFormat) {
		String mime;
		switch (fileFormat) {
			case MediaRecorder.OutputFormat.THREE_GPP:
				mime = "audio/3gpp";
				break;
			case MediaRecorder.OutputFormat.MPEG_2_TS:
				mime = "audio/mpeg";
				break;
			case MediaRecorder.OutputFormat.WEBM:
				mime = "audio/webm";
				break;
			case MediaRecorder.OutputFormat.OGG:
				mime = "audio/ogg";
				break;
			case MediaRecorder.OutputFormat.AAC_ADTS:
				mime = "audio/aac";
				break;
			case MediaRecorder.OutputFormat.RAW_AMR:
				mime = "audio/AMR";
				break;
			case MediaRecorder.OutputFormat.AMR_WB:
				mime = "audio/AMR-WB";
				break;
			case MediaRecorder.OutputFormat.MPEG_4:
			default:
				mime = "audio/mp4";
				break;
		}
		return mime;
	}
	/**
	 * Returns the DISPLAY_NAME of the first matching row, or null when the query yields no cursor
	 * or no rows. The finally block closes the cursor even if getColumnIndexOrThrow throws.
	 */
	private String queryDisplayName(final Uri uri, final String selection, final String[] selectionArgs) {
		final String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, proj, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}
	/**
	 * Here format is the ordinal of a Bitmap.CompressFormat, not a MediaRecorder constant. For
	 * example, PNG.ordinal() gives ".png", and any unmatched value gives ".jpg".
	 */
	private String getImageExtension(int format) {
		String extension;
		if (format == Bitmap.CompressFormat.JPEG.ordinal())
			extension = ".jpg";
		else if (format == Bitmap.CompressFormat.PNG.ordinal())
			extension = ".png";
		else if (format == Bitmap.CompressFormat.WEBP.ordinal())
			extension = ".webp";
		else
			extension = ".jpg";
		return extension;
	}
	/**
	 * Uses the same ordinal scheme as getImageExtension, with "image/jpeg" as the fallback.
	 */
	private String getImageMimeType(int format) {
		String mime;
		if (format == Bitmap.CompressFormat.JPEG.ordinal())
			mime = "image/jpeg";
		else if (format == Bitmap.CompressFormat.PNG.ordinal())
			mime = "image/png";
		else if (format == Bitmap.CompressFormat.WEBP.ordinal())
			mime = "image/webp";
		else
			mime = "image/jpeg";
		return mime;
	}
	/**
	 * Dispatches on the media type; any type other than image, video or audio gets an empty MIME
	 * string.
	 */
	private String getMimeType(MediaTypes.MediaType mediaType, int format) {
		String mime;
		switch (mediaType) {
			default:
				mime = "";
				break;
			case image:
				mime = getImageMimeType(format);
				break;
			case video:
				mime = getVideoMimeType(format);
				break;
			case audio:
				mime = getAudioMimeType(format);
				break;
		}
		return mime;
	}
	/**
	 * An unset preference parses to an empty Uri, which createDocumentUri detects through
	 * toString().isEmpty().
	 */
	private Uri getStorageUri(MediaTypes.MediaType mediaType) {
		return Uri.parse(getStorageLocation(mediaType));
	}
	/**
	 * Differs from the audio mapping: OGG gives ".ogg", and AAC_ADTS has no case of its own, so it
	 * falls through to ".mp4".
	 */
	private String getVideoExtension(int fileFormat) {
		String extension;
		switch (fileFormat) {
			case MediaRecorder.OutputFormat.THREE_GPP:
				extension = ".3gp";
				break;
			case MediaRecorder.OutputFormat.MPEG_2_TS:
				extension = ".ts";
				break;
			case MediaRecorder.OutputFormat.WEBM:
				extension = ".webm";
				break;
			case MediaRecorder.OutputFormat.OGG:
				extension = ".ogg";
				break;
			case MediaRecorder.OutputFormat.RAW_AMR:
				extension = ".3ga";
				break;
			case MediaRecorder.OutputFormat.AMR_WB:
				extension = ".awb";
				break;
			case MediaRecorder.OutputFormat.MPEG_4:
			default:
				extension = ".mp4";
				break;
		}
		return extension;
	}
	/**
	 * MIME counterpart of getVideoExtension, with the same cases and "video/mp4" as the fallback.
	 */
	private String getVideoMimeType(int fileFormat) {
		String mime;
		switch (fileFormat) {
			case MediaRecorder.OutputFormat.THREE_GPP:
				mime = "video/3gpp";
				break;
			case MediaRecorder.OutputFormat.MPEG_2_TS:
				mime = "video/MP2T";
				break;
			case MediaRecorder.OutputFormat.WEBM:
				mime = "video/webm";
				break;
			case MediaRecorder.OutputFormat.OGG:
				mime = "video/ogg";
				break;
			case MediaRecorder.OutputFormat.RAW_AMR:
				mime = "video/AMR";
				break;
			case MediaRecorder.OutputFormat.AMR_WB:
				mime = "video/AMR-WB";
				break;
			case MediaRecorder.OutputFormat.MPEG_4:
			default:
				mime = "video/mp4";
				break;
		}
		return mime;
	}

	/**
	 * Reverse-maps a provider URI to a File by best effort, and returns null for an unknown
	 * authority or an id it cannot split. The tree flag chooses between the tree document id and
	 * the document id. For example, the tree id "primary:DCIM/Camera" splits into type "primary"
	 * and name "DCIM/Camera", which gives DCIM/Camera under the external storage directory.
	 */
	public File getFileFromUri(final Uri uri, boolean tree) {
		File file = null;
		final String authority = uri.getAuthority();
		if ("com.android.externalstorage.documents".equals(authority)) {
			String docId;
			if (tree) docId = DocumentsContract.getTreeDocumentId(uri);
			else docId = DocumentsContract.getDocumentId(uri);
			String[] split = docId.split(":");
			// "home:" has an empty name part, and split drops the trailing empty string, leaving a
			// length of 1, so it is matched here as the Documents directory itself.
			if (docId.equalsIgnoreCase("home:"))
				file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			else if (split.length >= 2) {
				String type = split[0];
				String name = split[1];
				// ..and try to reconstruct the path using some heuristics
				File baseDir = null;
				// The volume roots are only scanned when the type is neither "home" nor "primary".
				// Each root is tested for a child with the same name, and the first one that
				// exists is used.
				File[] files = new File("/storage").listFiles();
				if (type.equalsIgnoreCase("home")) {
					File publicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
					baseDir = new File(publicPath, name);
				} else if (type.equalsIgnoreCase("primary")) {
					File publicPath = Environment.getExternalStorageDirectory();
					baseDir = new File(publicPath, name);
				}
				if (files != null) {
					// The baseDir == null condition ends the scan at the first hit, and it skips
					// the scan entirely when a "home" or "primary" path was already set.
					for (int i = 0; i < files.length && baseDir == null; i++) {
						final File rootCandidate = new File(files[i], name);
						if (rootCandidate.exists())
							baseDir = rootCandidate;
					}
				}
				// As a last resort, the name becomes a relative File.
				if (baseDir == null)
					baseDir = new File(name);
				file = baseDir;
			}
		} else if ("com.android.providers.downloads.documents".equals(authority)) {
			if (tree) {
				String docId = DocumentsContract.getTreeDocumentId(uri);
				String[] split = docId.split(":");
				// The downloads root id maps to the public Downloads directory; for other ids the
				// part after the colon is resolved under Downloads, and the prefix is not used.
				if (docId.equalsIgnoreCase("downloads"))
					file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				else if (split.length >= 2) {
					String type = split[0];
					String name = split[1];
					File publicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					file = new File(publicPath, name);
				}
			} else {
				final String id = DocumentsContract.getDocumentId(uri);
				// These ids carry an absolute path after the prefix, so
				// "raw:/storage/emulated/0/Download/a.mp4" becomes that path.
				if (id.startsWith("raw:")) {
					final String path = id.replaceFirst("raw:", "");
					file = new File(path);
				} else {
					// Other download ids are resolved by their display name, which is placed under
					// the public Downloads directory.
					String name = queryDisplayName(uri, null, null);
					if (name != null) {
						File publicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						file = new File(publicPath, name);
					}
				}
			}
		} else if ("com.android.providers.media.documents".equals(authority)) {
			// Ids look like "image:42", which queries the images table with _id=42; other type
			// prefixes leave contentUri null and give no file. The name read back is a bare display
			// name, so the File is relative.
			final String docId = DocumentsContract.getDocumentId(uri);
			final String[] split = docId.split(":");
			final String type = split[0];
			Uri contentUri = null;
			switch (type) {
				case "image":
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					break;
				case "video":
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					break;
				case "audio":
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					break;
			}
			final String selection = "_id=?";
			// The part after the colon is bound to "_id=?" as an argument rather than joined into
			// the selection text.
			final String[] selectionArgs = new String[]{split[1]};
			final String path = contentUri == null ? null : queryDisplayName(contentUri, selection, selectionArgs);
			if (path != null)
				file = new File(path);
		}
		return file;
	}
	/**
	 * Returns a timestamped File in a fixed directory: for audio, a folder named by a string
	 * resource under external storage; for images and video, DCIM/Camera. It creates the
	 * directories but not the file. It returns null if the directory cannot be made, and also for
	 * any other media type.
	 */
	public File createMediaFile(MediaTypes.MediaType mediaType, int format) {
		boolean createDirectory;
		File directory;
		if (mediaType == MediaTypes.MediaType.audio) {
			directory = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.storageLocationAudio_default));
		} else {
			directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Camera");
		}
		// True only when the directory is missing and mkdirs fails, so an existing directory
		// counts as success.
		createDirectory = !directory.exists() && !directory.mkdirs();
		if (createDirectory) {
			AppLog.error("failed to create directory");
			return null;
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File mediaFile = null;
		switch (mediaType) {
			case image:
				// The extension comes from the format, giving a name such as
				// "<yyyyMMdd_HHmmss>.jpg" for JPEG.
				mediaFile = new File(directory.getPath() + File.separator + timeStamp + getImageExtension(format));
				break;
			case video:
				mediaFile = new File(directory.getPath() + File.separator + timeStamp + getVideoExtension(format));
				break;
			case audio:
				mediaFile = new File(directory.getPath() + File.separator + timeStamp + getAudioExtension(format));
				break;
		}
		return mediaFile;
	}
	/**
	 * Builds the same timestamped name as createMediaFile and creates it as a document in the
	 * saved tree. Any other media type gets an empty filename, and with no saved location the
	 * result is the empty Uri.
	 */
	public Uri createMediaUri(MediaTypes.MediaType mediaType, int format) throws IOException {
		// Create a media file name
		String timeStamp;
		// java.time needs API 26; older devices use SimpleDateFormat with the same pattern, so
		// both produce the same 15-character stamp.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
		} else {
			timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		}
		String filename = "";
		switch (mediaType) {
			case image:
				filename = timeStamp + getImageExtension(format);
				break;
			case video:
				filename = timeStamp + getVideoExtension(format);
				break;
			case audio:
				filename = timeStamp + getAudioExtension(format);
				break;
		}
		return createDocumentUri(filename, mediaType, format);
	}
	/**
	 * Returns "" when nothing is saved. Audio has its own key, while images and video share one.
	 */
	public String getStorageLocation(MediaTypes.MediaType mediaType) {
		// get preferred storage location uri from preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String storageLocationPreferencesKey = "storageLocation";
		if (mediaType == MediaTypes.MediaType.audio)
			storageLocationPreferencesKey = "storageLocationAudio";
		return sharedPref.getString(storageLocationPreferencesKey, "");
	}
	/**
	 * With nothing saved, the parsed empty Uri has no authority, so getFileFromUri matches no
	 * provider and returns null.
	 */
	public File getStorageDirectory(MediaTypes.MediaType mediaType) {
		// get preferred storage location uri from preferences
		return getFileFromUri(getStorageUri(mediaType), true);
	}
	/**
	 * Uses the same key choice as getStorageLocation. apply() writes asynchronously, and an empty
	 * string marks the location as unset.
	 */
	public void setStorageLocation(String uri, MediaTypes.MediaType mediaType) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		String storageLocationPreferencesKey = "storageLocation";
		if (mediaType == MediaTypes.MediaType.audio)
			storageLocationPreferencesKey = "storageLocationAudio";
		editor.putString(storageLocationPreferencesKey, uri).apply();
	}
}
