/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.query;

import oracle.mds.naming.MOName;

/**
 * One document found by a query.
 */
public class MOResult
{
  public MOName getMOName()
  {
    return _name;
  }

  MOResult(MOName name)
  {
    _name = name;
  }

  private final MOName _name;
}
