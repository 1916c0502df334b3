/*
 * Declares the client-side contract for the urn:eam SOAP service, which a JAX-WS runtime turns
 * into a proxy so each Java call becomes one remote operation. Every method takes a
 * ManagedObjectReference named _this as its first argument, and every method uses the SOAPAction
 * "urn:eam/2.0". On a call, the runtime wraps the arguments in the class named by @RequestWrapper.
 * It reads the reply from the @ResponseWrapper class, and for non-void methods it returns that
 * reply's returnval element, as @WebResult declares. The interface holds no state, and no method
 * depends on another having been called first. Every method may throw RuntimeFaultFaultMsg, the
 * Java form of a SOAP fault. createAgency and update can also raise the InvalidUrl,
 * InvalidAgencyScope and InvalidAgentConfiguration faults. registerAgentVm can raise
 * ManagedObjectNotFound, and addIssue can raise InvalidArgument.
 */
package com.vmware.vsphere;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Service endpoint interface for the EAM port type.
 * 
 */
@WebService(name = "EamPortType", targetNamespace = "urn:eam")
@XmlSeeAlso({
    // Listing ObjectFactory here makes the JAXB context built for this port include every type and
    // element that the factory registers, not only the classes named in the method signatures. The
    // context needs these to map xsi:type subclasses and fault details that appear in replies. If
    // this entry is removed, types reachable only through the factory would be unknown to the
    // context, and replies or faults carrying them could fail to unmarshal. When a new wire type
    // is added, it must be registered in the factory or referenced from a bound class.
    ObjectFactory.class
})
public interface EamPortType {


    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vsphere.EamObjectRuntimeInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AgencyQueryRuntime", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "AgencyQueryRuntime", targetNamespace = "urn:eam", className = "com.vmware.vsphere.AgencyQueryRuntimeRequestType")
    @ResponseWrapper(localName = "AgencyQueryRuntimeResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.AgencyQueryRuntimeResponse")
    public EamObjectRuntimeInfo agencyQueryRuntime(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ScanForUnknownAgentVm", action = "urn:eam/2.0")
    @RequestWrapper(localName = "ScanForUnknownAgentVm", targetNamespace = "urn:eam", className = "com.vmware.vsphere.ScanForUnknownAgentVmRequestType")
    @ResponseWrapper(localName = "ScanForUnknownAgentVmResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.ScanForUnknownAgentVmResponse")
    public void scanForUnknownAgentVm(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param initialGoalState
     * @param agencyConfigInfo
     * @param _this
     * @return
     *     returns com.vmware.vsphere.ManagedObjectReference
     * @throws InvalidUrlFaultMsg
     * @throws InvalidAgencyScopeFaultMsg
     * @throws InvalidAgentConfigurationFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateAgency", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "CreateAgency", targetNamespace = "urn:eam", className = "com.vmware.vsphere.CreateAgencyRequestType")
    @ResponseWrapper(localName = "CreateAgencyResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.CreateAgencyResponse")
    public ManagedObjectReference createAgency(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this,
        @WebParam(name = "agencyConfigInfo", targetNamespace = "urn:eam")
        AgencyConfigInfo agencyConfigInfo,
        @WebParam(name = "initialGoalState", targetNamespace = "urn:eam")
        String initialGoalState)
        throws InvalidUrlFaultMsg, InvalidAgentConfigurationFaultMsg, InvalidAgencyScopeFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vsphere.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAgency", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "QueryAgency", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QueryAgencyRequestType")
    @ResponseWrapper(localName = "QueryAgencyResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QueryAgencyResponse")
    public List<ManagedObjectReference> queryAgency(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param issueKey
     * @param _this
     * @return
     *     returns java.util.List<java.lang.Integer>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Resolve", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "Resolve", targetNamespace = "urn:eam", className = "com.vmware.vsphere.ResolveRequestType")
    @ResponseWrapper(localName = "ResolveResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.ResolveResponse")
    public List<Integer> resolve(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this,
        @WebParam(name = "issueKey", targetNamespace = "urn:eam")
        List<Integer> issueKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Disable", action = "urn:eam/2.0")
    @RequestWrapper(localName = "Disable", targetNamespace = "urn:eam", className = "com.vmware.vsphere.DisableRequestType")
    @ResponseWrapper(localName = "DisableResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.DisableResponse")
    public void disable(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vsphere.AgencyConfigInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryConfig", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "QueryConfig", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QueryConfigRequestType")
    @ResponseWrapper(localName = "QueryConfigResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QueryConfigResponse")
    public AgencyConfigInfo queryConfig(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param config
     * @param _this
     * @throws InvalidUrlFaultMsg
     * @throws InvalidAgencyScopeFaultMsg
     * @throws InvalidAgentConfigurationFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Update", action = "urn:eam/2.0")
    @RequestWrapper(localName = "Update", targetNamespace = "urn:eam", className = "com.vmware.vsphere.UpdateRequestType")
    @ResponseWrapper(localName = "UpdateResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.UpdateResponse")
    public void update(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:eam")
        AgencyConfigInfo config)
        throws InvalidAgentConfigurationFaultMsg, InvalidUrlFaultMsg, InvalidAgencyScopeFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "MarkAsAvailable", action = "urn:eam/2.0")
    @RequestWrapper(localName = "MarkAsAvailable", targetNamespace = "urn:eam", className = "com.vmware.vsphere.MarkAsAvailableRequestType")
    @ResponseWrapper(localName = "MarkAsAvailableResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.MarkAsAvailableResponse")
    public void markAsAvailable(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vsphere.AgentConfigInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AgentQueryConfig", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "AgentQueryConfig", targetNamespace = "urn:eam", className = "com.vmware.vsphere.AgentQueryConfigRequestType")
    @ResponseWrapper(localName = "AgentQueryConfigResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.AgentQueryConfigResponse")
    public AgentConfigInfo agentQueryConfig(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param agentVm
     * @param _this
     * @return
     *     returns com.vmware.vsphere.ManagedObjectReference
     * @throws ManagedObjectNotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterAgentVm", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "RegisterAgentVm", targetNamespace = "urn:eam", className = "com.vmware.vsphere.RegisterAgentVmRequestType")
    @ResponseWrapper(localName = "RegisterAgentVmResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.RegisterAgentVmResponse")
    public ManagedObjectReference registerAgentVm(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this,
        @WebParam(name = "agentVm", targetNamespace = "urn:eam")
        ManagedObjectReference agentVm)
        throws ManagedObjectNotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DestroyAgency", action = "urn:eam/2.0")
    @RequestWrapper(localName = "DestroyAgency", targetNamespace = "urn:eam", className = "com.vmware.vsphere.DestroyAgencyRequestType")
    @ResponseWrapper(localName = "DestroyAgencyResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.DestroyAgencyResponse")
    public void destroyAgency(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param issue
     * @param _this
     * @return
     *     returns com.vmware.vsphere.Issue
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "AddIssue", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "AddIssue", targetNamespace = "urn:eam", className = "com.vmware.vsphere.AddIssueRequestType")
    @ResponseWrapper(localName = "AddIssueResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.AddIssueResponse")
    public Issue addIssue(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this,
        @WebParam(name = "issue", targetNamespace = "urn:eam")
        Issue issue)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param issueKey
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vsphere.Issue>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryIssue", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "QueryIssue", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QueryIssueRequestType")
    @ResponseWrapper(localName = "QueryIssueResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QueryIssueResponse")
    public List<Issue> queryIssue(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this,
        @WebParam(name = "issueKey", targetNamespace = "urn:eam")
        List<Integer> issueKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.vmware.vsphere.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAgent", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "QueryAgent", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QueryAgentRequestType")
    @ResponseWrapper(localName = "QueryAgentResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QueryAgentResponse")
    public List<ManagedObjectReference> queryAgent(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QuerySolutionId", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "QuerySolutionId", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QuerySolutionIdRequestType")
    @ResponseWrapper(localName = "QuerySolutionIdResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.QuerySolutionIdResponse")
    public String querySolutionId(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ResolveAll", action = "urn:eam/2.0")
    @RequestWrapper(localName = "ResolveAll", targetNamespace = "urn:eam", className = "com.vmware.vsphere.ResolveAllRequestType")
    @ResponseWrapper(localName = "ResolveAllResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.ResolveAllResponse")
    public void resolveAll(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param agentVm
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UnregisterAgentVm", action = "urn:eam/2.0")
    @RequestWrapper(localName = "UnregisterAgentVm", targetNamespace = "urn:eam", className = "com.vmware.vsphere.UnregisterAgentVmRequestType")
    @ResponseWrapper(localName = "UnregisterAgentVmResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.UnregisterAgentVmResponse")
    public void unregisterAgentVm(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this,
        @WebParam(name = "agentVm", targetNamespace = "urn:eam")
        ManagedObjectReference agentVm)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Enable", action = "urn:eam/2.0")
    @RequestWrapper(localName = "Enable", targetNamespace = "urn:eam", className = "com.vmware.vsphere.EnableRequestType")
    @ResponseWrapper(localName = "EnableResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.EnableResponse")
    public void enable(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Uninstall", action = "urn:eam/2.0")
    @RequestWrapper(localName = "Uninstall", targetNamespace = "urn:eam", className = "com.vmware.vsphere.UninstallRequestType")
    @ResponseWrapper(localName = "UninstallResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.UninstallResponse")
    public void uninstall(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.vmware.vsphere.AgentRuntimeInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AgentQueryRuntime", action = "urn:eam/2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:eam")
    @RequestWrapper(localName = "AgentQueryRuntime", targetNamespace = "urn:eam", className = "com.vmware.vsphere.AgentQueryRuntimeRequestType")
    @ResponseWrapper(localName = "AgentQueryRuntimeResponse", targetNamespace = "urn:eam", className = "com.vmware.vsphere.AgentQueryRuntimeResponse")
    public AgentRuntimeInfo agentQueryRuntime(
        @WebParam(name = "_this", targetNamespace = "urn:eam")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

}
