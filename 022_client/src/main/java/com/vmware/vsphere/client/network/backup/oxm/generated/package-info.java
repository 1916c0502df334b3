/**
 * Binds this package's XML types and elements to the vds envelope namespace, with local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://vmware.com/vds/envelope/1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
