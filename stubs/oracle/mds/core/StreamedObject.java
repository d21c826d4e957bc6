/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document of bytes, read and written through a session.
 */
public class StreamedObject
{
  public static StreamedObject getStreamedObject(
    MDSSession session,
    String     absoluteName)
    throws MetadataNotFoundException
  {
    if (session.__read(absoluteName) == null)
      throw new MetadataNotFoundException(absoluteName);

    return new StreamedObject(session, absoluteName);
  }

  public static StreamedObject createStreamedObject(
    MDSSession  session,
    String      absoluteName,
    InputStream contents)
    throws IOException
  {
    StreamedObject so = new StreamedObject(session, absoluteName);
    so.setContents(contents);
    return so;
  }

  /**
   * Releases the object from the session; the stand-in holds nothing for it.
   */
  public static void detachStreamedObject(
    MDSSession     session,
    StreamedObject so)
  {
  }

  public InputStream getContents()
  {
    return new ByteArrayInputStream(_session.__read(_absoluteName));
  }

  public void setContents(InputStream contents)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int read = contents.read(buffer); read != -1; read = contents.read(buffer))
      out.write(buffer, 0, read);

    _session.__write(_absoluteName, out.toByteArray());
  }

  private StreamedObject(MDSSession session, String absoluteName)
  {
    _session = session;
    _absoluteName = absoluteName;
  }

  private final MDSSession _session;
  private final String _absoluteName;
}
