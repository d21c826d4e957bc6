/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.exception;

/**
 * Thrown for a namespace that is not an absolute path.
 */
public class InvalidNamespaceException extends Exception
{
  public InvalidNamespaceException(String message)
  {
    super(message);
  }
}
