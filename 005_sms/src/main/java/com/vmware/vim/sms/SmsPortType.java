/*
 * Declares the SOAP contract for a storage-management service in the urn:sms namespace, as a
 * JAX-WS endpoint interface from which a runtime builds a client proxy or binds a server
 * implementation. Each operation takes a ManagedObjectReference named _this that names the
 * server-side object the call acts on, sends its other arguments inside the request wrapper class
 * named in @RequestWrapper, and reads its single result from the returnval element of the response
 * wrapper. Operations whose names end in _Task return a ManagedObjectReference rather than their
 * outcome; QuerySmsTaskInfo and QuerySmsTaskResult take such a reference as _this, and the latter
 * returns a plain Object that callers must cast. Server-side failures surface as the checked
 * *FaultMsg exceptions each method declares, and every operation shares one SOAPAction string.
 */
package com.vmware.vim.sms;

import com.vmware.vim25.FaultDomainId;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ReplicationGroupId;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "SmsPortType", targetNamespace = "urn:sms")
@XmlSeeAlso({
    // @XmlSeeAlso adds both ObjectFactory classes to the JAXB context built for this interface, so
    // types from the sms package and from the vim25 package (ManagedObjectReference,
    // FaultDomainId, ReplicationGroupId and their relatives) can be marshalled and unmarshalled.
    // Subtypes that are reachable only through xsi:type and are not named in any method signature
    // also become known this way. If either entry is dropped, types from that package cannot be
    // bound when they appear in requests or responses.
    ObjectFactory.class,
    com.vmware.vim25.ObjectFactory.class
})
public interface SmsPortType {


    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryStorageManager", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryStorageManager", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryStorageManagerRequestType")
    @ResponseWrapper(localName = "QueryStorageManagerResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryStorageManagerResponse")
    public ManagedObjectReference queryStorageManager(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QuerySessionManager", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QuerySessionManager", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySessionManagerRequestType")
    @ResponseWrapper(localName = "QuerySessionManagerResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySessionManagerResponse")
    public ManagedObjectReference querySessionManager(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.SmsAboutInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAboutInfo", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryAboutInfo", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryAboutInfoRequestType")
    @ResponseWrapper(localName = "QueryAboutInfoResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryAboutInfoResponse")
    public SmsAboutInfo queryAboutInfo(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Registers an SMS provider.
     *             
     * 
     * @param providerSpec
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     * @throws ProviderRegistrationFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterProvider_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "RegisterProvider_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.RegisterProviderRequestType")
    @ResponseWrapper(localName = "RegisterProvider_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.RegisterProviderTaskResponse")
    public ManagedObjectReference registerProviderTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "providerSpec", targetNamespace = "urn:sms")
        SmsProviderSpec providerSpec)
        throws AlreadyExistsFaultMsg, ProviderRegistrationFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Unregisters an SMS provider.
     *             
     * 
     * @param providerId
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws ProviderUnregistrationFaultFaultMsg
     */
    @WebMethod(operationName = "UnregisterProvider_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "UnregisterProvider_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.UnregisterProviderRequestType")
    @ResponseWrapper(localName = "UnregisterProvider_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.UnregisterProviderTaskResponse")
    public ManagedObjectReference unregisterProviderTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "providerId", targetNamespace = "urn:sms")
        String providerId)
        throws NotFoundFaultMsg, ProviderUnregistrationFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             List the SMS Providers.
     *             
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim25.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryProvider", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryProvider", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProviderRequestType")
    @ResponseWrapper(localName = "QueryProviderResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProviderResponse")
    public List<ManagedObjectReference> queryProvider(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Lists storage arrays coming from the list of
     *             registered providers.
     *             
     * 
     * @param providerId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.StorageArray>
     * @throws RuntimeFaultFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "QueryArray", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryArrayRequestType")
    @ResponseWrapper(localName = "QueryArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryArrayResponse")
    public List<StorageArray> queryArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "providerId", targetNamespace = "urn:sms")
        List<String> providerId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Return processors for the Processor interface queries, traversing
     *             a Processor to Array relationship.
     *             
     * 
     * @param arrayId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.StorageProcessor>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryProcessorAssociatedWithArray", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryProcessorAssociatedWithArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProcessorAssociatedWithArrayRequestType")
    @ResponseWrapper(localName = "QueryProcessorAssociatedWithArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProcessorAssociatedWithArrayResponse")
    public List<StorageProcessor> queryProcessorAssociatedWithArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Return ports for the Port interface queries, traversing
     *             a Port to Array relationship.
     *             
     * 
     * @param arrayId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.StoragePort>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPortAssociatedWithArray", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryPortAssociatedWithArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithArrayRequestType")
    @ResponseWrapper(localName = "QueryPortAssociatedWithArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithArrayResponse")
    public List<StoragePort> queryPortAssociatedWithArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Return the port for the Port interface queries, traversing
     *             Port to LUN relationship.
     *             
     * 
     * @param arrayId
     * @param scsi3Id
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.StoragePort
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPortAssociatedWithLun", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryPortAssociatedWithLun", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithLunRequestType")
    @ResponseWrapper(localName = "QueryPortAssociatedWithLunResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithLunResponse")
    public StoragePort queryPortAssociatedWithLun(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "scsi3Id", targetNamespace = "urn:sms")
        String scsi3Id,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Return LUNs for the LUN interface queries, traversing
     *             Port to LUN relationship.
     *             
     * 
     * @param arrayId
     * @param portId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.StorageLun>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryLunAssociatedWithPort", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryLunAssociatedWithPort", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryLunAssociatedWithPortRequestType")
    @ResponseWrapper(localName = "QueryLunAssociatedWithPortResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryLunAssociatedWithPortResponse")
    public List<StorageLun> queryLunAssociatedWithPort(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "portId", targetNamespace = "urn:sms")
        String portId,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Return the Array Details for the Array interface queries, traversing
     *             LUN to Array relationship. 
     *             
     * 
     * @param canonicalName
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.StorageArray
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryArrayAssociatedWithLun", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryArrayAssociatedWithLun", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryArrayAssociatedWithLunRequestType")
    @ResponseWrapper(localName = "QueryArrayAssociatedWithLunResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryArrayAssociatedWithLunResponse")
    public StorageArray queryArrayAssociatedWithLun(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "canonicalName", targetNamespace = "urn:sms")
        String canonicalName)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Return ports for the Port interface queries, traversing
     *             a Port to Processor relationship.
     *             
     * 
     * @param arrayId
     * @param processorId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.StoragePort>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPortAssociatedWithProcessor", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryPortAssociatedWithProcessor", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithProcessorRequestType")
    @ResponseWrapper(localName = "QueryPortAssociatedWithProcessorResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithProcessorResponse")
    public List<StoragePort> queryPortAssociatedWithProcessor(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "processorId", targetNamespace = "urn:sms")
        String processorId,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Return LUNs for the LUN interface queries, traversing
     *             LUN to Array relationship.
     *             
     * 
     * @param arrayId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.StorageLun>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryLunAssociatedWithArray", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryLunAssociatedWithArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryLunAssociatedWithArrayRequestType")
    @ResponseWrapper(localName = "QueryLunAssociatedWithArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryLunAssociatedWithArrayResponse")
    public List<StorageLun> queryLunAssociatedWithArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Returns the list with FileSystems visible to the VASA provider for the 
     *             specified array ID and traversing FileSystem to Array relationship.
     *             
     * 
     * @param arrayId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.StorageFileSystem>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryFileSystemAssociatedWithArray", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryFileSystemAssociatedWithArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryFileSystemAssociatedWithArrayRequestType")
    @ResponseWrapper(localName = "QueryFileSystemAssociatedWithArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryFileSystemAssociatedWithArrayResponse")
    public List<StorageFileSystem> queryFileSystemAssociatedWithArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Gets the storage capability of a datastore.
     *             
     * 
     * @param datastore
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.StorageCapability
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDatastoreCapability", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryDatastoreCapability", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDatastoreCapabilityRequestType")
    @ResponseWrapper(localName = "QueryDatastoreCapabilityResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDatastoreCapabilityResponse")
    public StorageCapability queryDatastoreCapability(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:sms")
        ManagedObjectReference datastore)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Return the host for the Host interface queries
     *             which is corresponding to a Lun and its array id.
     *             
     * 
     * @param arrayId
     * @param scsi3Id
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim25.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryHostAssociatedWithLun", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryHostAssociatedWithLun", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryHostAssociatedWithLunRequestType")
    @ResponseWrapper(localName = "QueryHostAssociatedWithLunResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryHostAssociatedWithLunResponse")
    public List<ManagedObjectReference> queryHostAssociatedWithLun(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "scsi3Id", targetNamespace = "urn:sms")
        String scsi3Id,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Returns the VMFS-based datastore corresponding to the
     *             LUN.
     *             
     * 
     * @param arrayId
     * @param scsi3Id
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVmfsDatastoreAssociatedWithLun", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryVmfsDatastoreAssociatedWithLun", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryVmfsDatastoreAssociatedWithLunRequestType")
    @ResponseWrapper(localName = "QueryVmfsDatastoreAssociatedWithLunResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryVmfsDatastoreAssociatedWithLunResponse")
    public ManagedObjectReference queryVmfsDatastoreAssociatedWithLun(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "scsi3Id", targetNamespace = "urn:sms")
        String scsi3Id,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Returns the NFS-based datastore corresponding to the
     *             file system.
     *             
     * 
     * @param arrayId
     * @param fileSystemId
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryNfsDatastoreAssociatedWithFileSystem", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryNfsDatastoreAssociatedWithFileSystem", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryNfsDatastoreAssociatedWithFileSystemRequestType")
    @ResponseWrapper(localName = "QueryNfsDatastoreAssociatedWithFileSystemResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryNfsDatastoreAssociatedWithFileSystemResponse")
    public ManagedObjectReference queryNfsDatastoreAssociatedWithFileSystem(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "fileSystemId", targetNamespace = "urn:sms")
        String fileSystemId,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Returns the DRS migration capability between the source and
     *             destination datastores.
     *             
     * 
     * @param dstDatastore
     * @param srcDatastore
     * @param _this
     * @return
     *     returns boolean
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDrsMigrationCapabilityForPerformance", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryDrsMigrationCapabilityForPerformance", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceRequestType")
    @ResponseWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceResponse")
    public boolean queryDrsMigrationCapabilityForPerformance(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "srcDatastore", targetNamespace = "urn:sms")
        ManagedObjectReference srcDatastore,
        @WebParam(name = "dstDatastore", targetNamespace = "urn:sms")
        ManagedObjectReference dstDatastore)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Returns the DRS migration capability for the given datastores.
     *             
     * 
     * @param datastore
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.DrsMigrationCapabilityResult
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDrsMigrationCapabilityForPerformanceEx", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceEx", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceExRequestType")
    @ResponseWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceExResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceExResponse")
    public DrsMigrationCapabilityResult queryDrsMigrationCapabilityForPerformanceEx(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:sms")
        List<ManagedObjectReference> datastore)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Queries the VASA provider for the storage containers matching
     *             the given spec.
     *             
     * 
     * @param containerSpec
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.StorageContainerResult
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryStorageContainer", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryStorageContainer", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryStorageContainerRequestType")
    @ResponseWrapper(localName = "QueryStorageContainerResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryStorageContainerResponse")
    public StorageContainerResult queryStorageContainer(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "containerSpec", targetNamespace = "urn:sms")
        StorageContainerSpec containerSpec)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Queries the VASA providers for backing storage resources
     *             of the entity.
     *             
     * 
     * @param entityType
     * @param entityId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.BackingStoragePool>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAssociatedBackingStoragePool", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryAssociatedBackingStoragePool", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryAssociatedBackingStoragePoolRequestType")
    @ResponseWrapper(localName = "QueryAssociatedBackingStoragePoolResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryAssociatedBackingStoragePoolResponse")
    public List<BackingStoragePool> queryAssociatedBackingStoragePool(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "entityId", targetNamespace = "urn:sms")
        String entityId,
        @WebParam(name = "entityType", targetNamespace = "urn:sms")
        String entityType)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Queries the backing storage pool mappings of the datastores.
     *             
     * 
     * @param datastore
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.DatastoreBackingPoolMapping>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDatastoreBackingPoolMapping", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryDatastoreBackingPoolMapping", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDatastoreBackingPoolMappingRequestType")
    @ResponseWrapper(localName = "QueryDatastoreBackingPoolMappingResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDatastoreBackingPoolMappingResponse")
    public List<DatastoreBackingPoolMapping> queryDatastoreBackingPoolMapping(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:sms")
        List<ManagedObjectReference> datastore)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             This method refreshes the VP's CACertificates and CRLs.
     *             
     * 
     * @param providerId
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws CertificateRefreshFailedFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "SmsRefreshCACertificatesAndCRLs_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "SmsRefreshCACertificatesAndCRLs_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.SmsRefreshCACertificatesAndCRLsRequestType")
    @ResponseWrapper(localName = "SmsRefreshCACertificatesAndCRLs_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.SmsRefreshCACertificatesAndCRLsTaskResponse")
    public ManagedObjectReference smsRefreshCACertificatesAndCRLsTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "providerId", targetNamespace = "urn:sms")
        List<String> providerId)
        throws CertificateRefreshFailedFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Queries the VASA provider for the fault domains matching
     *             the given filter.
     *             
     * 
     * @param filter
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim25.FaultDomainId>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryFaultDomain", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryFaultDomain", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryFaultDomainRequestType")
    @ResponseWrapper(localName = "QueryFaultDomainResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryFaultDomainResponse")
    public List<FaultDomainId> queryFaultDomain(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "filter", targetNamespace = "urn:sms")
        FaultDomainFilter filter)
        throws NotFoundFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Query replication groups and details.
     *             
     * 
     * @param rgFilter
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.GroupOperationResult>
     * @throws RuntimeFaultFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     */
    @WebMethod(operationName = "QueryReplicationGroupInfo", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryReplicationGroupInfo", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationGroupInfoRequestType")
    @ResponseWrapper(localName = "QueryReplicationGroupInfoResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationGroupInfoResponse")
    public List<GroupOperationResult> queryReplicationGroupInfo(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "rgFilter", targetNamespace = "urn:sms")
        ReplicationGroupFilter rgFilter)
        throws QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.lang.Object
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QuerySmsTaskResult", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QuerySmsTaskResult", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySmsTaskResultRequestType")
    @ResponseWrapper(localName = "QuerySmsTaskResultResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySmsTaskResultResponse")
    public Object querySmsTaskResult(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.SmsTaskInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QuerySmsTaskInfo", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QuerySmsTaskInfo", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySmsTaskInfoRequestType")
    @ResponseWrapper(localName = "QuerySmsTaskInfoResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySmsTaskInfoResponse")
    public SmsTaskInfo querySmsTaskInfo(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.SmsProviderInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryProviderInfo", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryProviderInfo", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProviderInfoRequestType")
    @ResponseWrapper(localName = "QueryProviderInfoResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProviderInfoResponse")
    public SmsProviderInfo queryProviderInfo(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             This method triggers the vasa provider to do a full sync.
     *             
     * 
     * @param arrayId
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws ProviderSyncFailedFaultMsg
     */
    @WebMethod(operationName = "VasaProviderSync_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "VasaProviderSync_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderSyncRequestType")
    @ResponseWrapper(localName = "VasaProviderSync_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderSyncTaskResponse")
    public ManagedObjectReference vasaProviderSyncTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        String arrayId)
        throws ProviderSyncFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws CertificateRefreshFailedFaultMsg
     */
    @WebMethod(operationName = "VasaProviderRefreshCertificate_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "VasaProviderRefreshCertificate_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderRefreshCertificateRequestType")
    @ResponseWrapper(localName = "VasaProviderRefreshCertificate_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderRefreshCertificateTaskResponse")
    public ManagedObjectReference vasaProviderRefreshCertificateTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws CertificateRefreshFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws CertificateRevocationFailedFaultMsg
     */
    @WebMethod(operationName = "VasaProviderRevokeCertificate_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "VasaProviderRevokeCertificate_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderRevokeCertificateRequestType")
    @ResponseWrapper(localName = "VasaProviderRevokeCertificate_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderRevokeCertificateTaskResponse")
    public ManagedObjectReference vasaProviderRevokeCertificateTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws CertificateRevocationFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidCertificateFaultMsg
     * @throws ProviderConnectionFailedFaultMsg
     */
    @WebMethod(operationName = "VasaProviderReconnect_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "VasaProviderReconnect_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderReconnectRequestType")
    @ResponseWrapper(localName = "VasaProviderReconnect_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderReconnectTaskResponse")
    public ManagedObjectReference vasaProviderReconnectTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this)
        throws InvalidCertificateFaultMsg, ProviderConnectionFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             QueryReplicationPeer is used to get the replication peers from a Provider for 
     *             one or more FaultDomainIds.
     *             
     * 
     * @param faultDomainId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.QueryReplicationPeerResult>
     * @throws RuntimeFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     */
    @WebMethod(operationName = "QueryReplicationPeer", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryReplicationPeer", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationPeerRequestType")
    @ResponseWrapper(localName = "QueryReplicationPeerResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationPeerResponse")
    public List<QueryReplicationPeerResult> queryReplicationPeer(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "faultDomainId", targetNamespace = "urn:sms")
        List<FaultDomainId> faultDomainId)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             Query replication groups from a Provider for the given group Ids.
     *             
     * 
     * @param groupId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.GroupOperationResult>
     * @throws RuntimeFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws ProviderBusyFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     * @throws ProviderUnavailableFaultMsg
     */
    @WebMethod(operationName = "QueryReplicationGroup", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryReplicationGroup", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationGroupRequestType")
    @ResponseWrapper(localName = "QueryReplicationGroupResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationGroupResponse")
    public List<GroupOperationResult> queryReplicationGroup(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        List<ReplicationGroupId> groupId)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             QueryPointInTimeReplica is used to get the point-in-time replicas from a Provider for 
     *             one or more ReplicationGroupIds.
     *             
     * 
     * @param queryParam
     * @param groupId
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vim.sms.GroupOperationResult>
     * @throws RuntimeFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     */
    @WebMethod(operationName = "QueryPointInTimeReplica", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryPointInTimeReplica", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPointInTimeReplicaRequestType")
    @ResponseWrapper(localName = "QueryPointInTimeReplicaResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPointInTimeReplicaResponse")
    public List<GroupOperationResult> queryPointInTimeReplica(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        List<ReplicationGroupId> groupId,
        @WebParam(name = "queryParam", targetNamespace = "urn:sms")
        QueryPointInTimeReplicaParam queryParam)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     *             TestFailoverReplicationGroupStart is used to start a test failover of the
     *             ReplicationGroup.
     *             
     * 
     * @param testFailoverParam
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws SmsReplicationFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws TooManyFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     * @throws ProviderOutOfResourceFaultMsg
     */
    @WebMethod(operationName = "TestFailoverReplicationGroupStart_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "TestFailoverReplicationGroupStart_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.TestFailoverReplicationGroupStartRequestType")
    @ResponseWrapper(localName = "TestFailoverReplicationGroupStart_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.TestFailoverReplicationGroupStartTaskResponse")
    public ManagedObjectReference testFailoverReplicationGroupStartTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "testFailoverParam", targetNamespace = "urn:sms")
        TestFailoverParam testFailoverParam)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
    ;

    /**
     * 
     *             TestFailoverReplicationGroupStop is used to stop a test failover of the ReplicationGroup.
     *             
     * 
     * @param force
     * @param groupId
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws NotSupportedByProviderFaultMsg
     * @throws SmsReplicationFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws TooManyFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     * @throws ProviderOutOfResourceFaultMsg
     */
    @WebMethod(operationName = "TestFailoverReplicationGroupStop_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "TestFailoverReplicationGroupStop_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.TestFailoverReplicationGroupStopRequestType")
    @ResponseWrapper(localName = "TestFailoverReplicationGroupStop_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.TestFailoverReplicationGroupStopTaskResponse")
    public ManagedObjectReference testFailoverReplicationGroupStopTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        List<ReplicationGroupId> groupId,
        @WebParam(name = "force", targetNamespace = "urn:sms")
        boolean force)
        throws InactiveProviderFaultMsg, NotSupportedByProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
    ;

    /**
     * 
     *             PromoteReplicationGroup is used to promote the ReplicationGroup.
     *             
     * 
     * @param promoteParam
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws SmsReplicationFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws TooManyFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     * @throws ProviderOutOfResourceFaultMsg
     */
    @WebMethod(operationName = "PromoteReplicationGroup_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "PromoteReplicationGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.PromoteReplicationGroupRequestType")
    @ResponseWrapper(localName = "PromoteReplicationGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.PromoteReplicationGroupTaskResponse")
    public ManagedObjectReference promoteReplicationGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "promoteParam", targetNamespace = "urn:sms")
        PromoteParam promoteParam)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
    ;

    /**
     * 
     *             SyncReplicationGroup is used to synchronize the ReplicationGroup, optionally
     *             under the given point-in-time name.
     *             
     * 
     * @param pitName
     * @param groupId
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws SmsReplicationFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws TooManyFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     * @throws ProviderOutOfResourceFaultMsg
     */
    @WebMethod(operationName = "SyncReplicationGroup_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "SyncReplicationGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.SyncReplicationGroupRequestType")
    @ResponseWrapper(localName = "SyncReplicationGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.SyncReplicationGroupTaskResponse")
    public ManagedObjectReference syncReplicationGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        List<ReplicationGroupId> groupId,
        @WebParam(name = "pitName", targetNamespace = "urn:sms")
        String pitName)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
    ;

    /**
     * 
     *             PrepareFailoverReplicationGroup is used to prepare for failover of the ReplicationGroup.
     *             
     * 
     * @param groupId
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws SmsReplicationFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws TooManyFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     * @throws ProviderOutOfResourceFaultMsg
     */
    @WebMethod(operationName = "PrepareFailoverReplicationGroup_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "PrepareFailoverReplicationGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.PrepareFailoverReplicationGroupRequestType")
    @ResponseWrapper(localName = "PrepareFailoverReplicationGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.PrepareFailoverReplicationGroupTaskResponse")
    public ManagedObjectReference prepareFailoverReplicationGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        List<ReplicationGroupId> groupId)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
    ;

    /**
     * 
     *             FailoverReplicationGroup is used to failover the ReplicationGroup.
     *             
     * 
     * @param failoverParam
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws SmsReplicationFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws TooManyFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     * @throws ProviderOutOfResourceFaultMsg
     */
    @WebMethod(operationName = "FailoverReplicationGroup_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "FailoverReplicationGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.FailoverReplicationGroupRequestType")
    @ResponseWrapper(localName = "FailoverReplicationGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.FailoverReplicationGroupTaskResponse")
    public ManagedObjectReference failoverReplicationGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "failoverParam", targetNamespace = "urn:sms")
        FailoverParam failoverParam)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
    ;

    /**
     * 
     *             ReverseReplicateGroup is used to reverse replication direction of the ReplicationGroup.
     *             
     * 
     * @param groupId
     * @param _this
     * @return
     *     returns com.vmware.vim25.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws SmsReplicationFaultFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws TooManyFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws ProviderBusyFaultMsg
     * @throws ProviderOutOfResourceFaultMsg
     */
    @WebMethod(operationName = "ReverseReplicateGroup_Task", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "ReverseReplicateGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.ReverseReplicateGroupRequestType")
    @ResponseWrapper(localName = "ReverseReplicateGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.ReverseReplicateGroupTaskResponse")
    public ManagedObjectReference reverseReplicateGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        List<ReplicationGroupId> groupId)
        throws InactiveProviderFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, RuntimeFaultFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg
    ;

    /**
     * 
     *             Queries the active alarms matching the given alarm filter.
     *             
     * 
     * @param alarmFilter
     * @param _this
     * @return
     *     returns com.vmware.vim.sms.AlarmResult
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InactiveProviderFaultMsg
     * @throws ProviderUnavailableFaultMsg
     * @throws QueryExecutionFaultFaultMsg
     * @throws ProviderBusyFaultMsg
     */
    @WebMethod(operationName = "QueryActiveAlarm", action = "urn:sms/7.0.0.1")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @RequestWrapper(localName = "QueryActiveAlarm", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryActiveAlarmRequestType")
    @ResponseWrapper(localName = "QueryActiveAlarmResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryActiveAlarmResponse")
    public AlarmResult queryActiveAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        ManagedObjectReference _this,
        @WebParam(name = "alarmFilter", targetNamespace = "urn:sms")
        AlarmFilter alarmFilter)
        throws InactiveProviderFaultMsg, NotFoundFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, QueryExecutionFaultFaultMsg, RuntimeFaultFaultMsg
    ;

}
