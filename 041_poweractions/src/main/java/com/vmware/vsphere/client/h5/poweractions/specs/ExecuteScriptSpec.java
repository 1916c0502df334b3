package com.vmware.vsphere.client.h5.poweractions.specs;

import com.vmware.vsphere.client.h5.poweractions.model.ScriptContent;

/**
 * A {@code ExecuteScriptSpec} object
 * contains a {@code ScriptContent} object,
 * all the data for building the script parameters values
 * and information whether we need new or existing runspace
 */
public class ExecuteScriptSpec {
   public ScriptContent script;
   /**
    * Both flags are primitives, so a spec that omits them reads false for each.
    */
   public boolean runInNewRunspace;
   public boolean isPersistent;
}
