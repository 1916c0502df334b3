// Stands in for the maker's library: only what this project calls.
package com.vmware.ses;

import java.util.List;

import com.vmware.ses.model.ArgumentScriptParametersList;
import com.vmware.vapi.bindings.Service;

/** Templates of scripts that turn arguments into script values. */
public interface PowercliArgumentScripts extends Service {
   String get(String templateId);
   String generate(String templateId, List<ArgumentScriptParametersList> parameters);
}
