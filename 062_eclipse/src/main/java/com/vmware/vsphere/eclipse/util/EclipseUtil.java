package com.vmware.vsphere.eclipse.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;

public class EclipseUtil {

	/**
	 * Convert uri of a resource into the path of the file in file system.
	 */
	public static IPath getFilePath(final String uri) throws IOException {
		// The bundle symbolic name is fixed here; a missing bundle is reported as an IOException
		// instead of a null return.
		final Bundle bundle = Platform.getBundle("com.vmware.vsphere.plugin_creator");
		if (bundle == null) {
			throw new IOException("Bundle not found! Activator.PLUGIN_ID = com.vmware.vsphere.plugin_creator");
		}
		// Resolves uri against the bundle root, e.g. "scripts/resources/NewView.mxml"; an absent
		// entry gives null.
		final URL fileUrl = FileLocator.find(bundle, new Path(uri), null);
		if (fileUrl == null) {
			throw new IOException("File not found: " + uri);
		}
		// toFileURL extracts the entry to the file system when the bundle is packed, so the result
		// can be opened as a java.io.File.
		final URL realUrl = FileLocator.toFileURL(fileUrl);
		final File file = new File(realUrl.getFile());
		final IPath path = new Path(file.getAbsolutePath());
		return path;
	}

	/**
	 * Return a package name of a file relative the source folder.
	 */
	public static String getPackage(IPath path) {
		// Drops the file name, then strips segments up to the first "com"; e.g.
		// /proj/src/com/a/V.mxml gives "com.a". Without a "com" segment the result is "".
		path = path.removeLastSegments(1);
		while (path.segmentCount() != 0) {
			if (path.segment(0).equals("com"))
				break;
			path = path.removeFirstSegments(1);
		}

		String pkj;
		if (path.segmentCount() != 0) {
			pkj = path.toString().replace("/", ".");
		} else {
			pkj = "";
		}

		return pkj;
	}

	/**
	 * Open a file in Eclipse text editor by a given file.
	 */
	public static void openFileEditor(IFile file) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		try {
			IDE.openEditor(window.getActivePage(), file);
		} catch (PartInitException e) {
		}
	}

}
