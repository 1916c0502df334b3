package com.vmware.vise.reporting.service;

import com.vmware.vise.reporting.service.data.Downloadable;
import com.vmware.vise.reporting.service.data.FileDownloadable;
import com.vmware.vise.vim.http.transport.data.IDownloadHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps what users can download, by id; a file is downloaded at the path of its id below the
 * server's download route ({@code /download/<id>}).
 */
public class DownloadService implements IDownloadHandler {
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

   @Override
   public boolean canHandleDownloadRequest(HttpServletRequest request, String downloadPath) {
      return _downloadables.get(downloadPath) instanceof FileDownloadable;
   }

   /**
    * Writes the file whose id is the request's path below the download route.
    */
   @Override
   public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
      String id = request.getPathInfo().substring(1);
      File file = ((FileDownloadable) _downloadables.get(id)).getFile();
      response.setContentType("application/octet-stream");
      response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
      Files.copy(file.toPath(), response.getOutputStream());
   }
}
