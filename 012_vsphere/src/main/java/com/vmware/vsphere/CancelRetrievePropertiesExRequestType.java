/*
 * Request wrapper for CancelRetrievePropertiesEx with two required elements, the _this reference
 * and a token string, written in that order by propOrder.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CancelRetrievePropertiesExRequestType", propOrder = {
    "_this",
    "token"
})
public class CancelRetrievePropertiesExRequestType {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Copied into the request exactly as set; this class neither checks nor interprets the token
    // string.
    @XmlElement(required = true)
    protected String token;

   
    public ManagedObjectReference getThis() {
        return _this;
    }

   
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

  
    // Returns the stored string as is, which is null when setToken was never called.
    public String getToken() {
        return token;
    }

   
    public void setToken(String value) {
        this.token = value;
    }

}
