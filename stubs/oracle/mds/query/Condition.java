/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.query;

/**
 * A condition on the names of documents.
 */
public abstract class Condition
{
  abstract boolean __matches(String absoluteName);
}
