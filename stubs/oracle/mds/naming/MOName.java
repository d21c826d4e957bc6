/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.naming;

/**
 * The name of a document: its absolute name, and its local name after the
 * last '/'.
 */
public class MOName
{
  public MOName(String absoluteName)
  {
    _absoluteName = absoluteName;
  }

  public String getAbsoluteName()
  {
    return _absoluteName;
  }

  public String getLocalName()
  {
    return _absoluteName.substring(_absoluteName.lastIndexOf('/') + 1);
  }

  private final String _absoluteName;
}
