/*
 * Callbacks fired with the run's name: launched, launch failed, or exited with a code.
 */
package com.misanix.util.run;

public interface ExternalProcessListener
{
    public void onPerformOk(String executionContext);
    public void onPerformFailure(String executionContext);
    public void onExit(String executionContext, int exitValue);
    
}
