/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.core;

/**
 * Thrown when a session sees no document of the given name.
 */
public class MetadataNotFoundException extends Exception
{
  public MetadataNotFoundException(String absoluteName)
  {
    super("No metadata object " + absoluteName);
  }
}
