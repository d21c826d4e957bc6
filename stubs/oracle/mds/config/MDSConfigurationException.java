/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.config;

/**
 * Thrown when MDS is not configured for what is asked of it.
 */
public class MDSConfigurationException extends Exception
{
  public MDSConfigurationException(String message)
  {
    super(message);
  }
}
