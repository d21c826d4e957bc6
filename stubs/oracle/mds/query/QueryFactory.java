/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.query;

import oracle.mds.core.MDSSession;

/**
 * Makes queries.
 */
public class QueryFactory
{
  public static MOQuery createMOQuery(MDSSession session, Condition condition)
  {
    return new MOQuery(session, condition);
  }

  private QueryFactory()
  {
  }
}
