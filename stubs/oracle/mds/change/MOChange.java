/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.change;

import oracle.mds.core.MOReference;

/**
 * A change of one document.
 */
public class MOChange
{
  public MOChange(ChangeType type, MOReference reference)
  {
    _type = type;
    _reference = reference;
  }

  public ChangeType getChangeType()
  {
    return _type;
  }

  public MOReference getMOReference()
  {
    return _reference;
  }

  private final ChangeType _type;
  private final MOReference _reference;
}
