/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.notifications;

import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mds.change.MOChange;
import oracle.mds.config.MDSConfigurationException;
import oracle.mds.core.MDSInstance;
import oracle.mds.naming.NamePattern;
import oracle.mds.notifications.sandbox.SandboxChangeEvent;
import oracle.mds.notifications.sandbox.SandboxChangeListener;
import oracle.mds.sandbox.SandboxChangeType;

/**
 * Tells the listeners of an MDS instance about flushed documents and about
 * sandbox changes.  As MDS's notification service, it delivers after the
 * flush, in order, on a thread of its own.
 */
public class NotificationManager
{
  public static synchronized NotificationManager get(MDSInstance instance)
  {
    NotificationManager manager = _MANAGERS.get(instance);
    if (manager == null)
    {
      manager = new NotificationManager(instance);
      _MANAGERS.put(instance, manager);
    }

    return manager;
  }

  /**
   * Registers a listener for the documents whose names start with the path
   * and end with the extension.
   */
  public void registerListener(
    String           path,
    String           extension,
    Object           customizationLayers,
    Object           customizationClasses,
    MOChangeListener listener,
    boolean          includeSandboxes)
    throws MDSConfigurationException
  {
    _listeners.add(new _Registration(path, "." + extension, listener));
  }

  /**
   * Unregisters a listener; returns it, or null if it was not registered.
   */
  public MOChangeListener unregisterListener(
    String           path,
    String           extension,
    Object           customizationLayers,
    Object           customizationClasses,
    MOChangeListener listener,
    boolean          includeSandboxes)
  {
    for (_Registration registration : _listeners)
    {
      if (registration.listener == listener && registration.path.equals(path) &&
          registration.suffix.equals("." + extension))
      {
        _listeners.remove(registration);
        return listener;
      }
    }

    return null;
  }

  public void registerSandboxChangeListener(
    NamePattern           sandboxNames,
    SandboxChangeListener listener)
  {
    _sandboxListeners.add(new _SandboxRegistration(sandboxNames, listener));
  }

  public void unregisterSandboxChangeListener(
    NamePattern           sandboxNames,
    SandboxChangeListener listener)
  {
    for (_SandboxRegistration registration : _sandboxListeners)
    {
      if (registration.listener == listener && registration.names.equals(sandboxNames))
        _sandboxListeners.remove(registration);
    }
  }

  /**
   * Called by a session after its flush.
   */
  public void notifyChanges(final String sandboxName, final List<MOChange> changes)
  {
    _DELIVERY.execute(new Runnable()
    {
      public void run()
      {
        for (MOChange change : changes)
        {
          String name = change.getMOReference().getMOName().getAbsoluteName();
          for (_Registration registration : _listeners)
          {
            if (name.startsWith(registration.path) && name.endsWith(registration.suffix))
            {
              try
              {
                registration.listener.metadataObjectChanged(new MOChangeEvent(change, sandboxName), _instance);
              }
              catch (RuntimeException e)
              {
                _LOGGER.log(Level.SEVERE, e.getMessage(), e);
              }
            }
          }
        }
      }
    });
  }

  /**
   * Called by SandboxHelper when a sandbox is refreshed or destroyed.
   */
  public void notifySandboxChange(final String sandboxName, final SandboxChangeType type)
  {
    _DELIVERY.execute(new Runnable()
    {
      public void run()
      {
        for (_SandboxRegistration registration : _sandboxListeners)
        {
          if (registration.names.matches(sandboxName))
            registration.listener.sandboxChanged(new SandboxChangeEvent(type), _instance);
        }
      }
    });
  }

  private NotificationManager(MDSInstance instance)
  {
    _instance = instance;
  }

  private static final class _Registration
  {
    _Registration(String path, String suffix, MOChangeListener listener)
    {
      this.path = path;
      this.suffix = suffix;
      this.listener = listener;
    }

    final String path;
    final String suffix;
    final MOChangeListener listener;
  }

  private static final class _SandboxRegistration
  {
    _SandboxRegistration(NamePattern names, SandboxChangeListener listener)
    {
      this.names = names;
      this.listener = listener;
    }

    final NamePattern names;
    final SandboxChangeListener listener;
  }

  private final MDSInstance _instance;
  private final List<_Registration> _listeners = new CopyOnWriteArrayList<_Registration>();
  private final List<_SandboxRegistration> _sandboxListeners =
    new CopyOnWriteArrayList<_SandboxRegistration>();

  private static final Map<MDSInstance, NotificationManager> _MANAGERS =
    new HashMap<MDSInstance, NotificationManager>();

  private static final ExecutorService _DELIVERY = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    public Thread newThread(Runnable task)
    {
      Thread thread = new Thread(task, "MDS notifications");
      thread.setDaemon(true);
      return thread;
    }
  });

  private static final Logger _LOGGER = Logger.getLogger(NotificationManager.class.getName());
}
