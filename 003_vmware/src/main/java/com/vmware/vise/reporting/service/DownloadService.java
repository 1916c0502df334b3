package com.vmware.vise.reporting.service;

import com.vmware.vise.reporting.service.data.Downloadable;
import com.vmware.vise.reporting.service.data.FileDownloadable;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps what users can download, by id.
 */
public class DownloadService {
   private final Map<String, Downloadable> _downloadables =
         new ConcurrentHashMap<String, Downloadable>();

   /**
    * Makes the file downloadable.
    *
    * @return its id
    */
   public String createUrl(FileDownloadable downloadable) {
      String id = UUID.randomUUID().toString();
      _downloadables.put(id, downloadable);
      return id;
   }

   /**
    * Drops the downloadable of the id (and deletes its file).
    *
    * @return false when the id is unknown or the file could not be deleted
    */
   public boolean deleteDownloadable(String id) {
      Downloadable downloadable = _downloadables.remove(id);
      if (downloadable == null) {
         return false;
      }
      if (downloadable instanceof FileDownloadable) {
         return !((FileDownloadable) downloadable).getFile().exists()
               || ((FileDownloadable) downloadable).getFile().delete();
      }
      return true;
   }
}
