/*
 * InheritablePolicy subtype that holds one optional Boolean value.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoolPolicy", propOrder = {
    "value"
})
public class BoolPolicy
    extends InheritablePolicy
{

    // Boxed, so null means the element is absent, which is not the same as an explicit false.
    protected Boolean value;

 
    // Returns the boxed value, which can be null, so a caller that unboxes it must check first.
    public Boolean isValue() {
        return value;
    }

    
    public void setValue(Boolean value) {
        this.value = value;
    }

}
