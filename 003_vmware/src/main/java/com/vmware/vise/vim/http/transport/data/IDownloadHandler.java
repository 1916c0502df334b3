package com.vmware.vise.vim.http.transport.data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A handler of the file downloads of some paths.
 */
public interface IDownloadHandler {
   /**
    * @return whether the handler serves the download of the path
    */
   boolean canHandleDownloadRequest(HttpServletRequest request, String downloadPath);

   /**
    * Writes the file to the response.
    */
   void download(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
