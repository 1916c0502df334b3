// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

public class ExportSessionTypes {

   /**
    * Unlike the enumerations the vAPI generator emits, each of which also has a Values enum and
    * getEnumValue(), this stub's TargetType has neither, so code that switches on getEnumValue()
    * cannot be tried against it.
    */
   public static final class TargetType extends ApiEnumeration<TargetType> {
      private static final long serialVersionUID = 1L;

      public static final TargetType DOWNLOAD_TARGET = new TargetType("DOWNLOAD_TARGET");
      public static final TargetType CONTENT_LIBRARY_TARGET = new TargetType("CONTENT_LIBRARY_TARGET");

      private static final TargetType[] VALUES = { DOWNLOAD_TARGET, CONTENT_LIBRARY_TARGET };

      private TargetType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static TargetType valueOf(String name) {
         for (TargetType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new TargetType(name);
      }
   }

   public static final class State extends ApiEnumeration<State> {
      private static final long serialVersionUID = 1L;

      public static final State EXPORT_PREPARING = new State("EXPORT_PREPARING");
      public static final State EXPORT_IN_PROGRESS = new State("EXPORT_IN_PROGRESS");
      public static final State EXPORT_READY = new State("EXPORT_READY");
      public static final State EXPORT_ERROR = new State("EXPORT_ERROR");

      private static final State[] VALUES = { EXPORT_PREPARING, EXPORT_IN_PROGRESS, EXPORT_READY, EXPORT_ERROR };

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
         EXPORT_PREPARING, EXPORT_IN_PROGRESS, EXPORT_READY, EXPORT_ERROR, _UNKNOWN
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

   /** What is exported: a virtual machine or a vApp. */
   public static class SourceInfo implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String vmId;
      private String vappId;

      public String getVmId() {
         return vmId;
      }

      public void setVmId(String vmId) {
         this.vmId = vmId;
      }

      public String getVappId() {
         return vappId;
      }

      public void setVappId(String vappId) {
         this.vappId = vappId;
      }
   }

   public static class CreateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private TargetType targetType;
      private String name;
      private String description;
      private String contentLibrary;
      private String contentLibraryItem;
      private List<String> exportFlags;

      public TargetType getTargetType() {
         return targetType;
      }

      public void setTargetType(TargetType targetType) {
         this.targetType = targetType;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getContentLibrary() {
         return contentLibrary;
      }

      public void setContentLibrary(String contentLibrary) {
         this.contentLibrary = contentLibrary;
      }

      public String getContentLibraryItem() {
         return contentLibraryItem;
      }

      public void setContentLibraryItem(String contentLibraryItem) {
         this.contentLibraryItem = contentLibraryItem;
      }

      public List<String> getExportFlags() {
         return exportFlags;
      }

      public void setExportFlags(List<String> exportFlags) {
         this.exportFlags = exportFlags;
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

   public static class PreviewSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private List<String> exportFlags;

      public List<String> getExportFlags() {
         return exportFlags;
      }

      public void setExportFlags(List<String> exportFlags) {
         this.exportFlags = exportFlags;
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
}
