/*
 * Runs an interactive console client that connects to a remote JMX MBean server, finds the skin
 * repository monitor MBeans there and sends commands to one of them. The constructor parses the
 * single user@host:port argument, asks for the password, connects, and lists the monitors found by
 * name prefix. When several monitors exist the user picks one; the constructor then builds a proxy
 * and a name-to-command map of that monitor's additional commands. start reads lines until input
 * ends or the user types quit or exit, trying the built-in commands first and then a matching
 * additional command. The connector is closed when start returns.
 */
package oracle.adf.view.rich.skin.repository.monitor;

import java.io.Console;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import oracle.adf.view.rich.skin.repository.monitor.Monitor.MonitorCommand;
import oracle.adf.view.rich.skin.repository.monitor.Monitor.MonitorCommandParameter;
import oracle.adf.view.rich.skin.repository.monitor.Monitor.MonitorCommandResult;
import oracle.adfinternal.view.rich.skin.repository.RepositoryConstants;
import oracle.adfinternal.view.rich.skin.repository.mbean.SkinRepositoryMonitorMBean;

/**
 * A simple JMX client for remotely identifying skin repositories for JMX-enabled custom 
 * extension developers and for getting information about skin references contained within 
 * a given <code>SkinRepository</code> and invoking skin repository additional commands.
 * 
 * <p>
 * <pre>
 *       Usage: &lt;{@link oracle.adf.view.rich.skin.repository.monitor.Client Client}&gt; &lt;user&gt;@&lt;host&gt;:&lt;port&gt;
 * </pre>
 * </p>
 */
public final class Client
{

  /**
   * Main Method
   * @param args format &lt;{@link oracle.adf.view.rich.skin.repository.monitor.Client Client}&gt;
   * &lt;user&gt;@&lt;host&gt;:&lt;port&gt;
   */
  public static final void main(String... args)
  {
    // All the work happens in the constructor, including the argument checks, the connection and
    // the command loop, and the instance is then discarded.
    new Client(args);
  }

  /**
   * JMX Skin Repository Monitor Client
   * @param args The &lt;{@link oracle.adf.view.rich.skin.repository.monitor.Client Client}&gt;
   * arguments given as a statring instance: &lt;{@link oracle.adf.view.rich.skin.repository.monitor.Client Client}&gt; 
   * &lt;user&gt;@&lt;host&gt;:&lt;port&gt;
   */
  protected Client(String... args)
  {
    System.out.println("\nSkin Repository Monitor Client v0.91");
    _printALine();
    System.out.println();
   
    // Exactly one argument is accepted, such as admin@localhost:7001; any other count prints usage
    // and returns without connecting.
    if (args.length != 1)
    {
      _printUsage();
      return;
    }

    // get the username
    String[] userAndHost = args[0].split("@");
    // String.split drops trailing empty parts, so "admin@" gives one part and fails here, and so
    // does any value with a second '@'.
    if (userAndHost.length != 2)
    {
      _printUsage();
      return;
    }
    
    String user = userAndHost[0].trim();
    if ("".equals(user))
    {
      _printUsage();
      return;
    }

    // get the host and port
    String[] hostAndPort = userAndHost[1].split(":");
    // For localhost:7001 the parts are localhost and 7001; a host that contains ':', such as an
    // IPv6 literal, gives more than two parts and is rejected.
    if (hostAndPort.length != 2)
    {
      _printUsage();
      return;
    }
    
    String host = hostAndPort[0].trim();
    if ("".equals(host))
    {
      _printUsage();
      return;
    }

    String portStr = hostAndPort[1].trim();
    if ("".equals(portStr))
    {
      _printUsage();
      return;
    }
    
    int port = -1;
    try
    {
      // parseInt rejects only text that is not a decimal int, which prints usage; the parsed value
      // goes to the service URL unchanged.
      port = Integer.parseInt(portStr);
    }
    catch (NumberFormatException nfe)
    {
      _printUsage();
      return;
    }

    // System.console() is null when the JVM has no interactive console, for example when input is
    // redirected; the password prompt below needs it, so the client stops before connecting.
    Console c = System.console();
    if (c == null)
    {
      System.err.println("This must be run within a console.");
      return;
    }
   
    try
    {
      // Builds a t3 service URL to the runtime MBean server's JNDI path; the provider package
      // entry tells JMXConnectorFactory where to look for a connector for that protocol.
      JMXServiceURL url  = 
        new JMXServiceURL("t3", host, port, "/jndi/weblogic.management.mbeanservers.runtime");

      Map<String, Object> env = new HashMap<String, Object>();
      env.put("jmx.remote.protocol.provider.pkgs", 
              "weblogic.management.remote");
      c.format("Enter the password for user '%s': ", user);
      // readPassword reads without echo; the characters are turned into a String because the
      // credentials entry is a String array of user and password.
      char[] passwordChar = c.readPassword();
      String password = _passwordString(passwordChar);
      System.out.println();

      String[] credentials = new String[] {user, password};
      env.put("jmx.remote.credentials", credentials);

      JMXConnector jmxc = JMXConnectorFactory.connect(url, env);
      // Zeroes the typed password characters once connect has returned.
      Arrays.fill(passwordChar, (char)0);

      try
      {
        MBeanServerConnection conn = jmxc.getMBeanServerConnection();

        // The trailing * makes this ObjectName a pattern, so it matches every MBean whose name
        // starts with the monitor prefix.
        Set<ObjectName> names = 
          conn.queryNames(
            new ObjectName(RepositoryConstants.SKIN_REPOSITORY_MBEAN_NAME_PFX + "*"), 
            null);
       
        if (names == null)
        {
          System.err.println("Could not find any skin repository monitors on this server, exiting.");
          return;
        }
        ArrayList<String> appNames = new ArrayList<String>(names.size());
        
        for (ObjectName on : names)
        {
          // Each monitor name carries its application name as a key property; names without that
          // property are skipped, so the list can be shorter than the query result.
          String appName = on.getKeyProperty(RepositoryConstants.SKIN_REPOSITORY_MBEAN_APP_NAME_PARAM);
          if (appName != null)
          {
            appNames.add(appName);
          }
        }
        
        if (appNames.isEmpty())
        {
          System.err.println("There are no skin repository monitors on this server, exiting.");
          return;
        }

        c.format("Found the following skin repostitory monitors:\n");
        _printALine();
        for (int i = 0; i < appNames.size(); i++)
        {
          // The printed numbers start at 1; the selection loop below maps them back to list
          // indexes.
          c.format("%d. %s\n", i + 1, appNames.get(i));
        }
        System.out.println();

        // Defaults to the first monitor in the list, which is replaced below when there is more
        // than one to choose from.
        String appName = appNames.get(0);
        
        if (appNames.size() > 1)
        {
          c.format("Choose which skin repository to connect to (#):");

          int option = -1;

          do
          {
            // A null read ends the session from here, and the finally block below still closes the
            // connector.
            String appOptionStr = c.readLine();
            if (appOptionStr == null)
            {
              // the console input has ended
              return;
            }

            int appOption = -1;

            try
            {
              appOption = Integer.parseInt(appOptionStr);
            }
            catch (NumberFormatException e)
            {
              System.err.println("Invalid option, please type a number...");
              // continue jumps to the while test; option is still -1, so another line is read.
              continue;
            }

            // With three monitors, input 2 passes this check and sets option to 1, so
            // appNames.get(1) is used; input 0 or 4 is refused.
            if (appOption >= 1 && appOption <= appNames.size())
            {
              option = appOption - 1;
            }
            else
            {
              System.err.println("Invalid option, please type a number from " +
                                 "the available options...");
            }

          }
          while (option == -1);

          appName = appNames.get(option);
        }
        else
        {
          c.format("Found single skin repository, automatically using '%s'.",
                   appName);
        }

        System.out.println();
        c.format("Connecting to '%s'...", appName);

        // The proxy forwards each SkinRepositoryMonitorMBean call to the MBean named by the prefix
        // plus the chosen application name.
        SkinRepositoryMonitorMBean skinReposMonitor = 
          JMX.newMBeanProxy(conn, 
                            new ObjectName(RepositoryConstants.SKIN_REPOSITORY_MBEAN_NAME_PFX + appName), 
                            SkinRepositoryMonitorMBean.class);

        if (skinReposMonitor == null)
        {
          System.err.println("Could not connect, exiting.");
          return;
        }
        else
        {         
          System.out.println("connected.\n");
        }

        String skinReposTypeDesc = skinReposMonitor.getSkinRepositoryTypeDescription();
        if(skinReposTypeDesc != null)
        {
          c.format("[ %s ]\n\n", skinReposTypeDesc);
        }

        System.out.println("(type 'help' to see a listing of commands)\n ");
        
        Collection<? extends  MonitorCommand> commands = 
          skinReposMonitor.getAdditionalCommands();
        
        // Keyed by each command's invoke string, with LinkedHashMap keeping the server's order for
        // the help listing; a later command with the same string replaces the earlier value. With
        // no commands an immutable empty map is used, which start only reads.
        Map<String, MonitorCommand> commandMap = (commands.isEmpty())? 
          Collections.<String, MonitorCommand>emptyMap() :
          new LinkedHashMap<String, MonitorCommand>();
        
        if(!commands.isEmpty())
        {
          for (MonitorCommand command : commands)
          {
            commandMap.put(command.getCommand(), command);
          }
        }
        
        // Blocks until the user quits, input ends or the connection drops.
        start(c, skinReposMonitor, commandMap);
      }
      finally
      {
        // Closes the connector on every path out of the session, including the early returns
        // above.
        jmxc.close();
      }
    }
    catch (SecurityException se)
    {
      // JMXConnectorFactory.connect reports rejected credentials as a SecurityException.
      System.err.println("The user/password combination was not accepted, exiting.");
      return;
    }
    catch (MalformedObjectNameException mone)
    { 
      // Reached when the prefix constant, alone or with a chosen application name, does not form a
      // valid ObjectName.
      throw new IllegalStateException("ERROR: could not create the mbean name");
    }
    catch (MalformedURLException murlf)
    {
      // MalformedURLException extends IOException, so this handler has to come before the
      // IOException one; a bad host or port stops the program with an unchecked exception instead
      // of a message.
      throw new IllegalStateException("ERROR: host name and port is invalid", murlf);
    }
    catch (IOException ioe)
    {
      System.err.println("Cannot connect to specified host, exiting.");
      return;
    }
    catch (UndeclaredThrowableException ute)
    {
      // MBean proxy calls wrap checked exceptions that the interface does not declare, such as a
      // dropped connection, in UndeclaredThrowableException.
      System.err.println("Disconnected from the server, exiting.");
      return;
    }
  }

  /**
   * starts this monitor loop
   */
  @SuppressWarnings("unchecked")
  protected void start(Console c, 
                       SkinRepositoryMonitorMBean srm, 
                       Map<String, MonitorCommand> commands)
  {
    try
    {
      // Handles one command per line and leaves only by return: on end of input, on quit or exit,
      // or through the handler below.
      while (true)
      {
        c.format("> ");
        String line = c.readLine();
        if (line == null)
        {
          return;
        }
        // Splitting is on single spaces, so "info  x" with two spaces gives three tokens, one of
        // them empty, and a blank line gives a single empty token.
        String[] fullCommand = line.trim().split(" ");
        
        String command = fullCommand[0];
        System.out.println();
        // Built-in names match case-insensitively and are checked before the additional commands,
        // so an additional command named help, health, list, info, quit or exit is never reached.
        if ("help".equalsIgnoreCase(command))
        {
          _printHelp(c, srm, commands);
        }
        else if ("health".equalsIgnoreCase(command))
        {
          if (srm.isSkinRepositoryActive())
          {
            System.out.println("Skin repository is active.\n");
          }
          else
          {
            System.out.println("Skin repository is not active.\n");
          }
        }
        else if ("list".equalsIgnoreCase(command))
        {
          Collection<String> skinRefs = srm.getSkinReferenceIds();
          
          if (skinRefs.isEmpty())
          {
            System.out.println("No skins found in the repository.\n");
          }
          else
          {
            System.out.println("Skins contained in the repository:");
            _printALine();
            System.out.println();
            int i = 0;
            for (String id : skinRefs)
            {
              // i++ + 1 prints 1 for the first id while i moves on.
              c.format("%d: %s\n", i++ + 1, id);
            }
            System.out.println();
          }
        } 
        else if ("info".equalsIgnoreCase(command))
        {
          String skinId = null;
          
          // Exactly one argument is taken; "info" alone or with extra tokens falls through to the
          // usage message.
          if (fullCommand.length == 2)
          {
            String sir = fullCommand[1].trim();
            if (!"".equals(sir))
            {
              skinId = sir;
            }
          }
          
          if (skinId == null)
          {
            System.err.println("usage: info {skinid}");
            System.err.println("(a list of skins can be obtained via the 'list' command)\n");
          }
          else
          {
            Map<String, String> props = 
              srm.getSkinReferenceProperties(skinId);
            
            // The Monitor contract returns null for an unknown id.
            if (props == null)
            {
              System.err.println("Skin was not found.");
              System.err.println("(a list of skins can be obtained via the 'list' command)\n");
            }
            else
            {
              c.format("Information for skin '%s':\n", skinId);
              _printALine();
              System.out.println();
              
              for (Map.Entry<String, String> prop : props.entrySet())
              {
                // Keys are left-aligned in a 12-character column, so a longer key pushes its value
                // to the right.
                c.format(" %-12s : %s\n", prop.getKey(), prop.getValue());
              }
              System.out.println();
            }
          }
        }
        else if ("quit".equalsIgnoreCase(command) ||
                 "exit".equalsIgnoreCase(command))
        {
          return;
        }
        else
        {
          // Additional commands are looked up by their exact, case-sensitive string.
          MonitorCommand mc = commands.get(command);
          
          if (mc != null)
          {
            // Stays null for a command that declares no parameters, and runCommand then receives
            // null.
            Map<MonitorCommandParameter, String> paramMap = null;
            List<MonitorCommandParameter> params = mc.getParameters();
            if (!params.isEmpty())
            {
              paramMap = 
                new HashMap<MonitorCommandParameter, String>();
              
              int commandLoc = 1;
              
              // Tokens after the command name fill the parameters by position. For parameters
              // [name, file] and input "cmd a" the map is {name=a}: missing trailing parameters
              // are left out whether required or not, and extra tokens are ignored.
              for (MonitorCommandParameter param : params)
              {
               
                if (fullCommand.length >= commandLoc + 1)
                {
                  String cmdParam = fullCommand[commandLoc++];
                  paramMap.put(param, cmdParam);
                }
                else
                {
                  break;
                }
              }
            }
            
            MonitorCommandResult result = 
              srm.runCommand(mc, paramMap);
            // A null result is handled like an unknown command, and control falls through to the
            // message below.
            if (result != null)
            {
              if (result.isSuccess())
              {
                System.out.println(result.getResultAsString());
                System.out.println();
              }
              else
              {
                System.err.println(result.getResultAsString());
                System.out.println();
                // On failure the message goes to stderr, followed by that command's syntax and
                // parameter help.
                _printCommandHelp(c, mc);
              }
              // Skips the not-recognized message once a result has been shown.
              continue;
            }
          }
          
          // An empty line, or one made only of spaces, just shows the prompt again.
          if (!"".equals(command.trim()))
          {
            System.out.println("Command was not recognized, enter 'help' to see options...\n");
          }
        }
      }
    }
    catch (UndeclaredThrowableException ute)
    {
      // Returning here hands control back to the constructor, whose finally block closes the
      // connector.
      System.err.println("Disconnected from the server, exiting.");
      return;
    }
  }

  /**
   * Prints the fixed built-in list, then each additional command through _printCommandHelp in the
   * map's order; the remote getType call is made only when additional commands exist.
   */
  private void _printHelp(Console c, 
                          SkinRepositoryMonitorMBean srm,
                          Map<String, MonitorCommand> additionalCommands)
  {
    System.out.println("Commands:");
    _printALine();
    System.out.println();
    
    System.out.println("health         : Determines whether or not the skin repository is active.");
    System.out.println("list           : Lists all the skin IDs currently held in the repository.");
    System.out.println("info {skinid}  : Returns information about a skin reference with the given ID.");
    System.out.println("exit/quit      : Exits.");
    System.out.println();
    
    if (!additionalCommands.isEmpty())
    {
      c.format("Additional commands for skin repository of type [%s]:\n",
               srm.getType());
      _printALine();
      System.out.println();
     
      for (Map.Entry<String, MonitorCommand> e : additionalCommands.entrySet())
      {
        MonitorCommand command = e.getValue();
        _printCommandHelp(c, command);
      }
    }
    
    System.out.println();
  }
  
  private void _printCommandHelp(Console c, MonitorCommand command)
  {
    // The first line shows the syntax, for example "cmd {p1} {p2} ", with each parameter tag in
    // braces in the order it was declared.
    c.format("%s ", command.getCommand());
    
    List<MonitorCommandParameter> params = command.getParameters();
    for (MonitorCommandParameter param : params)
    {
      c.format("{%s} ", param.getParameter());
    }
    System.out.println();
    System.out.println();
    c.format("  %s", command.getDescription());
    System.out.println();
    
    if (!params.isEmpty())
    {
      System.out.println();
     
      for (MonitorCommandParameter param : params)
      {
        // Prints one line per parameter: the tag left-aligned in 15 characters, then "(required) "
        // when it applies, then the description.
        c.format("  %-15s : %s%s \n", param.getParameter(),
                 (param.isRequired())? "(required) " : "", 
                 param.getDescription());
      }
      
      System.out.println();
    }
  }

  /**
   * Tries String's non-public (int, int, char[]) constructor through reflection; if it cannot be
   * found or called on this JVM, a warning is printed and the public char[] constructor is used
   * instead.
   */
  private String _passwordString(char[] chars)
  {
    try
    {
      Constructor<String> con =
        String.class.getDeclaredConstructor(int.class,
                                            int.class, char[].class);
      con.setAccessible(true);
      return con.newInstance(0,
                             chars.length, chars);
    }
    catch (Exception e)
    {
      System.err.println("WARNING: password may be kept in memory...");
    }

    return new String(chars);
  }

  private void _printUsage()
  {
    System.err.println("Usage: {username}@{host}:{port}");
  }
  
  private void _printALine()
  {
    System.out.println("-------------------------------------------------------");
  }
}
