/*
 * Stand-in for oracle.bali.xml.share.WeakListenerManager, which no registry
 * serves: a list of listeners that are held weakly, so that a listener which
 * nothing else references is dropped, and notified through the
 * notifyListenerImpl hook of the subclass.
 */
package oracle.bali.xml.share;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages weakly held listeners.  Listeners may be added or removed while
 * listeners are notified (also by the notified listener itself).
 */
public abstract class WeakListenerManager
{
  public WeakListenerManager(String name)
  {
    _name = name;
  }

  public void addListener(Object listener)
  {
    if (listener == null)
      throw new IllegalArgumentException("Null listener added to " + _name);

    _listeners.add(new WeakReference<Object>(listener));
  }

  public void removeListener(Object listener)
  {
    for (WeakReference<Object> ref : _listeners)
    {
      Object current = ref.get();
      if (current == null || current == listener)
        _listeners.remove(ref);
    }
  }

  /**
   * Hands the event to each listener that is still referenced.
   */
  public void notifyListeners(Object event)
  {
    for (WeakReference<Object> ref : _listeners)
    {
      Object listener = ref.get();
      if (listener == null)
        _listeners.remove(ref);
      else
        notifyListenerImpl(listener, event, null);
    }
  }

  /**
   * Delivers one event to one listener.
   */
  protected abstract void notifyListenerImpl(
    Object listener,
    Object event,
    Object deliveryHint);

  private final String _name;
  private final CopyOnWriteArrayList<WeakReference<Object>> _listeners =
    new CopyOnWriteArrayList<WeakReference<Object>>();
}
