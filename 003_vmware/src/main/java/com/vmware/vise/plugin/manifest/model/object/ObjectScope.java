package com.vmware.vise.plugin.manifest.model.object;

import com.vmware.vise.plugin.manifest.model.object.menu.Menu;
import com.vmware.vise.plugin.manifest.model.object.summary.Summary;
import com.vmware.vise.plugin.manifest.model.object.view.Category;

/**
 * What the plug-in adds to the views of one object type.
 */
public class ObjectScope {
   public Summary summary;
   public Category monitorCategory;
   public Category configureCategory;
   public Menu menu;
}
