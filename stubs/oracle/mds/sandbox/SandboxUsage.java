/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.sandbox;

import oracle.mds.naming.Namespace;

/**
 * The use of a sandbox for some namespaces.
 */
public class SandboxUsage
{
  public static SandboxUsage createSandboxUsage(String sandboxName, Namespace[] namespaces)
  {
    return new SandboxUsage(sandboxName);
  }

  public String getSandboxName()
  {
    return _sandboxName;
  }

  private SandboxUsage(String sandboxName)
  {
    _sandboxName = sandboxName;
  }

  private final String _sandboxName;
}
