package com.vmware.vsphere.client.common.compositecommand.api.spec;

/**
* Dummy device command specification
*/
public class DummyCommandSpec extends BaseCommandSpec {
}
