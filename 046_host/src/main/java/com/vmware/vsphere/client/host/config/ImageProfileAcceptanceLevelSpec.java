/*
 * Carries the image profile acceptance level, typed as the ImageConfigManager.AcceptanceLevel
 * enum, so only that enum's values can be set.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vise.core.model.data;

/**
 * Image profile acceptance level spec
 */
@data
public class ImageProfileAcceptanceLevelSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public ImageConfigManager.AcceptanceLevel acceptanceLevel;
}
