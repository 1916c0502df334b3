package com.vmware.vise.reporting.service.data;

import java.io.File;

/**
 * A file the user can download.
 */
public class FileDownloadable implements Downloadable {
   private final File _file;

   public FileDownloadable(File file) {
      _file = file;
   }

   public File getFile() {
      return _file;
   }
}
