/*
 * Per-image operations, each keyed by the image URI: length, opening a descriptor in an access
 * mode, deletion and whether it is allowed, name, MIME type and path.
 */
package im.memori.hidely.provider;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public interface StreamStrategy {
	long getLength(Uri imgUri);

	/**
	 * Throws FileNotFoundException when the URI cannot be opened in the requested mode.
	 */
	ParcelFileDescriptor openFile(Uri imgUri, String accessMode)
			throws FileNotFoundException;

	void delete(Uri imgUri);

	String getName(Uri imgUri);

	boolean canDelete(Uri imgUri);

	String getType(Uri imgUri);
	
	String getPath(Uri imgUri);
}
