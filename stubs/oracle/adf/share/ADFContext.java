/*
 * Stand-in for ADF's request context (oracle.adf.share.ADFContext), a part of
 * the ADF host that is not rebuilt.  A context belongs to a thread; the
 * stand-in keeps no more of it than its MDS session, made from the one MDS
 * instance of the JVM (the MDS stand-in).  The host, or a test acting as the
 * host, may give a context a session of its own, for example one in a sandbox.
 */
package oracle.adf.share;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.SessionOptions;

/**
 * The ADF context of the current thread.
 */
public class ADFContext
{
  /**
   * Returns the context of the current thread, a default one if none was set up.
   */
  public static ADFContext getCurrent()
  {
    ADFContext current = _CURRENT.get();
    if (current == null)
    {
      current = new ADFContext(null);
      _CURRENT.set(current);
    }

    return current;
  }

  /**
   * Makes a context for the given servlet objects the current one and returns
   * the context it replaces (null when there was none).  The new context keeps
   * the MDS session of the one it replaces.
   */
  public static ADFContext initADFContext(
    Object context,
    Object session,
    Object request,
    Object response)
  {
    ADFContext previous = _CURRENT.get();
    Object mdsSession = (previous != null) ? previous._mdsSession : null;
    _CURRENT.set(new ADFContext(mdsSession));
    return previous;
  }

  /**
   * Restores the context that initADFContext returned.
   */
  public static void resetADFContext(ADFContext previous)
  {
    if (previous == null)
      _CURRENT.remove();
    else
      _CURRENT.set(previous);
  }

  /**
   * The MDS instance of this JVM.
   */
  public static MDSInstance getMDSInstance()
  {
    return _MDS_INSTANCE;
  }

  /**
   * Returns the MDS session of this context, made on first use.
   */
  public synchronized Object getMDSSessionAsObject()
  {
    if (_mdsSession == null)
      _mdsSession = _MDS_INSTANCE.createSession(new SessionOptions(null, null, null, null, null, null), null);

    return _mdsSession;
  }

  /**
   * Gives this context an MDS session of its own.
   */
  public synchronized void setMDSSession(Object mdsSession)
  {
    _mdsSession = mdsSession;
  }

  private ADFContext(Object mdsSession)
  {
    _mdsSession = mdsSession;
  }

  private Object _mdsSession;

  private static final ThreadLocal<ADFContext> _CURRENT = new ThreadLocal<ADFContext>();
  private static final MDSInstance _MDS_INSTANCE = new MDSInstance();
}
