// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.downloadsession;

import java.io.Serializable;

import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

public class FileTypes {

   public static final class PrepareStatus extends ApiEnumeration<PrepareStatus> {
      private static final long serialVersionUID = 1L;

      public static final PrepareStatus PREPARED = new PrepareStatus("PREPARED");

      /**
       * Of the library's prepare states, only PREPARED is known here, so valueOf of any other,
       * such as "PREPARING" or "ERROR", gives a new unknown value instead of a constant.
       */
      private static final PrepareStatus[] VALUES = { PREPARED };

      private PrepareStatus(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static PrepareStatus valueOf(String name) {
         for (PrepareStatus v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new PrepareStatus(name);
      }
   }

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private Long size;
      private Long bytesTransferred;
      private PrepareStatus status;
      private TransferEndpoint downloadEndpoint;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Long getSize() {
         return size;
      }

      public void setSize(Long size) {
         this.size = size;
      }

      public Long getBytesTransferred() {
         return bytesTransferred;
      }

      public void setBytesTransferred(Long bytesTransferred) {
         this.bytesTransferred = bytesTransferred;
      }

      public PrepareStatus getStatus() {
         return status;
      }

      public void setStatus(PrepareStatus status) {
         this.status = status;
      }

      public TransferEndpoint getDownloadEndpoint() {
         return downloadEndpoint;
      }

      public void setDownloadEndpoint(TransferEndpoint downloadEndpoint) {
         this.downloadEndpoint = downloadEndpoint;
      }
   }
}
