package oracle.adf.view.rich.skin.repository;

/**
 * Immutable options class to be used when creating a skin.
 * This class is immutable and thread-safe.
 */
final public class CreateOptions 
{
  /**
   * Each call returns a new builder, so separate callers never share state.
   */
  static public Builder builder()
  {
    return new Builder();
  }

  /**
   * Return the skin family.  The skin family uniquely identifies the skin
   * within the repository.
   * @return the skin family
   */
  public String getFamily()
  {
    return _family;
  }

  /**
   * Return the skin version.
   * @see org.apache.myfaces.trinidad.skin.SkinVersion
   * @return the skin version
   */
  public String getVersion()
  {
    return _version;
  }

  /**
   * Return the skin from which the skin to be created extends.  The 
   * extends skin is the value returned by the SkinReference#getExtends 
   * method. 
   * @note The skin repository implementation may not interpret the extends skin value
   * meaningfully.
   * @return the extends skin
   */
  public String getExtendsSkin()
  {
    return _extendsSkin;
  }

  /**
   * Return the skin should be saved when its created.  The benefit of
   * setting save to true is that is save operation is not required after
   * skin creation (saving the skin on create is an optimization).  This is
   * however not guaranteed with every implementation of skin.  See values
   * of SkinReference#save for the sepcific details.
   * @return true if the skin should be saved when created, false otheriwse.
   */
  public boolean isSave()
  {
    return _save;
  }

  /**
   * Return whether an existing skin should be returned or not if the existing
   * skin has the same extends skin as the one being created.  If this flag
   * is set to false, then an existing skin of the same family and version
   * will cause a CreateException to be thrown.
   * @return true if an existing skin should be returned, false otherwise
   */
  public boolean isReturnExisting()
  {
    return _returnExisting;
  }


  /**
   * The builder is mutable and unsynchronized. Unset strings stay null and both flags default to
   * false. Null family, version or extends skin is rejected later by SkinRepository.createSkin,
   * not here.
   */
  static public class Builder 
  {
    public Builder family(String family)
    {
      _family = family;
      return this;
    }

    public Builder version(String version)
    {
      _version = version;
      return this;
    }

    public Builder extendsSkin(String extendsSkin)
    {
      _extendsSkin = extendsSkin;
      return this;
    }

    public Builder save(boolean saveOnCreate)
    {
      _save = saveOnCreate;
      return this;
    }

    public Builder returnExisting(boolean returnExisting)
    {
      _returnExisting = returnExisting;
      return this;
    }

    public CreateOptions build()
    {
      return new CreateOptions(this);
    }

    private String _family;
    private String _version;
    private String _extendsSkin;
    /**
     * With the default false, an existing skin of the same family and version makes createSkin
     * throw instead of returning that skin.
     */
    private boolean _returnExisting = false;
    private boolean _save = false;
  }

  /**
   * Every field is copied from the builder, so changing or reusing the builder after build does
   * not alter an instance that was already built.
   */
  private CreateOptions(Builder builder)
  {
    _family = builder._family;
    _version = builder._version;
    _extendsSkin = builder._extendsSkin;
    _returnExisting = builder._returnExisting;
    _save = builder._save;
  }

  private final String _family;
  private final String _version;
  private final String _extendsSkin;
  private final boolean _returnExisting;
  private final boolean _save;
}
