/*
 * Streams a file to the request body in reads of up to 1 MB. After each write it calls the
 * listener with the running byte total, so the last call reports the number of bytes sent.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.entity.FileEntity;

/** Custom FileEntity class that allows for progress reporting. */
public class ProgressReportingFileEntity extends FileEntity {

   private static final Logger logger = LoggerHelper.getLogger(ProgressReportingFileEntity.class.getName());
   private static final int BUFFER_SIZE_BYTES = 1048576; // 1MB
   /**
    * writeTo calls it without a null check, so it must be non-null.
    */
   private final ProgressListener listener;

   public interface ProgressListener {
      void setBytesTransferred(long bytesTransferred);
   }

   public ProgressReportingFileEntity(File file, ProgressListener listener) {
      super(file);
      this.listener = listener;
   }

   /** Write the file out to the request stream, reporting progress after each chunk. */
   @Override
   public void writeTo(final OutputStream out) throws IOException {
      // Starts from offset 0 on every call, so the entity can be written more than once and
      // progress restarts at zero each time. For example, a 2.5 MB file typically reports 1048576,
      // 2097152 and then 2621440 bytes.
      RandomAccessFile fileIn = new RandomAccessFile(file, "r");
      long bytesTransferred = 0L;
      try {
         fileIn.seek(0L);
         byte[] buffer = new byte[BUFFER_SIZE_BYTES];
         int bytesRead;
         while ((bytesRead = fileIn.read(buffer)) != -1) {
            bytesTransferred += bytesRead;
            out.write(buffer, 0, bytesRead);
            listener.setBytesTransferred(bytesTransferred);
         }
      } finally {
         // Close failures are logged and swallowed, so they do not replace an exception thrown
         // while copying.
         try {
            fileIn.close();
         } catch (IOException ex) {
            logger.warn(ex, "Failed to close file {0}", file);
         }
      }
   }
}
