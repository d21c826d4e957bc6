package oracle.adf.view.rich.skin.repository.event;

import java.util.EventListener;

/**
 * An <code>EventListener</code> for thrown <code>SkinReference</code> events.  
 * Implemented custom <code>SkinRepository</code>'s may send these events to 
 * interested listeners in the following conditions:
 * 
 * <ul>
 *   <li> a <code>SkinReference</code> is first loaded by the <code>SkinRepository</code> </li>
 *   <li> a <code>SkinReference</code> is updated by the <code>SkinRepository</code> </li>
 *   <li> a <code>SkinReference</code> has been deleted from the <code>SkinRepository</code> </li>
 * </ul>
 * 
 * @see oracle.adf.view.rich.skin.repository.SkinRepository
 * 
 * @OTExtension
 * @OTAudience Test
 */
public interface SkinRepositoryEventListener extends EventListener
{
  /**
   * Called by a <code>SkinRepository</code> to notify of a change to the
   * given skin.  It is the responsiblity of the <code>SkinRepository</code>
   * to determine when to send these events (when the skin is initially loaded, 
   * has been changed or deleted).
   * @param event the associated skin reference event
   * @see SkinReferenceEvent
   */
  public void skinReferenceChanged(SkinReferenceEvent event);
}
