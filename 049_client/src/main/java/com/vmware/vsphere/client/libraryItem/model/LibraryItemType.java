/*
 * Lowercase string constants naming library item kinds; unlike FileType, it has VMTX and FILE but
 * no OVA.
 */
package com.vmware.vsphere.client.libraryItem.model;

public class LibraryItemType {
   public static final String OVF = "ovf";
   public static final String VMTX = "vm-template";
   public static final String ISO = "iso";
   public static final String SCRIPT = "script";
   public static final String FILE = "file";
}
