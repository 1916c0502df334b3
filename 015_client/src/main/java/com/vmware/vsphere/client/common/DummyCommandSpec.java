/*
 * Adds no fields to BaseCommandSpec; it is the spec type that DummyCommand takes.
 */
package com.vmware.vsphere.client.common;

import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

@data
public class DummyCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;
}
