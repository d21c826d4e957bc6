/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.naming;

import oracle.mds.exception.InvalidNamespaceException;

/**
 * A namespace: an absolute path in the store.
 */
public class Namespace
{
  public static Namespace create(String path)
    throws InvalidNamespaceException
  {
    if (path == null || !path.startsWith("/"))
      throw new InvalidNamespaceException("Invalid namespace: " + path);

    return new Namespace(path);
  }

  private Namespace(String path)
  {
    _path = path;
  }

  private final String _path;
}
