package oracle.adfinternal.view.rich.skin.repository.event;

import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.event.SkinRepositoryEventListener;
import oracle.bali.xml.share.WeakListenerManager;

/**
 * Manager for listeners on skin references. See the base-class contract
 * for the implications of concurrent access, returned iterators, reference 
 * management and so on.
 */
public final class SkinReferenceListenerManager extends WeakListenerManager {

  /**
   * The name is passed to the base WeakListenerManager.
   */
  public SkinReferenceListenerManager() {
    super("Skin reference manager");
  }

  /**
   * Assumes every registered listener is a SkinRepositoryEventListener and every event a
   * SkinReferenceEvent; anything else throws ClassCastException. The delivery hint is ignored.
   */
  protected void notifyListenerImpl(
    Object listener,
    Object event,
    Object deliveryHint
  ) {
    ((SkinRepositoryEventListener) listener)
      .skinReferenceChanged(((SkinReferenceEvent) event));
  }
}
