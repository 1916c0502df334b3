package com.vmware.vsphere.client.h5.poweractions.model;

import com.vmware.vsphere.client.h5.poweractions.specs.ParamSpec;

import java.util.List;

/**
 * A {@code ScriptContent} object
 * contains all the script parameters and
 * the text of the script content
 */
public class ScriptContent {
   public String name;
   public String body;
   /**
    * ScriptParser.buildScriptParameters accepts a null list and returns no parameters.
    */
   public List<ParamSpec> params;
}
