/*
 * Stand-in for Oracle MDS (oracle.mds.*), the metadata store behind the "mds"
 * skin repository, which no registry serves.  A small working replacement:
 * an MDS instance keeps documents in memory by absolute name, in its main
 * store and in one store a sandbox; sessions write their own documents until
 * flushChanges, name queries list the documents a session sees, registered
 * listeners are told of each flushed document and of sandbox refreshes and
 * destroys (see NotificationManager and SandboxHelper).
 */
package oracle.mds.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.mds.change.ChangeType;
import oracle.mds.change.MOChange;
import oracle.mds.naming.MOName;

/**
 * One metadata store.
 */
public class MDSInstance
{
  public MDSSession createSession(SessionOptions options, Object unused)
  {
    return new MDSSession(this, options);
  }

  /**
   * Returns the document as the given sandbox (null for none) sees it: the
   * sandbox's own document over the main one.
   */
  synchronized byte[] __read(String sandbox, String absoluteName)
  {
    byte[] contents = _getStore(sandbox).get(absoluteName);
    if (contents == null && sandbox != null)
      contents = _main.get(absoluteName);

    return contents;
  }

  /**
   * The names of the documents that the given sandbox (null for none) sees.
   */
  synchronized Set<String> __names(String sandbox)
  {
    Set<String> names = new TreeSet<String>(_main.keySet());
    names.addAll(_getStore(sandbox).keySet());
    return names;
  }

  /**
   * Stores the documents into the store of the sandbox (null for the main
   * store) and returns the change of each.
   */
  synchronized List<MOChange> __store(String sandbox, Map<String, byte[]> documents)
  {
    List<MOChange> changes = new ArrayList<MOChange>(documents.size());
    for (Map.Entry<String, byte[]> document : documents.entrySet())
    {
      String name = document.getKey();
      ChangeType type = (__read(sandbox, name) == null) ? ChangeType.CREATE : ChangeType.UPDATE;
      _getStore(sandbox).put(name, document.getValue());
      changes.add(new MOChange(type, new MOReference(new MOName(name))));
    }

    return changes;
  }

  /**
   * Drops the documents of a sandbox.
   */
  public synchronized void dropSandbox(String sandbox)
  {
    _sandboxes.remove(sandbox);
  }

  private Map<String, byte[]> _getStore(String sandbox)
  {
    if (sandbox == null)
      return _main;

    Map<String, byte[]> store = _sandboxes.get(sandbox);
    if (store == null)
    {
      store = new HashMap<String, byte[]>();
      _sandboxes.put(sandbox, store);
    }

    return store;
  }

  private final Map<String, byte[]> _main = new HashMap<String, byte[]>();
  private final Map<String, Map<String, byte[]>> _sandboxes = new HashMap<String, Map<String, byte[]>>();
}
