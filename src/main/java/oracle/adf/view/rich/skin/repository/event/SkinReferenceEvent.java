package oracle.adf.view.rich.skin.repository.event;

import java.util.EventObject;

import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;

/**
 * An <code>EventObject</code> that fires under any of the following conditions:
 * <ul>
 * <li> a <code>SkinReference</code> is first loaded by the <code>SkinRepository</code> </li>
 * <li> a <code>SkinReference</code> is updated by the <code>SkinRepository</code> </li>
 * <li> a <code>SkinReference</code> has been deleted from the <code>SkinRepository</code> </li>
 * </ul>
 * 
 * @see SkinRepositoryEventListener
 * 
 * @OTExtension
 * @OTAudience Test
 */
public final class SkinReferenceEvent extends EventObject
{
  /**
   * Event kinds a repository reports; a listener branches on getType, and for DELETED
   * getSkinReference returns null.
   */
  public enum EventType
  {
    /** <code>CREATED</code> - fires when a skin reference is first loaded by the repository */
    CREATED,
    /** <code>UPDATED</code> - fires when the skin reference has been updated (reloaded) by the repository */
    UPDATED,
    /** <code>DELETED</code> - fires when the skin reference has been removed from the repository */
    DELETED
  }
  
  /**
   * Constructs a new SkinReferenceEvent 
   * @param source the source <code>SkinRepository</code>
   * @param reference the skin reference associated with the event
   * @param type the type of skin reference event
   * @see EventType
   */
  public SkinReferenceEvent(
    SkinRepository source, 
    SkinReference reference, 
    EventType     type) {
    // The reference is dereferenced here, so it must be non-null even for DELETED events. Its id
    // and GUID are captured now so listeners can still identify a deleted skin.
    super(source);
    _skinRepository = source;
    _skinId         = reference.getId();
    _skinGuid       = reference.getGuid();
    _type           = type;
  }
  
  /**
   * Returns the associated skin reference associated with
   * this event.  Skin reference events can be triggered in the 
   * following manner:
   * <ul>
   * <li> a <code>SkinReference</code> is first loaded by the <code>SkinRepository</code> </li>
   * <li> a <code>SkinReference</code> is updated by the <code>SkinRepository</code> </li>
   * <li> a <code>SkinReference</code> has been deleted from the <code>SkinRepository</code>;
   * the returned value will be <code>null</code> </li>
   * </ul>
   * @return the associated skin reference.  If the event triggered 
   * because of a skin reference delete, the returned value will 
   * be <code>null</code>
   * @see SkinRepositoryEventListener
   */
  public SkinReference getSkinReference()
  {
    // Deleted skins are not looked up. For the other types the reference is fetched from the
    // repository on each call, so it reflects the repository's current state rather than the state
    // when the event was fired.
    if (EventType.DELETED.equals(_type))
    {
      return null;
    }
    
    return _skinRepository.getSkin(_skinGuid);
  }
  
  /**
   * Returns the GUID of the associated skin reference
   * @return the GUID of the associated skin reference
   */
  public SkinGuid getSkinGuid()
  {
    return _skinGuid;
  }
  
  /**
   * Returns the id of the associated skin reference
   * @return the id of the associated skin reference
   */
  public String getSkinId()
  {
    return _skinId;
  }
  
  /**
   * Returns the source skin repository
   * @return the source skin repository
   */
  public SkinRepository getSkinRepository()
  {
    return _skinRepository;
  }
  
  /**
   * Returns the type of skin reference event
   * @return the type of skin reference event
   * @see EventType
   */
  public EventType getType()
  {
    return _type;
  }
  
  /**
   * Only the id and GUID are kept, not the SkinReference itself; getSkinReference resolves it on
   * demand.
   */
  private final SkinRepository _skinRepository;
  private final String         _skinId;
  private final SkinGuid       _skinGuid;
  private final EventType      _type;
}
