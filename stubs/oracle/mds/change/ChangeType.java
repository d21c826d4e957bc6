/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.change;

/**
 * What a flush did to a document.
 */
public enum ChangeType
{
  CREATE,
  UPDATE
}
