// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.updatesession;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.TransferStatus;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

public class FileTypes {

   /** Whether a file is pushed by the client or pulled by the server. */
   public static final class SourceType extends ApiEnumeration<SourceType> {
      private static final long serialVersionUID = 1L;

      public static final SourceType PUSH = new SourceType("PUSH");

      /**
       * The library also knows NONE and PULL; here, valueOf of either gives a new unknown value
       * instead of a constant.
       */
      private static final SourceType[] VALUES = { PUSH };

      private SourceType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static SourceType valueOf(String name) {
         for (SourceType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new SourceType(name);
      }
   }

   public static class AddSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private SourceType sourceType;
      private TransferEndpoint sourceEndpoint;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public SourceType getSourceType() {
         return sourceType;
      }

      public void setSourceType(SourceType sourceType) {
         this.sourceType = sourceType;
      }

      public TransferEndpoint getSourceEndpoint() {
         return sourceEndpoint;
      }

      public void setSourceEndpoint(TransferEndpoint sourceEndpoint) {
         this.sourceEndpoint = sourceEndpoint;
      }
   }

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private TransferStatus status;
      private TransferEndpoint uploadEndpoint;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public TransferStatus getStatus() {
         return status;
      }

      public void setStatus(TransferStatus status) {
         this.status = status;
      }

      public TransferEndpoint getUploadEndpoint() {
         return uploadEndpoint;
      }

      public void setUploadEndpoint(TransferEndpoint uploadEndpoint) {
         this.uploadEndpoint = uploadEndpoint;
      }
   }

   public static class ProbeResult implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private Status status;

      public Status getStatus() {
         return status;
      }

      public void setStatus(Status status) {
         this.status = status;
      }

      public static final class Status extends ApiEnumeration<Status> {
         private static final long serialVersionUID = 1L;

         public static final Status UNKNOWN_ERROR = new Status("UNKNOWN_ERROR");

         /**
          * The library's probe statuses also include SUCCESS and others; here, valueOf of any name
          * but UNKNOWN_ERROR gives a new unknown value.
          */
         private static final Status[] VALUES = { UNKNOWN_ERROR };

         private Status(String name) {
            super(name);
         }

         /** The constant of that name, or a value of that name that this binding does not know. */
         public static Status valueOf(String name) {
            for (Status v : VALUES) {
               if (v.name().equals(name)) {
                  return v;
               }
            }
            return new Status(name);
         }
      }
   }

   public static class ValidationError implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private LocalizableMessage errorMessage;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public LocalizableMessage getErrorMessage() {
         return errorMessage;
      }

      public void setErrorMessage(LocalizableMessage errorMessage) {
         this.errorMessage = errorMessage;
      }
   }

   public static class ValidationResult implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private Boolean hasErrors;
      private List<ValidationError> invalidFiles;
      private Set<String> missingFiles;

      public Boolean getHasErrors() {
         return hasErrors;
      }

      public void setHasErrors(Boolean hasErrors) {
         this.hasErrors = hasErrors;
      }

      public List<ValidationError> getInvalidFiles() {
         return invalidFiles;
      }

      public void setInvalidFiles(List<ValidationError> invalidFiles) {
         this.invalidFiles = invalidFiles;
      }

      public Set<String> getMissingFiles() {
         return missingFiles;
      }

      public void setMissingFiles(Set<String> missingFiles) {
         this.missingFiles = missingFiles;
      }
   }
}
