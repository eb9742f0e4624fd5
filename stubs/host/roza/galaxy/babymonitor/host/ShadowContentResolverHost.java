/*
 * Host stand-in (Robolectric shadow) for android.content.ContentResolver, on top of Robolectric's
 * own: as on a phone, a persistable grant that the folder picker did not give (no read or write
 * flag) is refused with a SecurityException.
 */
package roza.galaxy.babymonitor.host;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowContentResolverHost extends ShadowContentResolver {
	@Implementation
	@Override
	protected void takePersistableUriPermission(Uri uri, int modeFlags) {
		// Only the mode flags are checked in this stub; Android instead refuses when no
		// persistable grant exists for this Uri.
		if ((modeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) == 0)
			throw new SecurityException("No persistable permission grants found for " + uri);
		super.takePersistableUriPermission(uri, modeFlags);
	}
}
