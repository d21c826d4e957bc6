package oracle.adf.view.rich.skin.repository.exception;

/**
 * An <code>Exception</code> thrown when there has been an exception while trying to create
 * a new <code>SkinReference</code> skin.
 * 
 * @see SkinRepository#createSkin
 * 
 * @OTExtension
 * @OTAudience Test
 */
public final class CreateException extends Exception
{
  /**
   * Possible reason for this <code>CreateException</code>
   */
  public enum Reason
  {
    /** When skin with the given id already exists, this exception will
     * be thrown when trying to create a skin with the same id */
    DUPLICATE_SKIN,
    
    /** When implementing custom repository, an exception has occurred while updating */
    UPDATE_EXCEPTION,
    
    /** When the skin id is illegal (for file storage based repositories, for example,
     * this can spcify that illegal characters (only a subet of all possible unix/windows 
     * filenames are allowed)
     */
    INVALID_SKIN_ID,
    
    /** Any other given reason */
    OTHER
  }
  
  /**
   * Constructs a new <code>CreateException</code> with the given <code>message</code> 
   * and <code>reason</code>
   * @param message given exception message
   * @param reason given reason
   */
  public CreateException(
    String message, 
    Reason reason) {
    // The reason is stored apart from the message so callers can branch on it instead of parsing
    // text. It is not checked for null.
    super(message);
    _reason = reason;
  }

  /**
   * Constructs a new <code>CreateException</code> with the given <code>message</code> 
   * and <code>reason</code>, and <code>cause</code>
   * @param message given exception message
   * @param reason given reason
   * @param cause the original cause of the exception
   */
  public CreateException(
    String message,
    Reason reason, 
    Throwable cause) {
    // Same as the two-argument form, but keeps the underlying failure available through getCause.
    super(message, cause);
    _reason = reason;
  }

  /**
   * gets the reason of this <code>CreateException</code>
   */
  public Reason getReason()
  {
    return _reason;
  }
 
  /**
   * Fixed at construction; getReason returns whatever was passed in, possibly null.
   */
  private final Reason _reason;
}
