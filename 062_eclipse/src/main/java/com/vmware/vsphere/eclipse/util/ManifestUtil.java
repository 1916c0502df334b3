/*
 * Reads a project's MANIFEST.MF and copies its symbolic name, version and vendor into a
 * ManifestInfo, preferring the copy under the source folder over the one under the build folder.
 * Any failure while reading is swallowed, so callers get the values assigned before the failure,
 * or the defaults.
 */
package com.vmware.vsphere.eclipse.util;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ManifestUtil {
	public static final String MANIFEST_PATH = "/META-INF/MANIFEST.MF";
    private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName:";
    private static final String BUNDLE_VERSION = "Bundle-Version:";
    private static final String BUNDLE_VENDOR = "Bundle-Vendor:";

    /**
     * Read manifest file and return its values as a ManifestInfo.
     */
    public static ManifestInfo getInfo(final IProject project, final String sourcePath, final String buildPath) {
		final ManifestInfo manifestInfo = new ManifestInfo();
		final IFile srcManifest = project.getFile(sourcePath + MANIFEST_PATH);

		final IFile manifest;
		if (srcManifest.exists()) {
			manifest = srcManifest;
			// Only the source copy is recorded; when the build copy is used, manifestFile stays
			// null.
			manifestInfo.manifestFile = srcManifest; 		// from source folder
		} else {
			manifest = project.getFile(buildPath + MANIFEST_PATH);
		}

		if (manifest != null) {
			InputStream stream = null;
			try {
				stream = manifest.getContents();
				final String text = StringUtil.fromStream(stream);

				manifestInfo.symbolicName = StringUtil.getPropertyValue(text, BUNDLE_SYMBOLIC_NAME);
				// An absent key yields "" here, replacing the 1.0.0 default, not keeping it.
				manifestInfo.version = StringUtil.getPropertyValue(text, BUNDLE_VERSION);
				manifestInfo.vendor = StringUtil.getPropertyValue(text, BUNDLE_VENDOR);
			} catch (final Exception e) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (final IOException e) {
					}
				}
			}
		}

		return manifestInfo;
    }
}
