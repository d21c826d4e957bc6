/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.core;

import oracle.mds.naming.MOName;

/**
 * A reference to a document.
 */
public class MOReference
{
  public MOReference(MOName name)
  {
    _name = name;
  }

  public MOName getMOName()
  {
    return _name;
  }

  private final MOName _name;
}
