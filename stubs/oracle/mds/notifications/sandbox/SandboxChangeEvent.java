/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.notifications.sandbox;

import oracle.mds.sandbox.SandboxChangeType;

/**
 * Tells a listener what happened to a sandbox.
 */
public class SandboxChangeEvent
{
  public SandboxChangeEvent(SandboxChangeType type, String sandboxName)
  {
    _type = type;
    _sandboxName = sandboxName;
  }

  public SandboxChangeType getChangeType()
  {
    return _type;
  }

  public String getSandboxName()
  {
    return _sandboxName;
  }

  private final SandboxChangeType _type;
  private final String _sandboxName;
}
