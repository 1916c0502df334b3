package com.vmware.vsphere.client.export;

/**
 * Tells whether an export column comes from an extension or is custom.
 */
public enum ColumnType {
   EXTENSION, // vise extension (VC ext or plugin ext)
   CUSTOM    // custom column (VC ext may contribute custom columns to be exported)
}
