package oracle.adfinternal.view.rich.skin.repository.utils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.ADFContext;

/**
 * A task that runs inside an ADF context set up for the given servlet
 * objects; the context that was current before is restored afterwards.
 */
public abstract class ADFContextTask
{
  /**
   * Runs the task within an ADF context for the given servlet objects.
   */
  public void run(
    Object context,
    Object session,
    Object request,
    Object response)
  {
    // initADFContext returns the context it replaces; restoring it in finally holds even when the
    // task throws a runtime exception.
    ADFContext previous = ADFContext.initADFContext(context, session, request, response);
    try
    {
      performTask(context, session, request, response);
    }
    catch (IOException ioe)
    {
      // An IOException is logged and not rethrown, so callers of run never see it.
      _LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
    }
    finally
    {
      ADFContext.resetADFContext(previous);
    }
  }

  /**
   * The work of the task.
   */
  protected abstract void performTask(
    Object context,
    Object session,
    Object request,
    Object response)
    throws IOException;

  private static final Logger _LOGGER = Logger.getLogger(ADFContextTask.class.getName());
}
