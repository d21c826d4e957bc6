package oracle.adf.view.rich.skin.repository.monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.servlet.ServletContext;

import oracle.adfinternal.view.rich.skin.repository.RepositoryConstants;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;
import oracle.adfinternal.view.rich.skin.repository.mbean.SkinRepositoryMonitorMBean;

/**
 * Factory class for building <code>Monitor</code> instances that can be used 
 * locally to query and perform actions against skin repository monitors.  This 
 * class exists for internal, default MBean utilization. 
 * 
 * <p>
 * While skin repository developers may want to implement a <code>Monitor</code>,  
 * developers utilizing the repository would typically do so through an outside
 * message based application (a GUI utility or JSP based skin manager, for example).  
 * Given this, internally, a <code>Monitor</code> instance can be retrieved from 
 * this <code>MonitorFactory</code> or via JMX.
 * 
 * <p>
 * If passed a <code>ServletContext</code> or using the <code>createMonitor()</code>
 * method will create a <code>Monitor</code> within a Faces context (a 
 * <code>ServletContext</code> will be derived from the faces context).  Note that 
 * the <code>ADFSkinFactory</code> provides a default mbean interface if one is not 
 * provided.
 * 
 * </p>
 * @OTAudience Public
 */
public final class MonitorFactory
{
  /**
   * Static factory only; not instantiable.
   */
  private MonitorFactory()
  {
  }

  /**
   * Creates a <code>Monitor</code>.  But it requires a <code>ServletContext</code> 
   * object.
   * @return a <code>Monitor</code>
   */
  public static Monitor createMonitor()
  {
    // Must be called on a thread with a current FacesContext; otherwise this throws rather than
    // returning null.
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
    {
      throw new IllegalStateException("Attempt to get the skin repository monitor without context " +
                                      "on a non-faces thread.");
    }
    
    ExternalContext ec = fc.getExternalContext();
    // Returns null when the external context is not servlet-based, since the monitor id comes from
    // the servlet context root.
    if(!RepositoryUtils.isServletContext(ec))
    {
      return null;
    }
    
    return createMonitor((ServletContext)ec.getContext());
  }
  
  /**
   * Creates a <code>Monitor</code>.  
   * @param sc the source servlet context
   * @return a <code>Monitor</code>
   */
  public static Monitor createMonitor(ServletContext sc)
  {
    String appIdentifier = 
      RepositoryUtils.getContextRoot(sc, true);
    return createMonitor(appIdentifier);
  }
  
  /**
   * Creates a <code>Monitor</code>.  
   * @param monitorId the skin repository monitor id
   * @return a <code>Monitor</code>
   */
  public static Monitor createMonitor(String monitorId)
  {
    try
    {
      // The MBean server is looked up through JNDI and the naming context is closed straight away;
      // only the server reference is kept.
      InitialContext ctx = new InitialContext();

      Object mbsObj = 
        ctx.lookup(RepositoryConstants.MBEAN_RUNTIME_CONTEXT);
      ctx.close();
      // Anything other than an MBeanServer yields null instead of a ClassCastException.
      if (mbsObj == null ||
          !MBeanServer.class.isAssignableFrom(mbsObj.getClass()))
      {
        return null;
      }
      MBeanServer mbs = MBeanServer.class.cast(mbsObj);
      
      ObjectName monitorName = 
        new ObjectName(RepositoryConstants.SKIN_REPOSITORY_MBEAN_NAME_PFX + 
                       monitorId);
  
      // An unregistered name returns null rather than a proxy whose calls would fail later.
      if (!mbs.isRegistered(monitorName))
      {
        return null;
      }

      return JMX.newMBeanProxy(mbs, monitorName, 
                               SkinRepositoryMonitorMBean.class);
    }
    catch (Exception e)
    {
      // Any failure, including naming errors, is reported as null, the same as an absent monitor.
      return null;
    }
  }


  /**
   * Returns the applications that contain monitors in the running application 
   * server (the <code>String</code> ids are the application names only)
   * 
   * @return the applications that contain monitors in the running application 
   * server (the <code>String</code> ids are the application names only)
   */
  public static Collection<String> getApplicationMonitors()
  {
    try
    {
      InitialContext ctx = new InitialContext();
      
      Object mbsObj = 
        ctx.lookup(RepositoryConstants.MBEAN_RUNTIME_CONTEXT);
      ctx.close();
      if (mbsObj == null ||
          !MBeanServer.class.isAssignableFrom(mbsObj.getClass()))
      {
        return Collections.emptyList();
      }
      MBeanServer mbs = MBeanServer.class.cast(mbsObj);

      Set<ObjectName> names = 
        mbs.queryNames(new ObjectName(RepositoryConstants.SKIN_REPOSITORY_MBEAN_NAME_PFX + "*"), 
                       null);
      
      if (names == null)
      {
        return Collections.emptyList();
      }
      ArrayList<String> monitorIds = new ArrayList<String>(names.size());
      
      for (ObjectName on : names)
      {
        String appName = on.getKeyProperty(RepositoryConstants.SKIN_REPOSITORY_MBEAN_APP_NAME_PARAM);
        if (appName != null)
        {
          monitorIds.add(appName);
        }
      }
      
      // Read-only view. This method returns an empty list on any failure and never returns null.
      return Collections.unmodifiableCollection(monitorIds);
    }
    catch (Exception e)
    {
      return Collections.emptyList();
    }
  }
}
