/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.notifications.sandbox;

import oracle.mds.core.MDSInstance;

/**
 * Listens to changes of sandboxes.
 */
public interface SandboxChangeListener
{
  public void sandboxChanged(SandboxChangeEvent event, MDSInstance instance);
}
