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
  public SandboxChangeEvent(SandboxChangeType type)
  {
    _type = type;
  }

  public SandboxChangeType getChangeType()
  {
    return _type;
  }

  private final SandboxChangeType _type;
}
