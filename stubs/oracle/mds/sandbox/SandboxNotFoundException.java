/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.sandbox;

/**
 * Thrown for a sandbox that has no name.
 */
public class SandboxNotFoundException extends Exception
{
  public SandboxNotFoundException(String message)
  {
    super(message);
  }
}
