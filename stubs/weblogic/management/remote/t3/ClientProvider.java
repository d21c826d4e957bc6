/*
 * Stand-in for WebLogic's JMX connector of the "t3" protocol, which no
 * registry serves.  It connects to the JVM's standard JMX remote agent
 * (com.sun.management.jmxremote.port) on the host and port of the t3 URL.
 * The application server's sign-in is not rebuilt: the credentials are
 * passed along to that agent.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Makes connectors for service:jmx:t3://host:port/... URLs.
 */
public class ClientProvider
  implements JMXConnectorProvider
{
  public JMXConnector newJMXConnector(
    JMXServiceURL  url,
    Map<String, ?> environment)
    throws IOException
  {
    if (!"t3".equals(url.getProtocol()))
      throw new MalformedURLException("Not a t3 URL: " + url);

    // Drops the t3 URL's path, by which WebLogic picks the MBean server.
    JMXServiceURL agent = new JMXServiceURL(
      "service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/jmxrmi");
    return JMXConnectorFactory.newJMXConnector(agent, environment);
  }
}
