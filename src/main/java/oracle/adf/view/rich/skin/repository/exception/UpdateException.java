package oracle.adf.view.rich.skin.repository.exception;

/**
 * An <code>Exception</code> thrown when there has been an exception while updating
 * a <code>SkinReference</code>.
 * 
 * @OTExtension
 * @OTAudience Public
 */
public final class UpdateException extends Exception
{
  /**
   * Checks whether this is a repeatable error
   * @return a flag that indicates whether the operation should be retried
   * the next time <code>SkinGuid.getReference()</code> is called
   */
  public boolean isRepeatable()
  {
    return _isRepeatable;
  }

  /**
   * Creates a new UpdateException with a detail message and a boolean
   * repeatable variable.
   * @param message detail message
   * @param isRepeatable boolean flag to indicate whethter the error is repeatable
   */
  public UpdateException(
    String   message, 
    boolean  isRepeatable)
  {
    // Delegates with a null cause, so getCause returns null for exceptions built this way.
    this(message, null, isRepeatable);
  }

  /**
   * Creates a new UpdateException with a detail message, a cause exception and a 
   * boolean repeatable variable.
   * @param message detail message
   * @param cause the cause for the refresh error.
   * @param isRepeatable boolean flag to indicate whethter the error is repeatable
   */
  public UpdateException(
    String   message, 
    Throwable cause,
    boolean  isRepeatable)
   {
    super(message, cause);
    // Fixed at construction. Callers read it through isRepeatable to decide whether the same
    // update should be attempted again.
    _isRepeatable = isRepeatable;
  }
  
  
  private final boolean      _isRepeatable;
}
