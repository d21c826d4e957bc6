/*
 * Declares the monitor's management interface, adding nothing to Monitor.
 */
package oracle.adfinternal.view.rich.skin.repository.mbean;

import oracle.adf.view.rich.skin.repository.monitor.Monitor;

public interface SkinRepositoryMonitorMBean extends Monitor {

}
