/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.sandbox;

/**
 * What MDS's tools did to a sandbox.
 */
public enum SandboxChangeType
{
  SANDBOX_REFRESH_BEGIN,
  SANDBOX_DESTROYED
}
