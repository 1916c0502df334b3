/*
 * Declares the SOAP contract of the storage management service at namespace urn:sms as a JAX-WS
 * endpoint interface. Each call packs its arguments into the request bean named by
 * @RequestWrapper, sends it with the @WebMethod action as SOAPAction, and returns the returnval
 * element of the response bean named by @ResponseWrapper. If the server returns a declared fault,
 * the call throws the matching exception instead. Every method takes a vim25
 * ManagedObjectReference as _this, the server object the call targets, and every method declares
 * RuntimeFaultFaultMsg. @XmlSeeAlso loads both ObjectFactory classes into the JAXB context, so
 * types from both packages can marshal, such as the imported FaultDomainId and ReplicationGroupId.
 */
package com.vmware.vim.sms;

import com.vmware.vim25.FaultDomainId;
import com.vmware.vim25.ReplicationGroupId;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * VMware Storage Management Service (SMS) API
 */
 
@WebService(name = "SmsPortType", targetNamespace = "urn:sms")
@XmlSeeAlso({com.vmware.vim25.ObjectFactory.class, ObjectFactory.class})
public interface SmsPortType {

    // Returns a reference of the same ManagedObjectReference type that every operation here takes
    // as _this, so the result can be passed as the target of later calls. RuntimeFaultFaultMsg is
    // the only checked exception. Any undeclared fault reaches the caller as an unchecked
    // SOAPFaultException from the JAX-WS runtime.
    @RequestWrapper(localName = "QueryStorageManager", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryStorageManagerRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryStorageManager", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryStorageManagerResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryStorageManagerResponse")
    public com.vmware.vim25.ManagedObjectReference queryStorageManager(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    // Has the same Java shape as queryStorageManager. Only the wrapper classes, operationName and
    // action differ. The wire operation is chosen by operationName and the wrapper localName, not
    // by the Java method name, so those annotation values must change together and stay consistent
    // with the named wrapper classes.
    @RequestWrapper(localName = "QuerySessionManager", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySessionManagerRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QuerySessionManager", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QuerySessionManagerResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySessionManagerResponse")
    public com.vmware.vim25.ManagedObjectReference querySessionManager(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    // The result is unmarshalled from the returnval element into SmsAboutInfo, a bean from this
    // package. The input is only _this, so which object is described depends entirely on the
    // reference passed there.
    @RequestWrapper(localName = "QueryAboutInfo", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryAboutInfoRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryAboutInfo", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryAboutInfoResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryAboutInfoResponse")
    public SmsAboutInfo queryAboutInfo(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    // The Java name drops the underscore of RegisterProvider_Task, but only operationName and the
    // wrapper localName reach the wire, so renaming the Java method leaves requests unchanged. The
    // call returns a reference, not a registration result. AlreadyExistsFaultMsg and
    // ProviderRegistrationFaultFaultMsg are separate types, so callers can catch each one
    // separately.
    @RequestWrapper(localName = "RegisterProvider_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.RegisterProviderRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "RegisterProvider_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "RegisterProvider_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.RegisterProviderTaskResponse")
    public com.vmware.vim25.ManagedObjectReference registerProviderTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "providerSpec", targetNamespace = "urn:sms")
        SmsProviderSpec providerSpec
    ) throws ProviderRegistrationFaultFaultMsg, AlreadyExistsFaultMsg, RuntimeFaultFaultMsg;

    // Identifies the provider by a plain String providerId rather than by a reference. Unlike
    // registerProviderTask, it declares NotFoundFaultMsg, so callers unregistering an id must be
    // ready for that exception as well as ProviderUnregistrationFaultFaultMsg.
    @RequestWrapper(localName = "UnregisterProvider_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.UnregisterProviderRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "UnregisterProvider_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "UnregisterProvider_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.UnregisterProviderTaskResponse")
    public com.vmware.vim25.ManagedObjectReference unregisterProviderTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "providerId", targetNamespace = "urn:sms")
        java.lang.String providerId
    ) throws RuntimeFaultFaultMsg, ProviderUnregistrationFaultFaultMsg, NotFoundFaultMsg;

    // A repeated returnval element maps to java.util.List here. Each element has the _this type,
    // so any one of them can target calls that take only _this, such as queryProviderInfo or
    // vasaProviderSyncTask. This query also declares QueryExecutionFaultFaultMsg.
    @RequestWrapper(localName = "QueryProvider", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProviderRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryProvider", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryProviderResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProviderResponse")
    public java.util.List<com.vmware.vim25.ManagedObjectReference> queryProvider(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg, QueryExecutionFaultFaultMsg;

    // providerId is a List of String. Each entry is marshalled as its own providerId element in
    // list order inside the QueryArrayRequestType wrapper. Adding or renaming a parameter here
    // requires a matching property in that wrapper class, or marshalling will not map the value.
    @RequestWrapper(localName = "QueryArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryArrayRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryArray", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryArrayResponse")
    public java.util.List<StorageArray> queryArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "providerId", targetNamespace = "urn:sms")
        java.util.List<java.lang.String> providerId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Takes a single arrayId String and returns StorageProcessor beans. It declares the
    // RuntimeFault, NotFound and QueryExecutionFault trio, which every query from queryArray
    // through queryDatastoreBackingPoolMapping shares, so one catch structure fits that whole
    // group.
    @RequestWrapper(localName = "QueryProcessorAssociatedWithArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProcessorAssociatedWithArrayRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryProcessorAssociatedWithArray", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryProcessorAssociatedWithArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProcessorAssociatedWithArrayResponse")
    public java.util.List<StorageProcessor> queryProcessorAssociatedWithArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // The result element type is StoragePort, the same type returned singly by
    // queryPortAssociatedWithLun and as a list by queryPortAssociatedWithProcessor. Callers can
    // therefore handle ports from all three queries with one code path.
    @RequestWrapper(localName = "QueryPortAssociatedWithArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithArrayRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryPortAssociatedWithArray", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryPortAssociatedWithArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithArrayResponse")
    public java.util.List<StoragePort> queryPortAssociatedWithArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Takes two String arguments, scsi3Id then arrayId. Because both have the same Java type,
    // swapping them at a call site still compiles, while the @WebParam names decide which element
    // each value lands in. Unlike the neighbouring port queries, it returns one StoragePort, not a
    // list.
    @RequestWrapper(localName = "QueryPortAssociatedWithLun", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithLunRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryPortAssociatedWithLun", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryPortAssociatedWithLunResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithLunResponse")
    public StoragePort queryPortAssociatedWithLun(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "scsi3Id", targetNamespace = "urn:sms")
        java.lang.String scsi3Id,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // portId comes first and arrayId second, both as String, so argument order at call sites is
    // unchecked by the compiler. The result is a List of StorageLun, the same element type that
    // queryLunAssociatedWithArray returns.
    @RequestWrapper(localName = "QueryLunAssociatedWithPort", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryLunAssociatedWithPortRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryLunAssociatedWithPort", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryLunAssociatedWithPortResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryLunAssociatedWithPortResponse")
    public java.util.List<StorageLun> queryLunAssociatedWithPort(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "portId", targetNamespace = "urn:sms")
        java.lang.String portId,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Identifies the LUN by a single canonicalName string rather than by the scsi3Id and arrayId
    // pair that other LUN queries take. It returns one StorageArray, the same type queryArray
    // returns as a list.
    @RequestWrapper(localName = "QueryArrayAssociatedWithLun", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryArrayAssociatedWithLunRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryArrayAssociatedWithLun", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryArrayAssociatedWithLunResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryArrayAssociatedWithLunResponse")
    public StorageArray queryArrayAssociatedWithLun(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "canonicalName", targetNamespace = "urn:sms")
        java.lang.String canonicalName
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // processorId and arrayId are both String and are bound by their @WebParam names, so a swapped
    // call compiles but sends each value under the wrong element. The result uses the StoragePort
    // element type.
    @RequestWrapper(localName = "QueryPortAssociatedWithProcessor", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithProcessorRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryPortAssociatedWithProcessor", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryPortAssociatedWithProcessorResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPortAssociatedWithProcessorResponse")
    public java.util.List<StoragePort> queryPortAssociatedWithProcessor(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "processorId", targetNamespace = "urn:sms")
        java.lang.String processorId,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Needs only arrayId, unlike queryLunAssociatedWithPort, which also needs a portId. Both
    // return a List of StorageLun, so results from the two queries can be merged or compared
    // directly.
    @RequestWrapper(localName = "QueryLunAssociatedWithArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryLunAssociatedWithArrayRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryLunAssociatedWithArray", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryLunAssociatedWithArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryLunAssociatedWithArrayResponse")
    public java.util.List<StorageLun> queryLunAssociatedWithArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Returns StorageFileSystem beans for the given arrayId. Its fault list is the same trio as
    // the other array queries, so a caller handling NotFoundFaultMsg for one array query handles
    // it the same way here.
    @RequestWrapper(localName = "QueryFileSystemAssociatedWithArray", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryFileSystemAssociatedWithArrayRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryFileSystemAssociatedWithArray", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryFileSystemAssociatedWithArrayResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryFileSystemAssociatedWithArrayResponse")
    public java.util.List<StorageFileSystem> queryFileSystemAssociatedWithArray(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Carries two references: _this, the object the call targets, and datastore, the object asked
    // about. Both have the same Java type, so mixing them up compiles. The answer is a single
    // StorageCapability.
    @RequestWrapper(localName = "QueryDatastoreCapability", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDatastoreCapabilityRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryDatastoreCapability", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryDatastoreCapabilityResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDatastoreCapabilityResponse")
    public StorageCapability queryDatastoreCapability(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference datastore
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Returns a List of ManagedObjectReference rather than a descriptive bean. Each element is
    // only a type-and-value handle, so any details about it come from other calls. The LUN is
    // named by the scsi3Id and arrayId pair.
    @RequestWrapper(localName = "QueryHostAssociatedWithLun", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryHostAssociatedWithLunRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryHostAssociatedWithLun", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryHostAssociatedWithLunResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryHostAssociatedWithLunResponse")
    public java.util.List<com.vmware.vim25.ManagedObjectReference> queryHostAssociatedWithLun(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "scsi3Id", targetNamespace = "urn:sms")
        java.lang.String scsi3Id,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Uses the same scsi3Id and arrayId pair as queryHostAssociatedWithLun, in the same order, but
    // returns one reference instead of a list.
    @RequestWrapper(localName = "QueryVmfsDatastoreAssociatedWithLun", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryVmfsDatastoreAssociatedWithLunRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryVmfsDatastoreAssociatedWithLun", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryVmfsDatastoreAssociatedWithLunResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryVmfsDatastoreAssociatedWithLunResponse")
    public com.vmware.vim25.ManagedObjectReference queryVmfsDatastoreAssociatedWithLun(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "scsi3Id", targetNamespace = "urn:sms")
        java.lang.String scsi3Id,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Takes fileSystemId then arrayId, both String, and returns one ManagedObjectReference. It
    // parallels queryVmfsDatastoreAssociatedWithLun, with a file system id in place of scsi3Id.
    @RequestWrapper(localName = "QueryNfsDatastoreAssociatedWithFileSystem", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryNfsDatastoreAssociatedWithFileSystemRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryNfsDatastoreAssociatedWithFileSystem", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryNfsDatastoreAssociatedWithFileSystemResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryNfsDatastoreAssociatedWithFileSystemResponse")
    public com.vmware.vim25.ManagedObjectReference queryNfsDatastoreAssociatedWithFileSystem(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "fileSystemId", targetNamespace = "urn:sms")
        java.lang.String fileSystemId,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // srcDatastore and dstDatastore share one type, so their order at the call site is checked
    // only by parameter position. The return is a primitive boolean, so the Java side cannot
    // represent an absent answer the way a null object could.
    @RequestWrapper(localName = "QueryDrsMigrationCapabilityForPerformance", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryDrsMigrationCapabilityForPerformance", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceResponse")
    public boolean queryDrsMigrationCapabilityForPerformance(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "srcDatastore", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference srcDatastore,
        @WebParam(name = "dstDatastore", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference dstDatastore
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Takes a List of datastore references instead of one source and destination pair, and returns
    // a single DrsMigrationCapabilityResult bean instead of a boolean. The fault list matches that
    // of the boolean variant.
    @RequestWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceEx", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceExRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryDrsMigrationCapabilityForPerformanceEx", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryDrsMigrationCapabilityForPerformanceExResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDrsMigrationCapabilityForPerformanceExResponse")
    public DrsMigrationCapabilityResult queryDrsMigrationCapabilityForPerformanceEx(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:sms")
        java.util.List<com.vmware.vim25.ManagedObjectReference> datastore
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Takes a StorageContainerSpec bean and returns a single StorageContainerResult. Both types
    // come from this package, so they are covered by its ObjectFactory entry in @XmlSeeAlso.
    @RequestWrapper(localName = "QueryStorageContainer", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryStorageContainerRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryStorageContainer", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryStorageContainerResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryStorageContainerResponse")
    public StorageContainerResult queryStorageContainer(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "containerSpec", targetNamespace = "urn:sms")
        StorageContainerSpec containerSpec
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // entityId and entityType are free-form Strings. The signature fixes no allowed values for
    // entityType, so a mistyped value compiles and can only be rejected by the server. The result
    // is a List of BackingStoragePool.
    @RequestWrapper(localName = "QueryAssociatedBackingStoragePool", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryAssociatedBackingStoragePoolRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryAssociatedBackingStoragePool", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryAssociatedBackingStoragePoolResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryAssociatedBackingStoragePoolResponse")
    public java.util.List<BackingStoragePool> queryAssociatedBackingStoragePool(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "entityId", targetNamespace = "urn:sms")
        java.lang.String entityId,
        @WebParam(name = "entityType", targetNamespace = "urn:sms")
        java.lang.String entityType
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Maps a List of datastore references to a List of DatastoreBackingPoolMapping. Nothing in the
    // signature ties result positions or counts to input positions, so callers should not pair
    // them by index on the strength of this interface alone.
    @RequestWrapper(localName = "QueryDatastoreBackingPoolMapping", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDatastoreBackingPoolMappingRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryDatastoreBackingPoolMapping", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryDatastoreBackingPoolMappingResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryDatastoreBackingPoolMappingResponse")
    public java.util.List<DatastoreBackingPoolMapping> queryDatastoreBackingPoolMapping(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:sms")
        java.util.List<com.vmware.vim25.ManagedObjectReference> datastore
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // providerId is a List of String, sent as repeated elements, and the call returns a single
    // reference. CertificateRefreshFailedFaultMsg is shared with
    // vasaProviderRefreshCertificateTask. NotFoundFaultMsg appears here but not on that method.
    @RequestWrapper(localName = "SmsRefreshCACertificatesAndCRLs_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.SmsRefreshCACertificatesAndCRLsRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "SmsRefreshCACertificatesAndCRLs_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "SmsRefreshCACertificatesAndCRLs_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.SmsRefreshCACertificatesAndCRLsTaskResponse")
    public com.vmware.vim25.ManagedObjectReference smsRefreshCACertificatesAndCRLsTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "providerId", targetNamespace = "urn:sms")
        java.util.List<java.lang.String> providerId
    ) throws RuntimeFaultFaultMsg, CertificateRefreshFailedFaultMsg, NotFoundFaultMsg;

    // Returns FaultDomainId objects from the vim25 package, the same type queryReplicationPeer
    // takes as its list argument, so these results can be passed straight into that call. The
    // filter is a FaultDomainFilter bean.
    @RequestWrapper(localName = "QueryFaultDomain", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryFaultDomainRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryFaultDomain", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryFaultDomainResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryFaultDomainResponse")
    public java.util.List<FaultDomainId> queryFaultDomain(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "filter", targetNamespace = "urn:sms")
        FaultDomainFilter filter
    ) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, QueryExecutionFaultFaultMsg;

    // Filters with a ReplicationGroupFilter and returns a List of GroupOperationResult, the same
    // result type as queryReplicationGroup and queryPointInTimeReplica. Unlike those two, it
    // declares only RuntimeFaultFaultMsg and QueryExecutionFaultFaultMsg.
    @RequestWrapper(localName = "QueryReplicationGroupInfo", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationGroupInfoRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryReplicationGroupInfo", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryReplicationGroupInfoResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationGroupInfoResponse")
    public java.util.List<GroupOperationResult> queryReplicationGroupInfo(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "rgFilter", targetNamespace = "urn:sms")
        ReplicationGroupFilter rgFilter
    ) throws RuntimeFaultFaultMsg, QueryExecutionFaultFaultMsg;

    // Declared as java.lang.Object, so the runtime picks the concrete class from the xsi:type in
    // the response. That works only for classes in the JAXB context, which @XmlSeeAlso supplies.
    // Callers must test the result with instanceof before casting, and should expect a plain
    // object when the type is not known.
    @RequestWrapper(localName = "QuerySmsTaskResult", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySmsTaskResultRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QuerySmsTaskResult", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QuerySmsTaskResultResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySmsTaskResultResponse")
    public java.lang.Object querySmsTaskResult(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    // Returns the typed SmsTaskInfo for the reference in _this. Its only input is _this, so it
    // fits the references returned by the _Task operations in this interface, which are of that
    // same type.
    @RequestWrapper(localName = "QuerySmsTaskInfo", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySmsTaskInfoRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QuerySmsTaskInfo", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QuerySmsTaskInfoResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QuerySmsTaskInfoResponse")
    public SmsTaskInfo querySmsTaskInfo(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    // Describes whatever object _this refers to as an SmsProviderInfo. For example, passing one
    // element of the queryProvider list asks about that element. Only RuntimeFaultFaultMsg is
    // declared.
    @RequestWrapper(localName = "QueryProviderInfo", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProviderInfoRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryProviderInfo", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryProviderInfoResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryProviderInfoResponse")
    public SmsProviderInfo queryProviderInfo(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    // Takes arrayId as a single String and returns a reference. Failures specific to this
    // operation arrive as ProviderSyncFailedFaultMsg, which no other method here declares.
    @RequestWrapper(localName = "VasaProviderSync_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderSyncRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "VasaProviderSync_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "VasaProviderSync_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderSyncTaskResponse")
    public com.vmware.vim25.ManagedObjectReference vasaProviderSyncTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "arrayId", targetNamespace = "urn:sms")
        java.lang.String arrayId
    ) throws RuntimeFaultFaultMsg, ProviderSyncFailedFaultMsg;

    // Takes nothing beyond _this, so the target is chosen entirely by that reference. It declares
    // CertificateRefreshFailedFaultMsg, the same fault type as
    // smsRefreshCACertificatesAndCRLsTask, so one handler can cover both.
    @RequestWrapper(localName = "VasaProviderRefreshCertificate_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderRefreshCertificateRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "VasaProviderRefreshCertificate_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "VasaProviderRefreshCertificate_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderRefreshCertificateTaskResponse")
    public com.vmware.vim25.ManagedObjectReference vasaProviderRefreshCertificateTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg, CertificateRefreshFailedFaultMsg;

    // Also takes only _this and returns a reference. Its operation-specific fault is
    // CertificateRevocationFailedFaultMsg, distinct from the refresh fault, so a catch written for
    // refresh does not catch revocation failures.
    @RequestWrapper(localName = "VasaProviderRevokeCertificate_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderRevokeCertificateRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "VasaProviderRevokeCertificate_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "VasaProviderRevokeCertificate_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderRevokeCertificateTaskResponse")
    public com.vmware.vim25.ManagedObjectReference vasaProviderRevokeCertificateTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg, CertificateRevocationFailedFaultMsg;

    // Takes only _this. It declares two distinct checked faults, InvalidCertificateFaultMsg and
    // ProviderConnectionFailedFaultMsg, so callers can react differently to a certificate problem
    // and a connection problem.
    @RequestWrapper(localName = "VasaProviderReconnect_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderReconnectRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "VasaProviderReconnect_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "VasaProviderReconnect_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.VasaProviderReconnectTaskResponse")
    public com.vmware.vim25.ManagedObjectReference vasaProviderReconnectTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg, InvalidCertificateFaultMsg, ProviderConnectionFailedFaultMsg;

    // Takes a List of vim25 FaultDomainId, for example the output of queryFaultDomain. It declares
    // ProviderBusy, ProviderUnavailable and InactiveProvider faults as separate types, so a caller
    // can catch each one on its own. The order of the throws clause does not affect which fault is
    // raised.
    @RequestWrapper(localName = "QueryReplicationPeer", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationPeerRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryReplicationPeer", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryReplicationPeerResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationPeerResponse")
    public java.util.List<QueryReplicationPeerResult> queryReplicationPeer(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "faultDomainId", targetNamespace = "urn:sms")
        java.util.List<FaultDomainId> faultDomainId
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, QueryExecutionFaultFaultMsg;

    // Takes a List of ReplicationGroupId from vim25, sent as repeated groupId elements. It
    // declares the same five faults as queryReplicationPeer and returns the shared
    // GroupOperationResult list type.
    @RequestWrapper(localName = "QueryReplicationGroup", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationGroupRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryReplicationGroup", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryReplicationGroupResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryReplicationGroupResponse")
    public java.util.List<GroupOperationResult> queryReplicationGroup(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        java.util.List<ReplicationGroupId> groupId
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, QueryExecutionFaultFaultMsg;

    // Combines a groupId list with a QueryPointInTimeReplicaParam bean, in that parameter order.
    // The result and fault lists match those of queryReplicationGroup, so the same response
    // handling applies.
    @RequestWrapper(localName = "QueryPointInTimeReplica", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPointInTimeReplicaRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryPointInTimeReplica", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryPointInTimeReplicaResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryPointInTimeReplicaResponse")
    public java.util.List<GroupOperationResult> queryPointInTimeReplica(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        java.util.List<ReplicationGroupId> groupId,
        @WebParam(name = "queryParam", targetNamespace = "urn:sms")
        QueryPointInTimeReplicaParam queryParam
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, QueryExecutionFaultFaultMsg;

    // Takes one TestFailoverParam bean and returns a reference. It declares the seven-fault set
    // that every replication _Task method here carries: RuntimeFault, ProviderBusy,
    // ProviderOutOfResource, ProviderUnavailable, InactiveProvider, SmsReplicationFault and
    // TooMany.
    @RequestWrapper(localName = "TestFailoverReplicationGroupStart_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.TestFailoverReplicationGroupStartRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "TestFailoverReplicationGroupStart_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "TestFailoverReplicationGroupStart_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.TestFailoverReplicationGroupStartTaskResponse")
    public com.vmware.vim25.ManagedObjectReference testFailoverReplicationGroupStartTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "testFailoverParam", targetNamespace = "urn:sms")
        TestFailoverParam testFailoverParam
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg;

    // Takes a groupId list plus a primitive boolean force, which cannot be null and so is always
    // sent, with false as the Java default. It is the only replication _Task method that also
    // declares NotSupportedByProviderFaultMsg.
    @RequestWrapper(localName = "TestFailoverReplicationGroupStop_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.TestFailoverReplicationGroupStopRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "TestFailoverReplicationGroupStop_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "TestFailoverReplicationGroupStop_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.TestFailoverReplicationGroupStopTaskResponse")
    public com.vmware.vim25.ManagedObjectReference testFailoverReplicationGroupStopTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        java.util.List<ReplicationGroupId> groupId,
        @WebParam(name = "force", targetNamespace = "urn:sms")
        boolean force
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg, NotSupportedByProviderFaultMsg;

    // Takes one PromoteParam bean rather than a raw group id list. It declares the shared
    // seven-fault replication set and returns a reference.
    @RequestWrapper(localName = "PromoteReplicationGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.PromoteReplicationGroupRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "PromoteReplicationGroup_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "PromoteReplicationGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.PromoteReplicationGroupTaskResponse")
    public com.vmware.vim25.ManagedObjectReference promoteReplicationGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "promoteParam", targetNamespace = "urn:sms")
        PromoteParam promoteParam
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg;

    // Takes a groupId list and a pitName String, in that order. The fault set matches the other
    // replication _Task methods, so one catch structure covers all of them except the stop
    // variant.
    @RequestWrapper(localName = "SyncReplicationGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.SyncReplicationGroupRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "SyncReplicationGroup_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "SyncReplicationGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.SyncReplicationGroupTaskResponse")
    public com.vmware.vim25.ManagedObjectReference syncReplicationGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        java.util.List<ReplicationGroupId> groupId,
        @WebParam(name = "pitName", targetNamespace = "urn:sms")
        java.lang.String pitName
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg;

    // Takes only the groupId list, with no extra parameter bean, and returns a reference. Its
    // declared faults are the shared seven-fault replication set.
    @RequestWrapper(localName = "PrepareFailoverReplicationGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.PrepareFailoverReplicationGroupRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "PrepareFailoverReplicationGroup_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "PrepareFailoverReplicationGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.PrepareFailoverReplicationGroupTaskResponse")
    public com.vmware.vim25.ManagedObjectReference prepareFailoverReplicationGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        java.util.List<ReplicationGroupId> groupId
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg;

    // Takes one FailoverParam bean, and returns a reference. Its fault list is identical to
    // prepareFailoverReplicationGroupTask's, so callers can reuse the same catch handling for
    // both.
    @RequestWrapper(localName = "FailoverReplicationGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.FailoverReplicationGroupRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "FailoverReplicationGroup_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "FailoverReplicationGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.FailoverReplicationGroupTaskResponse")
    public com.vmware.vim25.ManagedObjectReference failoverReplicationGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "failoverParam", targetNamespace = "urn:sms")
        FailoverParam failoverParam
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg;

    // The wire operation is ReverseReplicateGroup_Task, and the Java name follows it as
    // reverseReplicateGroupTask, not reverseReplicationGroup. Callers searching by the Replication
    // naming used elsewhere will miss this method. It takes only a groupId list.
    @RequestWrapper(localName = "ReverseReplicateGroup_Task", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.ReverseReplicateGroupRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "ReverseReplicateGroup_Task", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "ReverseReplicateGroup_TaskResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.ReverseReplicateGroupTaskResponse")
    public com.vmware.vim25.ManagedObjectReference reverseReplicateGroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "groupId", targetNamespace = "urn:sms")
        java.util.List<ReplicationGroupId> groupId
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderOutOfResourceFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, SmsReplicationFaultFaultMsg, TooManyFaultMsg;

    // Takes an AlarmFilter and returns one AlarmResult, not a list. With six checked faults,
    // including NotFound and the three provider-state faults, it declares more faults than any
    // other non-_Task query in this interface.
    @RequestWrapper(localName = "QueryActiveAlarm", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryActiveAlarmRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:sms")
    @WebMethod(operationName = "QueryActiveAlarm", action = "urn:sms/6.7")
    @ResponseWrapper(localName = "QueryActiveAlarmResponse", targetNamespace = "urn:sms", className = "com.vmware.vim.sms.QueryActiveAlarmResponse")
    public AlarmResult queryActiveAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:sms")
        com.vmware.vim25.ManagedObjectReference _this,
        @WebParam(name = "alarmFilter", targetNamespace = "urn:sms")
        AlarmFilter alarmFilter
    ) throws RuntimeFaultFaultMsg, ProviderBusyFaultMsg, ProviderUnavailableFaultMsg, InactiveProviderFaultMsg, QueryExecutionFaultFaultMsg, NotFoundFaultMsg;
}
