/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.notifications;

import oracle.mds.core.MDSInstance;

/**
 * Listens to changes of documents.
 */
public interface MOChangeListener
{
  public void metadataObjectChanged(MOChangeEvent event, MDSInstance instance);
}
