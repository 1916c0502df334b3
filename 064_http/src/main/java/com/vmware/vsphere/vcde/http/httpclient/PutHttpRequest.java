/*
 * A PUT request that can carry a file body and an expect-continue flag, which defaults to true.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import java.io.File;
import java.net.URI;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

public class PutHttpRequest extends HttpRequest {

   /**
    * Null until a setFileEntity variant is called; each call replaces the previous entity.
    */
   private FileEntity fileEntity;
   private boolean expectContinue = true;

   public PutHttpRequest(URI uri) {
      super(uri, HttpRequest.Method.PUT);
   }

   /**
    * Set a file to upload as content, reporting upload progress to the listener.
    */
   public void setFileEntity(File file, ProgressReportingFileEntity.ProgressListener progressListener, boolean chunked) {
      fileEntity = new ProgressReportingFileEntity(file, progressListener);
      fileEntity.setChunked(chunked);
   }

   /**
    * Unlike the listener variant, this one sets the content type to application/octet-stream and
    * reports no progress. The progress variant sets no content type.
    */
   public void setFileEntity(File file, boolean chunked) {
      fileEntity = new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM);
      fileEntity.setChunked(chunked);
   }

   public void setExpectContinue(boolean expectContinue) {
      this.expectContinue = expectContinue;
   }

   public FileEntity getFileEntity() {
      return fileEntity;
   }

   public boolean getExpectContinue() {
      return expectContinue;
   }
}
