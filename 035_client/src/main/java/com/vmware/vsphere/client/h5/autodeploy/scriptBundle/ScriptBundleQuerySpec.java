package com.vmware.vsphere.client.h5.autodeploy.scriptBundle;

/**
 * Specification object for querying ScriptBundle data. The fields in this class specify which
 * additional data to retrieve for the ScriptBundle.
 */
public class ScriptBundleQuerySpec {

   /** Retrieve the list of scripts included in the ScriptBundle. */
   public boolean retrieveScripts;

   /** Retrieve the time the script bundle was last modified. */
   public boolean retrieveLastModifiedTime;

   /** Retrieve the time when the script bundle was created. */
   public boolean retrieveCreatedTime;

   /** Retrieve whether the ScriptBundle is editable. */
   public boolean retrieveIsEditable;


   /**
    * Creates a ScriptBundleQuerySpec that retrieves all possible data for the ScriptBundle object.
    */
   public static ScriptBundleQuerySpec defaultQuerySpec() {
      // Every flag defaults to false, so a plain new spec retrieves none of the optional data.
      // This method turns all of them on.
      ScriptBundleQuerySpec result = new ScriptBundleQuerySpec();
      result.retrieveScripts = true;
      result.retrieveLastModifiedTime = true;
      result.retrieveCreatedTime = true;
      result.retrieveIsEditable = true;
      return result;
   }
}
