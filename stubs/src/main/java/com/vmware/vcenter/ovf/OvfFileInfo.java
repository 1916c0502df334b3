// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.net.URI;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** A file of an OVF package and its transfer. */
public class OvfFileInfo implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
   private FileType fileType;
   private URI fileUrl;
   private Long size;
   private Long bytesTransferred;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public FileType getFileType() {
      return fileType;
   }

   public void setFileType(FileType fileType) {
      this.fileType = fileType;
   }

   public URI getFileUrl() {
      return fileUrl;
   }

   public void setFileUrl(URI fileUrl) {
      this.fileUrl = fileUrl;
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

   public static final class FileType extends ApiEnumeration<FileType> {
      private static final long serialVersionUID = 1L;

      public static final FileType OVF = new FileType("OVF");
      public static final FileType OVA = new FileType("OVA");
      public static final FileType MANIFEST = new FileType("MANIFEST");
      public static final FileType CERT = new FileType("CERT");
      public static final FileType MSG_BUNDLE = new FileType("MSG_BUNDLE");
      public static final FileType DISK = new FileType("DISK");
      public static final FileType CONTENT = new FileType("CONTENT");
      public static final FileType NVRAM = new FileType("NVRAM");

      private static final FileType[] VALUES = { OVF, OVA, MANIFEST, CERT, MSG_BUNDLE, DISK, CONTENT, NVRAM };

      private FileType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static FileType valueOf(String name) {
         for (FileType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new FileType(name);
      }
   }
}
