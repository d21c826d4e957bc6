/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.versioning;

import oracle.mds.sandbox.SandboxUsage;

/**
 * The version of the store that a session works on: a sandbox's.
 */
public class VersionContext
{
  public VersionContext(SandboxUsage sandboxUsage)
  {
    _sandboxUsage = sandboxUsage;
  }

  public SandboxUsage getSandboxUsage()
  {
    return _sandboxUsage;
  }

  private final SandboxUsage _sandboxUsage;
}
