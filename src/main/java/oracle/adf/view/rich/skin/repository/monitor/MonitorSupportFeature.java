package oracle.adf.view.rich.skin.repository.monitor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.monitor.Monitor.MonitorCommand;
import oracle.adf.view.rich.skin.repository.monitor.Monitor.MonitorCommandParameter;
import oracle.adf.view.rich.skin.repository.monitor.Monitor.MonitorCommandResult;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;

/**
 * Implemented by <code>SkinRepository</code> custom extension developers who support
 * the features to allow {@link Monitor}-based administration of the repository.
 * 
 * @OTExtension
 * @OTAudience Public
 */
public abstract class MonitorSupportFeature extends SkinRepository.SkinRepositoryFeature
{

  /**
   * Returns the type of this skin repository - this value will be displayed
   * as the optional skin repository type
   * @return the skin repository type
   */
  public abstract String getType();
  
  /**
   * Returns additional skin reference properties to those defined by the 
   * core library:
   * <ul>
   *   <li> id - the id of the skin </li>
   *   <li> template - the template file name referenced by the skin </li>
   *   <li> name - the display name of the skin </li>
   *   <li> base skin - the base skin this skin extends (if applicable) </li>
   *   <li> style sheets (CSS) - the CSS settings (by file name) for this skin, 
   *        the priority in which the style-sheets should be applied are noted 
   *        (if the priority is negative, the style sheet is not used) (if applicable) </li>
   *   <li> translations - and ResourceBundle translations bundles this skin uses 
   *        (if applicable) </li>
   *   <li> JSF navigation rules - navigation rules for this skin (if applicable) </li>
   *   <li> referencing styles - the referencing styles used by this skin (if applicable) </li>
   *   <li> style properties - the style properties the skin defines (if applicable) </li>
   * </ul>
   * 
   * @param reference the skin reference to obtain properties for
   * @return a Map of string based properties
   */
  public Map<String, String> getAdditionalSkinReferenceProperties(SkinReference reference)
  {
    // Default adds nothing; overrides supply extra key/value pairs that
    // getBaseSkinReferenceProperties merges in.
    return Collections.emptyMap();
  }

  /**
   * Return a friendly UI description of this skin repository.
   * This description may be anything describing the <code>SkinRepositoryFactory</code>
   * the skin repository is registered under, the location or context of the 
   * skin repository, or anything displaying information about the skin repository 
   * type.
   * @return a friendly UI description of this skin repository type
   */
  public String getDescription()
  {
    // null means no description is provided.
    return null;
  }

  /**
   * Returns any additional commands the repository may implement
   * @return any additional commands the repository may implement
   * @see MonitorCommand
   */
  public List<? extends MonitorCommand> getAdditionalCommands()
  {
    // Default exposes no extra commands.
    return Collections.emptyList();
  }

  /**
   * Invokes a <code>MonitorCommand</code> with the given parameters
   * and returns the result, or <code>null</code> if there's no result 
   * or command not recognized
   * @param command the command to invoke
   * @param params the command parameters
   * @return the result of the invoked <code>MonitorCommand</code> 
   * or <code>null</code> if there's no result or command not recognized
   * @see MonitorCommand
   */
  public <T extends Serializable> MonitorCommandResult<T> runCommand(MonitorCommand<T> command,
                                                                     Map<MonitorCommandParameter, String> params)
  {
    // Default recognizes no command; null signals no result or an unknown command.
    return null;
  }
  
  /**
   * Returns the basic skin properties about a given skin.  The parameters may be 
   * controlled in other ways, but typically the properties are the unique skin 
   * identifiers (<code>id</code>, <code>guid</code>, etc.), various locator
   * parameters (<code>location</code>, <code>family</code>, etc.) as well as a custom 
   * identifying type information about this skin repository (specified by the 
   * skin repository type).  Additional properties may be returned by overriding 
   * the <code>getAdditionalSkinReferenceProperties</code> method.
   * @param sr the source skin reference
   * @return the basic skin properties
   */
  protected Map<String, String> getBaseSkinReferenceProperties(SkinReference sr)
  {
    Map<String, String> props =
      RepositoryUtils.getBaseSkinReferenceProperties(sr);
    
    // Applied after the base properties, so an additional property with the same key replaces the
    // base value.
    props.putAll(getAdditionalSkinReferenceProperties(sr));
    
    return props;
  }
}
