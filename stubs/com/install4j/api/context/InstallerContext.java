/* Stands in for the installer API's InstallerContext (install4j): the installer's variables, the compiler
   variables of the installer project and the installer's progress display. */
package com.install4j.api.context;

import java.util.HashMap;
import java.util.Map;

public class InstallerContext {
    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, String> compilerVariables;
    private final ProgressInterface progress = new ProgressInterface();

    public InstallerContext(Map<String, String> compilerVariables) {
        this.compilerVariables = compilerVariables;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public String getCompilerVariable(String name) {
        return compilerVariables.get(name);
    }

    public ProgressInterface getProgressInterface() {
        return progress;
    }
}
