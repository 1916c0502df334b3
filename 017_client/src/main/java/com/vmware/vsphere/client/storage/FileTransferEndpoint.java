/*
 * Keeps a URL and a ticket; toString builds a JSON-shaped string and passes the ticket through
 * H5StorageUtil.overlay before printing it.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;

public class FileTransferEndpoint {
   public String url;
   public String ticket;

   public FileTransferEndpoint(String url, String ticket) {
      this.url = url;
      this.ticket = ticket;
   }

   public String toString() {
      // Overlay receives half the ticket length, so a 10-character ticket passes 5. A null ticket
      // skips the overlay call and prints as null inside the quotes.
      return String.format("{\"url\": \"%s\", \"ticket\": \"%s\"}",
                            this.url, this.ticket != null ?
                                      H5StorageUtil.overlay(
                                            this.ticket,
                                            this.ticket.length() / 2,
                                            '*') :
                                      null);

   }
}
