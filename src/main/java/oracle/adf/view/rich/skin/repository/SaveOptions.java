package oracle.adf.view.rich.skin.repository;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

/**
 * Immutable options class to be used when saving a skin.  This
 * class is immutable and thread-safe.
 */
final public class SaveOptions
{
  static public Builder builder()
  {
    return new Builder();
  }

  /**
   * Return the URI which points to the location from which the
   * css should be loaded.
   * @return the CSS URI
   */
  public URI getCssUri()
  {
    return _cssUri;
  }

  /**
   * Return the CSS contents that should be saved.
   * @return the css contents
   */
  public String getCssContents()
  {
    return _cssContents;
  }

  /**
   * Return the metadata that should be updated into the
   * skin during the save operation.  This value is guaranteed
   * to be non-null, but may be empty
   * @return the metadata (or empty Map)
   */
  public Map<String, String> getMetadata()
  {
    // A null map is turned into an empty map here rather than in the builder, so callers never get
    // null.
    return _metadata != null ? _metadata : Collections.<String, String>emptyMap();
  }

  /**
   * Return whether metadata should be appended or completely replaced
   * on save.
   * @return true if metadata should be appended, false otherwise
   */
  public boolean isMetadataAppended()
  {
    return _metadataAppend;
  }

  /**
   * Return the URI which points to the location from which the
   * resources should be loaded
   * @return the resources URI
   */
  public URI getResourcesUri()
  {
    return _resourcesUri;
  }

  static public class Builder
  {    
    /**
     * Set the cssUri, and ensure that the cssContents are null.  If cssUri is
     * set then it takes priority.
     */
    public Builder cssUri(URI cssUri)
    {
      // cssUri and cssContents exclude each other. Each setter clears the other, so whichever is
      // called last wins.
      _cssUri = cssUri;
      _cssContents = null;
      return this;
    }
    
    /**
     * Set the cssContents, and ensure that the cssUri is null.  If cssContents is
     * set then it takes priority.
     */
    public Builder cssContents(String cssContents)
    {
      _cssContents = cssContents;
      _cssUri = null;
      return this;
    }

    /**
     * Set the metadata.
     * @param metadata the metadata (may be empty)
     * @param append true if the metadata should be appended, false
     * if it should replace the existing metadata
     */
    public Builder metadata(Map<String, String> metadata, boolean append)
    {
      // The map reference is kept as passed in, not copied. The append flag is only set together
      // with the map.
      _metadata = metadata;
      _metadataAppend = append;
      return this;
    }

    public Builder resourcesUri(URI resourcesUri)
    {
      _resourcesUri = resourcesUri;
      return this;
    }

    public SaveOptions build()
    {
      return new SaveOptions(this);
    }

    private URI _cssUri;
    private URI _resourcesUri;
    private String _cssContents;
    private Map<String, String> _metadata;
    /**
     * Append is the default, so SaveOptions.builder().build() merges an empty map into the skin's
     * metadata and leaves it unchanged.
     */
    private boolean _metadataAppend = true;
  }

  /**
   * The builder's values are copied, so later builder calls do not affect this instance.
   */
  private SaveOptions(Builder builder)
  {
    _cssUri = builder._cssUri;
    _resourcesUri = builder._resourcesUri;
    _cssContents = builder._cssContents;
    _metadata = builder._metadata;
    _metadataAppend = builder._metadataAppend;
  }

  private final URI _cssUri;
  private final URI _resourcesUri;
  private final String _cssContents;
  private final Map<String, String> _metadata;
  private final boolean _metadataAppend;
}
