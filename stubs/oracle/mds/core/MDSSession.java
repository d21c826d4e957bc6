/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.mds.change.MOChange;
import oracle.mds.notifications.NotificationManager;
import oracle.mds.sandbox.SandboxHelper;
import oracle.mds.sandbox.SandboxUsage;

/**
 * A session on an MDS instance.  Its writes are its own until flushChanges;
 * when its options carry a sandbox's version context it reads and writes that
 * sandbox.
 */
public class MDSSession
{
  public MDSInstance getMDSInstance()
  {
    return _instance;
  }

  public SessionOptions getSessionOptions()
  {
    return _options;
  }

  /**
   * Makes the writes of this session seen by every session of the instance,
   * and has the listeners told of them.
   */
  public void flushChanges()
  {
    Map<String, byte[]> pending;
    synchronized (this)
    {
      pending = new LinkedHashMap<String, byte[]>(_pending);
      _pending.clear();
    }

    if (pending.isEmpty())
      return;

    String sandbox = _getSandbox();
    List<MOChange> changes = _instance.__store(sandbox, pending);
    NotificationManager.get(_instance).notifyChanges(sandbox, changes);
  }

  /**
   * Drops the writes that this session has not flushed.
   */
  public synchronized void reset()
  {
    _pending.clear();
  }

  synchronized byte[] __read(String absoluteName)
  {
    byte[] contents = _pending.get(absoluteName);
    return (contents != null) ? contents : _instance.__read(_getSandbox(), absoluteName);
  }

  synchronized void __write(String absoluteName, byte[] contents)
  {
    _pending.put(absoluteName, contents);
  }

  /**
   * The names of the documents that this session sees.
   */
  public synchronized Set<String> getDocumentNames()
  {
    Set<String> names = _instance.__names(_getSandbox());
    names.addAll(_pending.keySet());
    return names;
  }

  MDSSession(MDSInstance instance, SessionOptions options)
  {
    _instance = instance;
    _options = options;
  }

  private String _getSandbox()
  {
    SandboxUsage usage = SandboxHelper.getSandboxUsage(_options.getVersionContext());
    return (usage != null) ? usage.getSandboxName() : null;
  }

  private final MDSInstance _instance;
  private final SessionOptions _options;
  private final Map<String, byte[]> _pending = new LinkedHashMap<String, byte[]>();
}
