package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWAppItemProxies;
import com.esri.gw.data.GWDevice;
import com.esri.gw.data.GWIDPUserSignUpMode;
import com.esri.gw.data.GWIdp;
import com.esri.gw.data.GWItemProxy;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWRegisteredAppType;
import com.esri.gw.data.GWServer;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONArray;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

/**
 * Database access for servers, item proxies, IdPs, registered apps and devices. Reads go through
 * the memory cache first; writes clear the matching cache keys. Every failure is rethrown as a
 * GWException that carries a message key and its arguments.
 */
public class GWDatabaseImpl implements GWDatabase
{
	private static final Log log;

	protected static final String ITM_PROXY_CACHE_PREFIX;
	protected static final String APP_ITM_PROXY_CACHE_PREFIX;

	protected static final String APP_PROXY_CACHE_PREFIX;

	protected static final String REGISTERED_SERVERS_CACHE_KEY;

	private static final int DEFAULT_LENGTH = 32;
	private static final String DEFAULT_TEXT;

	protected MemoryCache cache;
	
	
	@Override
	public boolean registerServer(GWServer server)
	{
		try
		{
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[465]);
			psd.addParameter(0, server.getId());
			psd.addParameter(1, server.getAccountId());
			psd.addParameter(2,server.getName());
			psd.addParameter(3,server.getUrl());
			psd.addParameter(4, PreparedStatementData.ParameterType.BOOLEAN,server.isHosted());
			psd.addParameter(5, server.getSecretKey());
			psd.addParameter(6,server.getServerType());
			psd.addParameter(7, server.getAdminUrl());
			
			int insertCount = DBUtil.doUpdate(psd, getDataSource());
			// Eviction runs only after doUpdate returns; if the insert throws, the cached list is
			// left as it was.
			cache.delete(REGISTERED_SERVERS_CACHE_KEY+server.getAccountId());
			return (insertCount>0);
		}
		catch (Exception e)
		{
			PortalLogger.debug(e);
			throw new GWException(strings[464], Messages.getMessage(strings[464], server.getName(), server.getAccountId()), e);
		}
	}
	@Override
	public boolean updateServer(GWServer server)
	{
		try
		{
			List<PreparedStatementData> updates = new ArrayList<PreparedStatementData>();
			String gwServerId = server.getId();
			
			// Each non-null field becomes its own single-column update, all run together through
			// doUpdateTransaction. A server with only a name set produces two statements, name and
			// hosted.
			if(server.getName() != null)
				updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[577], server.getName(), gwServerId));
			
			if(server.getUrl() != null)
				updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[578], server.getUrl(), gwServerId));
			
			if(server.getServerType() != null)
				updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[580], server.getServerType(), gwServerId));
		
			// isHosted is a primitive and can never be null, so it is always written.
			updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[576], PreparedStatementData.ParameterType.BOOLEAN, server.isHosted(), gwServerId));
			
			if(server.getAdminUrl() != null)
				updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[579], server.getAdminUrl(), gwServerId));
			
			
			boolean updateSuccess = DBUtil.doUpdateTransaction(updates.toArray(new PreparedStatementData[updates.size()]), getDataSource());
			
			// The registered-servers list is cached per account, so clearing this one key covers
			// every server of that account.
			cache.delete(REGISTERED_SERVERS_CACHE_KEY+server.getAccountId());
			
			return updateSuccess;
		}
		catch (Exception e)
		{
			PortalLogger.debug(e);
			throw new GWException(strings[581], Messages.getMessage(strings[581], server.getName(), server.getAccountId()), e);
		}
	}
	
	@Override
	public boolean unRegisterServer(String accountId, String serverId)
	{
		try
		{
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[352]);
			psd.addParameter(0, accountId);
			psd.addParameter(1, serverId);
			
			int deleteCount = DBUtil.doUpdate(psd, getDataSource());
			// The delete is scoped by account id as well as server id, and the cache key uses the
			// same account id.
			cache.delete(REGISTERED_SERVERS_CACHE_KEY+accountId);
			return (deleteCount>0);
		}
		catch (Exception e)
		{
			PortalLogger.debug(e);
			throw new GWException(strings[351], Messages.getMessage(strings[351], serverId, accountId), e);
		}
	}
	
	
	
	@Override
	public GWItemProxy getItemProxy(String itemId)
	{
		GWItemProxy itemProxy = null;
		
		try
		{	
			// check the cache first
			itemProxy = (GWItemProxy) cache.get(ITM_PROXY_CACHE_PREFIX+itemId);
			if (itemProxy != null) return itemProxy;
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[161]);
			psd.addParameter(0, itemId);
			
			String[][] result = DBUtil.doQuery(psd, getDataSource());
			
			// Only an exact single-row result with a non-null first column counts as found. Zero
			// or several rows return null, and a null result is never cached, so every miss
			// queries the database again.
			if (result!=null && result.length==1 && result[0][0]!=null)
			{
				itemProxy = new GWItemProxy(result[0][0],result[0][1],result[0][2]);
				cache.set(ITM_PROXY_CACHE_PREFIX+itemId, itemProxy);
			}	
			
			return itemProxy;
		}
		catch (Exception e)
		{
			throw new GWException(strings[160], Messages.getMessage(strings[160], itemId), e);
		}
	}
	
	@Override
	public GWItemProxy getItemProxyByAppProxyId(String appProxyId)
	{
		GWItemProxy itemProxy = null;
		
		try
		{	
			// check the cache first
			itemProxy = (GWItemProxy) cache.get(APP_PROXY_CACHE_PREFIX+appProxyId);
			if (itemProxy != null) return itemProxy;
			
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[383]);
			psd.addParameter(0, appProxyId);
			
			String[][] result = DBUtil.doQuery(psd, getDataSource());
			
			if (result!=null && result.length==1 && result[0][0]!=null)
			{
				itemProxy = new GWItemProxy(result[0][0], result[0][1], result[0][2]);	// itemId, appProxyId, credentials
				cache.set(APP_PROXY_CACHE_PREFIX+appProxyId, itemProxy);
			}	
			
			return itemProxy;
		}
		catch (Exception e)
		{
			throw new GWException(strings[382], Messages.getString(strings[382]), e);
		}
	}

	@Override
	public GWAppItemProxies getAppItemProxies(String itemId)
	{	
		try
		{
			// check the cache first
			GWAppItemProxies appItemProxies = (GWAppItemProxies) cache.get(APP_ITM_PROXY_CACHE_PREFIX+itemId);
			if (appItemProxies != null) return appItemProxies;
			
			// With no rows this returns an empty container rather than null.
			appItemProxies = new GWAppItemProxies(itemId);
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[161]);
			psd.addParameter(0, itemId);
			
			String[][] result = DBUtil.doQuery(psd, getDataSource());
			
			// Every row becomes a proxy; the result here is not put back into the cache.
			if (result!=null)
			{
				for (String[] row : result)
					appItemProxies.addProxy(new GWItemProxy(row[0], row[1], row[2]));
			}
	
			return appItemProxies;
		}
		catch (Exception e)
		{
			throw new GWException(strings[473], Messages.getString(strings[473]), e);
		}
	}

	@Override
	public boolean updateItemProxy(GWItemProxy itemProxy)
	{
		try
		{
			// Only the by-item entry is cleared; the update binds credentials at index 0 and the
			// item id at index 1.
			cache.delete(ITM_PROXY_CACHE_PREFIX+itemProxy.getItemId());
			
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(strings[234]);
			psd.addParameter(0, itemProxy.getCredentials());
			psd.addParameter(1, itemProxy.getItemId());
			
			int updateCount = DBUtil.doUpdate(psd, getDataSource());
								
			return (updateCount > 0);
		}
		catch (Exception e)
		{
			throw new GWException(strings[235], Messages.getMessage(strings[235], itemProxy.getItemId()), e);
		}
	}
	
	@Override
	public boolean createItemProxy(GWItemProxy itemProxy)
	{
		try
		{
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(strings[390]);
			psd.addParameter(0, itemProxy.getItemId());
			psd.addParameter(1, itemProxy.getAppProxyId());
			psd.addParameter(2, itemProxy.getCredentials());
			
			int insertCount = DBUtil.doUpdate(psd, getDataSource());
								
			return (insertCount > 0);
		}
		catch (Exception e)
		{
			throw new GWException(strings[391], Messages.getMessage(strings[391], itemProxy.getItemId()), e);
		}
	}

	@Override
	public boolean setAppItemProxies(GWAppItemProxies appItemProxies)
	{
		try
		{
			String itemId = appItemProxies.getItemId();
			
			// The cache entry is cleared before the database is touched, so a failed transaction
			// still forces the next read to reload.
			cache.delete(APP_ITM_PROXY_CACHE_PREFIX+itemId);
			
			List<PreparedStatementData> updates = new ArrayList<PreparedStatementData>();
			
			PreparedStatementData psd = new PreparedStatementData();
			// The existing rows for the item are deleted before the inserts in the same batch.
			// Running the inserts first would let the delete remove them. With no proxies, the
			// batch holds only the delete and the item is left with no rows.
			psd.setQueryStr(strings[471]);
			psd.addParameter(0, itemId);
			updates.add(psd);
			
			for (GWItemProxy itemProxy : appItemProxies.getProxies().values())
			{	
				psd = new PreparedStatementData();
				psd.setQueryStr(strings[390]);
				// The container's item id is used for every row, not each proxy's own item id.
				psd.addParameter(0, itemId);
				psd.addParameter(1, itemProxy.getAppProxyId());
				psd.addParameter(2, itemProxy.getCredentials());
				updates.add(psd);
			}
			
			return DBUtil.doUpdateTransaction(updates.toArray(new PreparedStatementData[0]), getDataSource());
		}
		catch (Exception e)
		{
			throw new GWException(strings[501], Messages.getString(strings[501]), e);
		}
	}

	@Override
	public boolean deleteAppItemProxies(String itemId)
	{
		try
		{
			cache.delete(APP_ITM_PROXY_CACHE_PREFIX+itemId);
			
			List<PreparedStatementData> updates = new ArrayList<PreparedStatementData>();
			
			PreparedStatementData psd = new PreparedStatementData();
			psd.setQueryStr(strings[471]);
			psd.addParameter(0, itemId);
			updates.add(psd);
			
			return DBUtil.doUpdateTransaction(updates.toArray(new PreparedStatementData[0]), getDataSource());
		}
		catch (Exception e)
		{
			throw new GWException(strings[524], Messages.getString(strings[524]), e);
		}
	}

	@Override
	public boolean deleteItemProxy(String itemId)
	{		
		try
		{
			// Both cached views keyed by this item id are cleared before the delete, so neither
			// can outlive the row.
			cache.delete(ITM_PROXY_CACHE_PREFIX+itemId);
			cache.delete(APP_ITM_PROXY_CACHE_PREFIX+itemId);
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[471]);
			psd.addParameter(0, itemId);
									
			return (DBUtil.doUpdate(psd, getDataSource()) > 0);
		}
		catch (Exception e)
		{
			throw new GWException(strings[472], Messages.getMessage(strings[472], itemId), e);
		}
	}

	@Override
	public GWIdp getIdp(String accountId)
	{

	    GWIdp idp = null;
	    PreparedStatementData psd = null;
        try
        {
            psd = new PreparedStatementData(1);
            psd.setQueryStr(strings[273]);
            psd.addParameter(0, accountId);
            String[][] rs = DBUtil.doQuery(psd, getDataSource());
            
            // only the first row is used
            if (rs != null && rs.length > 0) {
           
               String[] row = rs[0];
               idp = new GWIdp();
               
               idp.setId(row[0]);
               idp.setName(row[2]);
               idp.setIdpHttpPostUrl(row[3]);
               idp.setIdpHttpRedirectUrl(row[4]);
               idp.setIdpHttpLogoutUrl(row[5]);
               idp.setCertificate(row[6]);
               idp.setSignUpMode(GWIDPUserSignUpMode.fromString(row[7]));
               idp.setUserIdAttribute(row[8]);
               idp.setBindingType(row[9]);
               idp.setEncryptionSupported(GWUtil.bool(row[11]));
               idp.setEncryptionCertificate(row[12]);
               idp.setEntityId(row[13]);
               idp.setRoleId(row[14]);
            }
            	
        }
        catch (Exception e)
        {
            throw new GWException(strings[272], Messages.getMessage(strings[272], accountId), e);
        }
        
	    return idp;
	}

	@Override
	public boolean registerIdp(GWIdp idp)
	{
        try
        {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(strings[597]);
            psd.addParameter(0, idp.getId());
            psd.addParameter(1, idp.getAccountId());
            psd.addParameter(2, idp.getName());
            // A missing POST URL is stored as an empty string; every other null field is passed
            // through as null.
            psd.addParameter(3, idp.getIdpHttpPostUrl() == null ? "" : idp.getIdpHttpPostUrl());
            psd.addParameter(4, idp.getIdpHttpRedirectUrl());
            psd.addParameter(5, idp.getIdpHttpLogoutUrl());
            psd.addParameter(6, idp.getCertificate());
            // name() on a null sign-up mode throws; the catch turns that into a GWException naming
            // the IdP and account.
            psd.addParameter(7, idp.getSignUpMode().name());
            psd.addParameter(8, idp.getUserIdAttribute());
            psd.addParameter(9, idp.getBindingType());
            psd.addParameter(10, idp.getEncryptionCertificate());
            psd.addParameter(11, PreparedStatementData.ParameterType.BOOLEAN,idp.isEncryptionSupported());
            psd.addParameter(12, idp.getEntityId());
            psd.addParameter(13, idp.getRoleId());

            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            PortalLogger.debug(e);
            throw new GWException(strings[598], Messages.getMessage(strings[598],
                    idp.getName(), idp.getAccountId()),e);
        }
	}

	@Override
	public boolean updateIdp(GWIdp idp)
	{
        try
        {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(strings[129]);
            // The id is added first but bound at index 13, after the twelve fields at indexes 0 to
            // 12, so the values line up with the positions the indexes name.
            psd.addParameter(13, idp.getId());
            psd.addParameter(0, idp.getAccountId());
            psd.addParameter(1, idp.getName());
            psd.addParameter(2, idp.getIdpHttpPostUrl() == null ? "" : idp.getIdpHttpPostUrl());
            psd.addParameter(3, idp.getIdpHttpRedirectUrl());
            psd.addParameter(4, idp.getIdpHttpLogoutUrl());
            psd.addParameter(5, idp.getCertificate());
            psd.addParameter(6, idp.getSignUpMode().name());
            psd.addParameter(7, idp.getUserIdAttribute());
            psd.addParameter(8, idp.getBindingType());
            psd.addParameter(9, idp.getEncryptionCertificate());
            psd.addParameter(10, PreparedStatementData.ParameterType.BOOLEAN,idp.isEncryptionSupported());
            psd.addParameter(11, idp.getEntityId());
            psd.addParameter(12, idp.getRoleId());
            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            PortalLogger.debug(e);
            throw new GWException(strings[128], Messages.getMessage(strings[128],
                    idp.getName(), idp.getAccountId()),e);
        }
	}
 


	@Override
	public boolean unRegisterIdp(String accountId, String idpId)
	{
        try
        {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(strings[402]);
            psd.addParameter(0, accountId);
            psd.addParameter(1, idpId);
            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            PortalLogger.debug(e);
            throw new GWException(strings[403], Messages.getMessage(strings[403],
                    idpId, accountId),e);
        }
	}
	


    @Override
    public boolean createRegisteredApp(GWRegisteredApp app)
    {
        try
        {
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[583]);
            
            String clientSecret = app.getClientSecret();
            // Only the encrypted form of the secret is stored; a null secret stays null and
            // toRegisteredApp skips decryption for it.
            String encryptedSecret = clientSecret == null ? null : cryptographer.encrypt(clientSecret);
    
            // Values are bound in placeholder order through the running index, so adding or moving
            // a field shifts every later position.
            int i = 0;
            psd.addParameter(i++,app.getItemId());
            psd.addParameter(i++,app.getClientId());
            psd.addParameter(i++,encryptedSecret);
            psd.addParameter(i++,app.getAppType().getName());
            psd.addParameter(i++,JSONUtil.toStringJsonArray(app.getRedirectUris()).toString());
            psd.addParameter(i++,app.getApnsProdCert());
            psd.addParameter(i++,app.getApnsSandboxCert());
            psd.addParameter(i++,app.getGcmApiKey());
    
            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            throw new GWException(strings[584], Messages.getMessage(strings[584], app.getItemId()), e);
        }
    }

    @Override
    public boolean updateRegisteredApp(GWRegisteredApp app)
    {
        try
        {
            evictRegisteredApp(app);
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[318]);
            
            int i = 0;
            psd.addParameter(i++,JSONUtil.toStringJsonArray(app.getRedirectUris()).toString());
            psd.addParameter(i++,app.getApnsProdCert());
            psd.addParameter(i++,app.getApnsSandboxCert());
            psd.addParameter(i++,app.getGcmApiKey());
            psd.addParameter(i++,app.getItemId());
    
            
            return DBUtil.doUpdate(psd, getDataSource()) > 0;
        }
        catch (Exception e)
        {
            throw new GWException(strings[317], Messages.getMessage(strings[317], app.getItemId()), e);
        }
    }
    
    @Override
    public boolean updateRegisteredAppSecret(GWRegisteredApp app)
    {
        try
        {
            // Eviction happens before the write. A failed update still leaves the cache empty, so
            // the next read reloads from the database instead of serving the old secret.
            evictRegisteredApp(app);
            
            String clientSecret = app.getClientSecret();
            String encryptedSecret = clientSecret == null ? null : cryptographer.encrypt(clientSecret);
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[497]);
            
            int i = 0;
            psd.addParameter(i++,encryptedSecret);
            psd.addParameter(i++,app.getItemId());
    
            return DBUtil.doUpdate(psd, getDataSource()) > 0;
        }
        catch (Exception e)
        {
            throw new GWException(strings[498], Messages.getMessage(strings[498], app.getItemId()), e);
        }
    }
    
    @Override
    public boolean deleteRegisteredApp(String itemId)
    {
        try
        {
            // The app is loaded first only to learn its client id, so the entry under that id can
            // be evicted too. The load caches the app, which is then removed at once; if no app
            // exists, nothing is evicted and the delete still runs.
            evictRegisteredApp(getRegisteredApp(itemId));
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[149]);
            
            int i = 0;
            psd.addParameter(i++,itemId);
    
            return DBUtil.doUpdate(psd, getDataSource()) > 0;
        }
        catch (Exception e)
        {
            throw new GWException(strings[150], Messages.getMessage(strings[150], itemId), e);
        }
    }
    
    @Override
    public GWRegisteredApp getRegisteredApp(String itemId)
    {
        try
        {
            // On a miss the app is loaded and cached under both item id and client id, so a later
            // lookup by either key is served from the cache.
            GWRegisteredApp rApp = (GWRegisteredApp)cache.get(ITM_REGISTERED_APP_CACHE_PREFIX+itemId);
            if (rApp!=null) return rApp;
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[123]);
            
            int i = 0;
            psd.addParameter(i++,itemId);
    
            String[][] rs = DBUtil.doQuery(psd, getDataSource());
            // Only the first row is used; no rows returns null and nothing is cached.
            if (rs!=null && rs.length>0)
            {
                rApp = toRegisteredApp(rs[0]);
                cacheRegisteredApp(rApp);
                return rApp;
            }
            return null;
        }
        catch (Exception e)
        {
            throw new GWException(strings[122], Messages.getMessage(strings[122], itemId), e);
        }
    }
    
    
    @Override
    public GWRegisteredApp getRegisteredAppByClientId(String clientId)
    {
        try
        {
            GWRegisteredApp rApp = (GWRegisteredApp)cache.get(ITM_REGISTERED_APP_BY_CLIENT_ID_CACHE_PREFIX+clientId);
            if (rApp!=null) return rApp;
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[247]);
            
            int i = 0;
            psd.addParameter(i++,clientId);
    
            String[][] rs = DBUtil.doQuery(psd, getDataSource());
            if (rs!=null && rs.length>0)
            {
                rApp = toRegisteredApp(rs[0]);
                cacheRegisteredApp(rApp);
                return rApp;
            }
            return null;
        }
        catch (Exception e)
        {
            throw new GWException(strings[248], Messages.getMessage(strings[248], clientId), e);
        }
    }
    

    protected static final String ITM_REGISTERED_APP_CACHE_PREFIX;
    protected static final String ITM_REGISTERED_APP_BY_CLIENT_ID_CACHE_PREFIX;
    /**
     * The same object is stored under two keys, by item id and by client id. Any change must clear
     * both, or a lookup by the other key keeps returning the stale app.
     */
    private void cacheRegisteredApp(GWRegisteredApp rApp)
    {
        cache.set(ITM_REGISTERED_APP_CACHE_PREFIX+rApp.getItemId(), rApp);
        cache.set(ITM_REGISTERED_APP_BY_CLIENT_ID_CACHE_PREFIX+rApp.getClientId(), rApp);
    }
    
    /**
     * A null app is ignored so callers can pass a lookup result that found nothing. Both keys come
     * from the passed object, so its client id must match the stored one for that entry to be
     * cleared.
     */
    private void evictRegisteredApp(GWRegisteredApp rApp)
    {
        if (rApp!=null)
        {
            cache.delete(ITM_REGISTERED_APP_CACHE_PREFIX+rApp.getItemId());
            cache.delete(ITM_REGISTERED_APP_BY_CLIENT_ID_CACHE_PREFIX+rApp.getClientId());
        }
    }

    private GWRegisteredApp toRegisteredApp(String[] rs) throws Exception
    {
        // The running index ties each field to a fixed column position. The row must hold at least
        // eleven columns in exactly this order, matching what both lookup queries select.
        int i = 0;
        GWRegisteredApp rApp = new GWRegisteredApp();
        rApp.setItemId(rs[i++]);
        rApp.setClientId(rs[i++]);
        
        String encryptedSecret = rs[i++];
        String clientSecret = encryptedSecret == null ? null : cryptographer.decrypt(encryptedSecret);
        rApp.setClientSecret(clientSecret);
        
        rApp.setAppType(GWRegisteredAppType.fromName(rs[i++]));
        // A LinkedHashSet keeps the stored order and drops repeats, so a stored array of
        // "a","b","a" becomes the set a, b.
        rApp.setRedirectUris(new LinkedHashSet<String>(JSONUtil.fromStringJsonArray(new JSONArray(rs[i++]))));
        // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.fffffffff] form and throws on
        // null, so both date columns must always be filled.
        rApp.setRegistered(Timestamp.valueOf(rs[i++]));
        rApp.setModified(Timestamp.valueOf(rs[i++]));
        rApp.setApnsProdCert(rs[i++]);
        rApp.setApnsSandboxCert(rs[i++]);
        rApp.setGcmApiKey(rs[i++]);

        // Integer.parseInt throws on a null or non-numeric column, and callers wrap that in a
        // GWException, so one bad row makes the whole lookup fail rather than return a partial
        // app.
        rApp.setSessionGeneration(Integer.parseInt(rs[i++]));
        return rApp;
    }
    
    
    
    @Override
    public boolean createDevice(GWDevice device)
    {
        try
        {
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[159]);
    
            int i = 0;
            // Values are bound in placeholder order; a reorder here must match the insert
            // statement.
            psd.addParameter(i++,device.getDeviceId());
            psd.addParameter(i++,device.getClientId());
            psd.addParameter(i++,device.getApnsProdToken());
            psd.addParameter(i++,device.getApnsSandboxToken());
            psd.addParameter(i++,device.getGcmRegistrationId());
            psd.addParameter(i++,device.getUsername());
    
            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            throw new GWException(strings[158], Messages.getMessage(strings[158], device.getDeviceId()), e);
        }
    }

	private DataSource dataSource;
	private AESCryptographer cryptographer;
	private ItemViewProvider itemViewProvider;
	private static final String[] strings;
}
