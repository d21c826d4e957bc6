package oracle.adf.view.rich.skin.repository.monitor;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitor client/server interface.  Extension developers may choose whether or 
 * not to implement an optional <code>Monitor</code> for their <code>SkinRepository</code>
 * but should implement the <code>MonitorSupportFeature</code> and overload the 
 * <code>supportsMonitor()</code> method to return this monitor for their <code>SkinRepository</code>.
 * 
 * The <code>Monitor</code> provides several default skin repository management and 
 * describing methods, as well the ability to define additional skin repository 
 * commands which can be utilized when message based communication is used 
 * (this library also provides a client application for remote skin repository
 * management).
 * 
 * @see MonitorSupportFeature
 * 
 * @OTExtension
 * @OTAudience Public
 */
public interface Monitor
{
  /**
   * Returns whether or not this skin repository is active.  The definition
   * for when a skin repository is active or not is up to the implementer, but should 
   * ideally return <code>true</code> if the referenced skin repository is 
   * {@link oracle.adf.view.rich.skin.repository.SkinRepository.SkinRepositoryFeature#open open}
   * and ready to {@link oracle.adf.view.rich.skin.repository.SkinRepository#getSkin retrieve}
   * or {@link oracle.adf.view.rich.skin.repository.SkinRepository#createSkin store} skins.
   *
   * @return whether or not this skin repository is active.  
   * @see Monitor
   */
  public boolean isSkinRepositoryActive();

  /**
   * Returns the type of this skin repository, this value will be registered
   * within the {@link oracle.adf.view.rich.skin.repository.SkinRepositoryFactory}
   * to map to a particular {@link SkinRepository} implementation.  
   * 
   * The type value returned should implement {@link Object#hashCode} and {@link Object#equals} 
   * accordingly to uniquely represent the <code>SkinRepository</code> type as well 
   * as {@link Object#toString} to describe the <code>SkinRepository</code> type.
   * @return the identifying type of this skin repository type
   */
  public String getType();
  
  /**
   * Return a friendly UI description of this skin repository type.
   * This description may be anything describing the type of skin repository
   * in a user friendly manner.
   * @return a friendly UI description of this skin repository type
   */
  public String getSkinRepositoryTypeDescription();
  
  /**
   * Returns the ids of all skin references currently contained in this 
   * skin repository.
   * @return the ids of all skin references currently contained in this 
   * skin repository
   */
  public Collection<String> getSkinReferenceIds();
  
  /**
   * Returns information about the skin reference with the given id.
   * The name/value pairs returned should be displayable in a UI client, even
   * if the keys contain spaces or longer descriptions.
   * @param id the id of the skin reference to query
   * @return name/value pairs containing information about a skin reference
   * (<code>null</code> is returned when no reference found)
   */
  public Map<String, String> getSkinReferenceProperties(String id);
  
  /**
   * Returns any additional skin repository commands that this monitor may implement.
   * 
   * @return any additional skin repository commands that this monitor may implement
   * @see MonitorCommand
   */
  public Collection<? extends MonitorCommand> getAdditionalCommands();
  
  /**
   * Executes the given command with the given parameters
   * @param command matching MonitorCommand residing in the list returned
   * by <code>getAdditionalCommands</code>
   * @param params can be <code>null</code>, if null return the execution
   * result without executing the command
   * @return the result of the execution of the command
   */
  public <T extends Serializable> MonitorCommandResult<T> 
  runCommand(MonitorCommand<T> command, 
             Map<MonitorCommandParameter, String> params);
  
  /**
   * A command that can be implemented by extension developers and exposed
   * through message based APIs such as JMX
   */
  public static abstract class MonitorCommand<T extends Serializable> implements Serializable
  {
    /**
     * Returns the command to invoke this command
     * @return the command to send the monitor to get invoked
     */
    public final String getCommand()
    {
      return _command;
    }
    
    /**
     * Returns parameters required by the <code>Monitor</code> when
     * invoking the command
     * @return a list of parameters required by this command
     */
    public List<MonitorCommandParameter> getParameters()
    {  
      // Default is no parameters. The order of the returned list defines how Client assigns
      // positional arguments.
      return Collections.emptyList();
    }
    
    /**
     * Returns the command description, describing the use
     * of the command
     * @return a description of the command
     */
    public final String getDescription()
    {
      return _description;
    }
    
    /**
     * Identity is the command string alone. Two commands with the same name are equal regardless
     * of description, type parameter or subclass.
     */
    @Override
    public final int hashCode()
    {
      return _command.hashCode();
    }
    
    @Override
    public final boolean equals(Object o)
    {
      if (o == null || !(o instanceof MonitorCommand))
      {
        return false;
      }
      return _command.equals(((MonitorCommand)o).getCommand());
    }
    
    /**
     * Constructs a new <code>MonitorCommand</code>
     * @param command the handle/invoker for this command
     * @param description of the command
     */
    protected MonitorCommand(String command,
                             String description)
    {
      // Neither argument is checked; a null command would make hashCode and equals throw.
      _command = command;
      _description = description;
    }
    
    private final String _command;
    private final String _description;
  }
  
  /**
   * Paramerter types used by the <code>MonitorCommand</code>
   * when handling input.
   */
  public final static class MonitorCommandParameter implements Serializable
  {
    /**
     * Returns the parameter tag for this parameter
     * @return the parameter tag for this parameter
     */
    public String getParameter()
    {
      return _param;
    }
    
    /**
     * Returns the parameter description descrtibing the 
     * use of this parameter
     * @return the parameter description descrtibing the 
     * use of this parameter
     */
    public String getDescription()
    {
      return _description;
    }
    
    /**
     * Returns whether this parameter is required or not
     * @return whether this parameter is required or not
     */
    public boolean isRequired()
    {
      return _required;
    }

    /**
     * Equality is by parameter name only, so two parameters with the same name share one entry
     * when used as HashMap keys, as in Client.
     */
    public int hashCode()
    {
      return _param.hashCode();
    }
    
    public boolean equals(Object o)
    {
      if (o == null || !(o instanceof MonitorCommandParameter))
      {
        return false;
      }
      return _param.equals(((MonitorCommandParameter)o).getParameter());
    }
    
    /**
     * Constructs a new parameter
     * @param param the name of the parameter, this should be the way the paramter will
     * be accessible to users, and ideally something simple
     * @param description a description of the parameter and its use
     * @param required flag whether or not this parameter is required
     */
    public MonitorCommandParameter(String param, 
                                   String description,
                                   boolean required)
    {
      // The name is what users see in help output; it must be non-null for hashCode and equals.
      _param = param;
      _description = description;
      _required = required;                              
    }

    private final String _param;
    private final String _description;
    private final boolean _required;
  }
  
  /**
   * Represents the result of a <code>MonitorCommand</code> execution and may
   * include the actual <code>Serializable</code> result or a simple <code>String</code> message
   */
  public final static class MonitorCommandResult<T extends Serializable> implements Serializable
  {
    /**
     * Returns a <code>Serializable</code> result from an executed <code>MonitorCommand</code>
     * @return a <code>Serializable</code> result from an executed <code>MonitorCommand</code>
     */
    public T getResult()
    {
      return _result;
    }
    
    /**
     * Returns the stringified result of a <code>MonitorCommand</code>.  This 
     * should be a user friendly way of describing the 
     * result of an exeucted <code>MonitorCommand</code>
     * @return the stringified result of a <code>MonitorCommand</code>
     */
    public String getResultAsString()
    {
      return _message;
    }
    
    /**
     * Returns <code>true</code> if the result represents a 
     * successful result and <code>false</code> if the result 
     * represents a failure result
     * @return <code>true</code> if the result represents a 
     * successful result and <code>false</code> if the result 
     * represents a failure result
     */
    public boolean isSuccess()
    {
      return _isSuccess;
    }
    
    /**
     * Constructs a new <code>MonitorCommandResult</code> 
     * @param result the result of an executed MonitorCommand
     * @param message readable message about the monitor's result
     */
    public MonitorCommandResult(T result, String message)
    {
      // The constructors taking a result always mark success; only the (String, boolean) form can
      // represent a failure.
      _result = result;
      _message = message;
      _isSuccess = true;
    }
    
    /**
     * Constructs a new <code>MonitorCommandResult</code> 
     * @param result the result of an executed MonitorCommand
     */
    public MonitorCommandResult(T result)
    {
      _result = result;
      // result must be non-null, since its toString becomes the message.
      _message = result.toString();
      _isSuccess = true;
    }
    
    /**
     * Constructs a new <code>MonitorCommandResult</code> 
     * @param msg the message describing the monitor result
     * @param isError whether the result represents a failure
     */
    public MonitorCommandResult(String msg, boolean isError)
    {
      _message = msg;
      // Message-only results carry no payload. isError is inverted into the success flag, so (msg,
      // true) is a failure.
      _result = null;
      _isSuccess = !isError;
    }
    
    private final T _result;
    private final String _message;
    private final boolean _isSuccess;
  }
}
