package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.vmware.vsphere.client.network.backup.oxm.generated package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Root elements must use exactly this namespace and local name. An Envelope in any other
     * namespace will not match the declaration below.
     */
    private final static QName _Envelope_QNAME = new QName("http://vmware.com/vds/envelope/1", "Envelope");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.vmware.vsphere.client.network.backup.oxm.generated
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link EnvelopeType }
     * 
     */
    public EnvelopeType createEnvelopeType() {
        // Each factory method returns a new, empty instance. The factory keeps no state, so one
        // instance can be shared or a new one made per use.
        return new EnvelopeType();
    }

    /**
     * Create an instance of {@link VlanAccessType }
     * 
     */
    public VlanAccessType createVlanAccessType() {
        return new VlanAccessType();
    }

    /**
     * Create an instance of {@link AnnotationSectionType }
     * 
     */
    public AnnotationSectionType createAnnotationSectionType() {
        return new AnnotationSectionType();
    }

    /**
     * Create an instance of {@link DistributedSwitchType }
     * 
     */
    public DistributedSwitchType createDistributedSwitchType() {
        return new DistributedSwitchType();
    }

    /**
     * Create an instance of {@link ReferencesType }
     * 
     */
    public ReferencesType createReferencesType() {
        return new ReferencesType();
    }

    /**
     * Create an instance of {@link DistributedPortGroupSectionType }
     * 
     */
    public DistributedPortGroupSectionType createDistributedPortGroupSectionType() {
        return new DistributedPortGroupSectionType();
    }

    /**
     * Create an instance of {@link PrivateVlanType }
     * 
     */
    public PrivateVlanType createPrivateVlanType() {
        return new PrivateVlanType();
    }

    /**
     * Create an instance of {@link FileType }
     * 
     */
    public FileType createFileType() {
        return new FileType();
    }

    /**
     * Create an instance of {@link VlanTrunkType }
     * 
     */
    public VlanTrunkType createVlanTrunkType() {
        return new VlanTrunkType();
    }

    /**
     * Create an instance of {@link DistributedPortGroupType }
     * 
     */
    public DistributedPortGroupType createDistributedPortGroupType() {
        return new DistributedPortGroupType();
    }

    /**
     * Create an instance of {@link VlanTrunkRangeType }
     * 
     */
    public VlanTrunkRangeType createVlanTrunkRangeType() {
        return new VlanTrunkRangeType();
    }

    /**
     * Create an instance of {@link DistributedSwitchSectionType }
     * 
     */
    public DistributedSwitchSectionType createDistributedSwitchSectionType() {
        return new DistributedSwitchSectionType();
    }

    /**
     * Create an instance of {@link VlanSectionType }
     * 
     */
    public VlanSectionType createVlanSectionType() {
        return new VlanSectionType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EnvelopeType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://vmware.com/vds/envelope/1", name = "Envelope")
    public JAXBElement<EnvelopeType> createEnvelope(EnvelopeType value) {
        // A null scope makes Envelope a global element, so it can be marshalled as a document
        // root. The wrapper carries the QName because the type alone names no element.
        return new JAXBElement<EnvelopeType>(_Envelope_QNAME, EnvelopeType.class, null, value);
    }

}
