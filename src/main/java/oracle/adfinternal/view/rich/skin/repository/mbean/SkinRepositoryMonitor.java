/*
 * Reports on the skin repository behind a provider for management tooling. Each query reads the
 * weakly held provider, asks it for its current repository and, where needed, that repository's
 * MonitorSupportFeature. If any link in that chain is absent, the query returns a fallback: false,
 * null or an empty collection. The only state kept is the provider reference, so each call
 * reflects whatever repository is current at that moment. Commands are checked here for required
 * parameters before they are passed to the feature.
 */
package oracle.adfinternal.view.rich.skin.repository.mbean;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import oracle.adf.view.rich.skin.repository.SkinMatcher;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.monitor.Monitor;
import oracle.adf.view.rich.skin.repository.monitor.MonitorSupportFeature;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryProvider;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;

public final class SkinRepositoryMonitor implements SkinRepositoryMonitorMBean
{
  /**
   * Held weakly so this monitor does not keep the provider alive; once the provider is collected,
   * get() returns null and every query falls back to its default.
   */
  private final WeakReference<SkinRepositoryProvider> _skinProviderRef;
  
  @Override
  public boolean isSkinRepositoryActive()
  {
    // Active only while a provider still exists and reports a current repository.
    SkinRepositoryProvider skinProvider = _skinProviderRef.get();
    if (skinProvider != null )
    {
      SkinRepository sr = skinProvider.getCurrentRepository();
      return sr != null;
    }
    return false;
  }

  @Override
  public String getType()
  {
  // The type comes only from the monitor feature; a repository without that feature yields null,
  // the same as having no repository.
  SkinRepositoryProvider skinProvider = _skinProviderRef.get();
  if (skinProvider != null )
  {
    SkinRepository sr = skinProvider.getCurrentRepository();
    if (sr != null )
    {
      MonitorSupportFeature ms = sr.getFeature(MonitorSupportFeature.class);
      if (ms!= null)
      {
        return ms.getType();
      }
    }
  }
  return null;
  }

  @Override
  public String getSkinRepositoryTypeDescription()
  {
    SkinRepositoryProvider skinProvider = _skinProviderRef.get();
    if (skinProvider != null )
    {
      SkinRepository sr = skinProvider.getCurrentRepository();
      if (sr != null )
      {
        MonitorSupportFeature ms = sr.getFeature(MonitorSupportFeature.class);
        if (ms!= null)
        {
          return ms.getDescription();
        }
      }
    }
    return null;
  }
  
  @Override
  public Collection<String> getSkinReferenceIds()
  {
    SkinRepositoryProvider skinProvider = _skinProviderRef.get();
    if (skinProvider != null )
    {
      SkinRepository sr = skinProvider.getCurrentRepository();
      if (sr != null )
      {
        // A set collapses references that share an id, so two versions of one skin id appear once,
        // in no defined order.
        HashSet<String> ids = new HashSet<String>();
        for (SkinReference skinRef : sr.getSkins())
        {
          ids.add(skinRef.getId());
        }
        return ids;
      }
    }    
    return Collections.emptySet();
  }
  
  @Override
  public Map<String,String> getSkinReferenceProperties(String skinId)
  {
    SkinRepositoryProvider skinProvider = _skinProviderRef.get();
    if (skinProvider != null )
    {
      SkinRepository sr = skinProvider.getCurrentRepository();
      if (sr != null )
      {
        // The matcher constrains only the id, so which reference comes back when several share it
        // is up to the repository.
        SkinReference skinRef = sr.getSkin(SkinMatcher.builder().id(skinId).build());
        if (skinRef != null)
        {
          Map<String,String> results = RepositoryUtils.getBaseSkinReferenceProperties(skinRef);        
          // Add any additional properties the implementations have
          MonitorSupportFeature ms = sr.getFeature(MonitorSupportFeature.class);
          // Feature entries are added after the base ones, so any key present in both ends up with
          // the feature's value.
          if (ms != null)
          {
            results.putAll(ms.getAdditionalSkinReferenceProperties(skinRef));
          }
          // Return the final map of results
          return results;
        }
      }
    }
    
    return null;
  }

  @Override
  public Collection<? extends MonitorCommand>  getAdditionalCommands()
  {
    SkinRepositoryProvider skinProvider = _skinProviderRef.get();
    if (skinProvider != null )
    {
      SkinRepository sr = skinProvider.getCurrentRepository();
      if (sr != null )
      {
        MonitorSupportFeature ms = sr.getFeature(MonitorSupportFeature.class);
        if (ms != null)
        {
          return ms.getAdditionalCommands();
        }
      }
    }
    return Collections.emptySet();
  }

  @Override
  public <T extends Serializable> MonitorCommandResult<T> runCommand(MonitorCommand<T> command, Map<MonitorCommandParameter,String> params)
  {
    SkinRepositoryProvider skinProvider = _skinProviderRef.get();
    if (skinProvider != null )
    {
      SkinRepository sr = skinProvider.getCurrentRepository();
      if (sr != null )
      {
        MonitorSupportFeature ms = sr.getFeature(MonitorSupportFeature.class);
        if (ms != null)
        {
          // Every required parameter must be a key in params; a null map counts as missing all of
          // them and produces an error result without reaching the feature.
          for (MonitorCommandParameter param : command.getParameters())
          {
            if (param.isRequired() && (params == null || !params.containsKey(param)))
            {
              return new MonitorCommandResult<T>("Required parameters were missing.",true);
            }
          }
          // A null params map is replaced by an empty one, so the feature never receives null.
          return ms.runCommand(command,params != null ? params: Collections.<MonitorCommandParameter,String>emptyMap());
        }
      }
    }
    return null;
  }
  
  public SkinRepositoryMonitor(SkinRepositoryProvider skinProvider)
  {
    // The caller's provider becomes the sole source for every query.
    _skinProviderRef = new WeakReference<SkinRepositoryProvider>(skinProvider);
  }
  
}
