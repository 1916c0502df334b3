/*
 * Static helpers that turn SSO token and principal data into the vAPI PrincipalId type and into
 * qualified name strings. convert wraps each SSO principal in a PrincipalIdImpl. getPrincipalId
 * takes the token subject, or else splits the subject name id at its last '@'. getQualifiedName
 * and getQualifiedNames join domain and name with a backslash.
 */
package com.vmware.vsphere.common.impl;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;

public final class AuthUtility {
    protected AuthUtility() { }
    
    private static Logger logger = LoggerHelper.getLogger(AuthUtility.class);
    
    /**
     * Builds a new list of the same length and order as the input; a null list throws at
     * list.size().
     */
    public static List<PrincipalId> convert(List<com.vmware.vim.sso.PrincipalId> list) {
        List<PrincipalId> newList = new ArrayList<PrincipalId>(list.size());
        for (com.vmware.vim.sso.PrincipalId principalId : list) {
            newList.add(new PrincipalIdImpl(principalId));
        }
        return newList;
    }
    
    /**
     * Method to get the PrincipalId object from the incoming SSO Token.
     * Returns null if no PrincipalId can be derived.
     */
    public static PrincipalId getPrincipalId(SamlToken token) {
        PrincipalId principalId = null;
        if(null != token) {
            if(null != token.getSubject()) {
                principalId = new PrincipalIdImpl(token.getSubject());
            } else {
                String nameId = token.getSubjectNameId().getValue();
                logger.debug("Subject is null for subjectNameId {0}", nameId);
                // SubjectNameId might look like this: 
                //      administrator@domain.example
                int index = nameId.lastIndexOf("@");
                // Splitting at the last '@' keeps any earlier '@' in the name part: for example
                // 'a@b@corp' gives name 'a@b' and domain 'corp'. An index of 0 (a leading '@') or
                // -1 (no '@') reaches the warning and leaves the result null.
                if(index>0) {
                    principalId = new PrincipalIdImpl(nameId.substring(0, index), nameId.substring(index+1));
                } else {
                    logger.warn("Unable to get PrincipalId, subject={0}, subjectNameId={1}", token.getSubject(), token.getSubjectNameId());
                }
            }
        }
        return principalId;
    }
    
    
    /**
     * Gives 'domain\name' when a domain is set, else the bare name; for example domain 'corp' and
     * name 'bob' give 'corp\bob'.
     */
    public static String getQualifiedName(PrincipalId principalId) {
        if(null != principalId.getDomain()) {
            return new StringBuilder(principalId.getDomain()).append("\\").append(principalId.getName()).toString();
        } else {
            return principalId.getName();
        }
    }
    
    /**
     * Null input yields null rather than an empty list; otherwise each entry maps in order through
     * getQualifiedName.
     */
    public static List<String> getQualifiedNames(List<PrincipalId> principalIds) {
        if(null == principalIds) {
            return null;
        }
        List<String> principalNames = new ArrayList<>();
        for(PrincipalId principalId:principalIds) {
            principalNames.add(AuthUtility.getQualifiedName(principalId));
        }
        return principalNames;
    }

}
