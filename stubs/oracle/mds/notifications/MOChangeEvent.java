/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.notifications;

import oracle.mds.change.MOChange;

/**
 * Tells a listener of a change of a document, in the sandbox of the session
 * that made it (null for none).
 */
public class MOChangeEvent
{
  public MOChange getMOChange()
  {
    return _change;
  }

  public String getSandboxName()
  {
    return _sandboxName;
  }

  MOChangeEvent(MOChange change, String sandboxName)
  {
    _change = change;
    _sandboxName = sandboxName;
  }

  private final MOChange _change;
  private final String _sandboxName;
}
