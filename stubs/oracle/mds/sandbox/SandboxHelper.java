/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.sandbox;

import oracle.mds.core.MDSInstance;
import oracle.mds.notifications.NotificationManager;
import oracle.mds.versioning.VersionContext;

/**
 * Sandboxes of an MDS instance.
 */
public class SandboxHelper
{
  public static SandboxHelper get(MDSInstance instance)
  {
    return new SandboxHelper(instance);
  }

  /**
   * The sandbox that a version context works on, null for none.
   */
  public static SandboxUsage getSandboxUsage(VersionContext versionContext)
  {
    return (versionContext != null) ? versionContext.getSandboxUsage() : null;
  }

  /**
   * A version context for sessions in the sandbox; the sandbox's store is made
   * on its first write.
   */
  public VersionContext createVersionContext(SandboxUsage usage)
    throws SandboxNotFoundException
  {
    String name = (usage != null) ? usage.getSandboxName() : null;
    if (name == null || name.length() == 0)
      throw new SandboxNotFoundException("A sandbox must have a name.");

    return new VersionContext(usage);
  }

  /**
   * What MDS's tools call to refresh or destroy a sandbox: a destroyed
   * sandbox's documents are dropped; the listeners of the sandbox are told.
   */
  public void changeSandbox(String sandboxName, SandboxChangeType type)
  {
    if (SandboxChangeType.SANDBOX_DESTROYED.equals(type))
      _instance.dropSandbox(sandboxName);

    NotificationManager.get(_instance).notifySandboxChange(sandboxName, type);
  }

  private SandboxHelper(MDSInstance instance)
  {
    _instance = instance;
  }

  private final MDSInstance _instance;
}
