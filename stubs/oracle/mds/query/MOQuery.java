/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.mds.core.MDSSession;
import oracle.mds.naming.MOName;

/**
 * A query for the documents that a session sees and that meet a condition.
 */
public class MOQuery
{
  public Iterator<MOResult> execute()
  {
    List<MOResult> results = new ArrayList<MOResult>();
    for (String name : _session.getDocumentNames())
    {
      if (_condition.__matches(name))
        results.add(new MOResult(new MOName(name)));
    }

    return results.iterator();
  }

  /**
   * Ends the query; the stand-in holds nothing for it.
   */
  public void close()
  {
  }

  MOQuery(MDSSession session, Condition condition)
  {
    _session = session;
    _condition = condition;
  }

  private final MDSSession _session;
  private final Condition _condition;
}
