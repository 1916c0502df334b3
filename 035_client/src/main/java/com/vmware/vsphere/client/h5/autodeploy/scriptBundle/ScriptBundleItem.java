package com.vmware.vsphere.client.h5.autodeploy.scriptBundle;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

/**
 * Result of the retrieval method for ScriptBundle objects.
 */
public class ScriptBundleItem {

   /** The reference of this bundle. */
   public ManagedObjectReference scriptBundleRef;

   /**
    * Name of the script bundle.
    */
   public String name;

   /**
    * The list of scripts defined in the bundle. If {@code retrieveScripts} is false in the
    * {@link ScriptBundleQuerySpec}, this property is null.
    */
   public String[] scripts;

   /**
    * When the bundle was last modified. If {@code retrieveLastModifiedTime} is false in the
    * {@link ScriptBundleQuerySpec}, this property is null.
    */
   public Calendar lastModifiedTime;

   /**
    * When the bundle was created. If {@code retrieveCreatedTime} is false in the
    * {@link ScriptBundleQuerySpec}, this property is null.
    */
   public Calendar createdTime;

   /**
    * Indicates if the bundle is editable. If {@code retrieveIsEditable} is false in the
    * {@link ScriptBundleQuerySpec}, this property is false.
    */
   public boolean isEditable;
}
