package com.vmware.vise.plugin.manifest.model.object.summary;

/**
 * The plug-in's part of an object's summary view.
 */
public class Summary {
   public Portlet portlet;
}
