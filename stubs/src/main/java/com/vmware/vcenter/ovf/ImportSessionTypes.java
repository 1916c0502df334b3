// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

public class ImportSessionTypes {

   /**
    * Unlike the enumerations the vAPI generator emits, each of which also has a Values enum and
    * getEnumValue(), this stub's SourceType has neither.
    */
   public static final class SourceType extends ApiEnumeration<SourceType> {
      private static final long serialVersionUID = 1L;

      public static final SourceType PULL_SOURCE = new SourceType("PULL_SOURCE");
      public static final SourceType PUSH_SOURCE = new SourceType("PUSH_SOURCE");
      public static final SourceType CONTENT_LIBRARY_SOURCE = new SourceType("CONTENT_LIBRARY_SOURCE");

      private static final SourceType[] VALUES = { PULL_SOURCE, PUSH_SOURCE, CONTENT_LIBRARY_SOURCE };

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

   /**
    * Unlike the enumerations the vAPI generator emits, each of which also has a Values enum and
    * getEnumValue(), this stub's PushSourceContentType has neither.
    */
   public static final class PushSourceContentType extends ApiEnumeration<PushSourceContentType> {
      private static final long serialVersionUID = 1L;

      public static final PushSourceContentType OVA_SOURCE = new PushSourceContentType("OVA_SOURCE");

      private static final PushSourceContentType[] VALUES = { OVA_SOURCE };

      private PushSourceContentType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static PushSourceContentType valueOf(String name) {
         for (PushSourceContentType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new PushSourceContentType(name);
      }
   }

   /** How the OVF files of a push source are given (as the client sends it). */
   public static final class PushSourceOvfOption extends ApiEnumeration<PushSourceOvfOption> {
      private static final long serialVersionUID = 1L;


      private static final PushSourceOvfOption[] VALUES = {};

      private PushSourceOvfOption(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static PushSourceOvfOption valueOf(String name) {
         for (PushSourceOvfOption v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new PushSourceOvfOption(name);
      }
   }

   public static final class State extends ApiEnumeration<State> {
      private static final long serialVersionUID = 1L;

      public static final State IMPORT_SELECTING_OVF_PARAMS = new State("IMPORT_SELECTING_OVF_PARAMS");
      public static final State IMPORT_OVF_TRANSFER = new State("IMPORT_OVF_TRANSFER");
      public static final State IMPORT_MSG_BUNDLES_TRANSFER = new State("IMPORT_MSG_BUNDLES_TRANSFER");
      public static final State IMPORT_FILE_TRANSFER = new State("IMPORT_FILE_TRANSFER");
      public static final State IMPORT_ERROR = new State("IMPORT_ERROR");
      public static final State IMPORT_COMPLETED = new State("IMPORT_COMPLETED");

      private static final State[] VALUES = { IMPORT_SELECTING_OVF_PARAMS, IMPORT_OVF_TRANSFER, IMPORT_MSG_BUNDLES_TRANSFER, IMPORT_FILE_TRANSFER, IMPORT_ERROR, IMPORT_COMPLETED };

      private State(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static State valueOf(String name) {
         for (State v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new State(name);
      }

      /** The Java enum of the known values; _UNKNOWN for any other. */
      public enum Values {
         IMPORT_SELECTING_OVF_PARAMS, IMPORT_OVF_TRANSFER, IMPORT_MSG_BUNDLES_TRANSFER, IMPORT_FILE_TRANSFER, IMPORT_ERROR, IMPORT_COMPLETED, _UNKNOWN
      }

      public Values getEnumValue() {
         for (Values v : Values.values()) {
            if (v.name().equals(name())) {
               return v;
            }
         }
         return Values._UNKNOWN;
      }
   }

   public static class CreateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private SourceType sourceType;
      private URI pullSource;
      private String sslCertificateThumbprint;
      private String contentLibraryItem;
      private PushSourceContentType pushSourceContentType;
      private PushSourceOvfOption pushSourceOvfOption;
      private String locale;
      private List<String> importFlags;

      public SourceType getSourceType() {
         return sourceType;
      }

      public void setSourceType(SourceType sourceType) {
         this.sourceType = sourceType;
      }

      public URI getPullSource() {
         return pullSource;
      }

      public void setPullSource(URI pullSource) {
         this.pullSource = pullSource;
      }

      public String getSslCertificateThumbprint() {
         return sslCertificateThumbprint;
      }

      public void setSslCertificateThumbprint(String sslCertificateThumbprint) {
         this.sslCertificateThumbprint = sslCertificateThumbprint;
      }

      public String getContentLibraryItem() {
         return contentLibraryItem;
      }

      public void setContentLibraryItem(String contentLibraryItem) {
         this.contentLibraryItem = contentLibraryItem;
      }

      public PushSourceContentType getPushSourceContentType() {
         return pushSourceContentType;
      }

      public void setPushSourceContentType(PushSourceContentType pushSourceContentType) {
         this.pushSourceContentType = pushSourceContentType;
      }

      public PushSourceOvfOption getPushSourceOvfOption() {
         return pushSourceOvfOption;
      }

      public void setPushSourceOvfOption(PushSourceOvfOption pushSourceOvfOption) {
         this.pushSourceOvfOption = pushSourceOvfOption;
      }

      public String getLocale() {
         return locale;
      }

      public void setLocale(String locale) {
         this.locale = locale;
      }

      public List<String> getImportFlags() {
         return importFlags;
      }

      public void setImportFlags(List<String> importFlags) {
         this.importFlags = importFlags;
      }
   }

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private State state;
      private List<OvfFileInfo> files;
      private List<OvfError> errors;

      public State getState() {
         return state;
      }

      public void setState(State state) {
         this.state = state;
      }

      public List<OvfFileInfo> getFiles() {
         return files;
      }

      public void setFiles(List<OvfFileInfo> files) {
         this.files = files;
      }

      public List<OvfError> getErrors() {
         return errors;
      }

      public void setErrors(List<OvfError> errors) {
         this.errors = errors;
      }
   }

   public static class Preview implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private List<PreviewFile> files;

      public List<PreviewFile> getFiles() {
         return files;
      }

      public void setFiles(List<PreviewFile> files) {
         this.files = files;
      }
   }

   public static class PreviewFile implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class OvfValidationResult implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private List<Structure> parameters;
      private List<OvfError> errors;
      private List<OvfMessage> warnings;
      private List<OvfMessage> information;

      public List<Structure> getParameters() {
         return parameters;
      }

      public void setParameters(List<Structure> parameters) {
         this.parameters = parameters;
      }

      public List<OvfError> getErrors() {
         return errors;
      }

      public void setErrors(List<OvfError> errors) {
         this.errors = errors;
      }

      public List<OvfMessage> getWarnings() {
         return warnings;
      }

      public void setWarnings(List<OvfMessage> warnings) {
         this.warnings = warnings;
      }

      public List<OvfMessage> getInformation() {
         return information;
      }

      public void setInformation(List<OvfMessage> information) {
         this.information = information;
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
}
