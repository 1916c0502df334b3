package com.vmware.vsphere.client.vm;

/**
 * Template delete specification
 */
public class TemplateDeleteSpec {
}
