package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.async.CronJob;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWCustomRole;
import com.esri.gw.data.GWItemUserEntitlements;
import com.esri.gw.data.GWItemUserSession;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWServer;
import com.esri.gw.data.hive.AmazonHiveInfo;
import com.esri.gw.data.hive.AzureHiveInfo;
import com.esri.gw.data.hive.HiveType;
import com.esri.gw.data.hive.ProviderHiveType;
import com.esri.gw.data.hive.ServiceTypeToProviderHive;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

/**
 * This class provides database access through the configured DataSource. Several lookups are
 * backed by MemoryCache entries that live 3600 seconds, and any database failure is rethrown as a
 * GWException.
 */
public class GWDatabaseImpl implements GWDatabase {
	private static final long MILLIS_PER_SECOND = 1000L;
	
	protected static final String ALL_AMZ_HIVES_CACHE_PREFIX;
	protected static final String ALL_AZR_HIVES_CACHE_PREFIX;
	protected static final String TENANTID_HIVEID_CACHE_PREFIX;
	protected static final String HIVEID_SRVTYPE_PRVDHIVE_CACHE_PREFIX;

	private static final int DEFAULT_LIMIT = 32;

	protected MemoryCache cache;
	
	private DataSource dataSource = null;
	
	private static final String[] strings;
	
	private ItemViewProvider itemViewProvider;

	private GWPasswordPolicy defaultPasswordPolicy;
	
	private static final Log log;

	/**
	 * Columns are expected in this order: username, last login, disconnected session id,
	 * disconnected since, disconnected until. Null timestamps stay null.
	 */
	private GWItemUserEntitlements buildUserEntitlements (String[] res,
		String itemId) {
		GWItemUserEntitlements entitlements = new GWItemUserEntitlements();
		entitlements.setUsername(res[0]);
		entitlements.setLastLogin(
			(res[1]==null)?null:Timestamp.valueOf(res[1]));
		entitlements.setDisconnectedSessionId(res[2]);
		entitlements.setDisconnectedSince(
			(res[3]==null)?null:Timestamp.valueOf(res[3]));
		entitlements.setDisconnectedUntil(
			(res[4]==null)?null:Timestamp.valueOf(res[4]));
		// Looking up the session name is best effort. Any failure leaves the name unset, and the
		// entitlements are still returned.
		if (entitlements.isDisconnected()) {
			//get the session using the session id
			try {
				GWItemUserSession session = this.getItemUserSession(
					entitlements.getDisconnectedSessionId(), 
					entitlements.getUsername(),
					itemId);
				if (session != null) {
					entitlements.setDisconnectedSessionName(
						session.getSessionName());
				}
			} catch (Exception ex) {
				//ignore
			}
		}
		return entitlements;
	}

	@Override
	public List<CronJob> getCronJobsToRun() {
		List<CronJob> list = new ArrayList<>();
		try {
			PreparedStatementData pStmtData = new PreparedStatementData();
			pStmtData.setQueryStr(strings[482]);

			String[][] results = DBUtil.doQuery(pStmtData, 
				this.getDataSource());
			if (results != null && results.length>0) {
				// One row that fails to convert aborts the whole list with a GWException.
				for (String[] res : results) {
					list.add(toCronJob(res));
				}
			}
		} catch (Exception ex) {
			throw new GWException(strings[481], ex);
		}
		return list;
	}

	@Override
	public CronJob getCronJobById(String cronJobId) {
		CronJob rs = null;
		try {
			int len = 1;
			int index = 0;
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[299]);
			pStmtData.addParameter(index++, cronJobId);

			String[][] results = DBUtil.doQuery(pStmtData, 
				this.getDataSource());

			if (results != null && results.length>0) {
				rs = toCronJob(results[0]);
			}
		} catch (Exception ex) {
			throw new GWException(strings[300] + cronJobId, ex);
		}
		return rs;
	}

	@Override
	public boolean updateCronJobLastStartWithGeneration(
		CronJob crnobj, Date lastStart) {
		int index = 0;

		boolean result = false;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData();
			pStmtData.setQueryStr(strings[221]);
			pStmtData.addParameter(index++, PreparedStatementData.ParameterType.TIMESTAMP,
				toTimestamp(lastStart));
			pStmtData.addParameter(index++, crnobj.getId());
			pStmtData.addParameter(index++, PreparedStatementData.ParameterType.INTEGER,
				Integer.valueOf(crnobj.getGeneration()));

			result = DBUtil.doUpdate(pStmtData, getDataSource()) > 0;
		} catch (Exception ex) {
			throw new GWException(strings[222] + 
				crnobj, ex);
		}
		
		return result;
	}

	@Override
	public boolean updateCronJobLastStart(CronJob crnobj, Date lastStart) {
		int index = 0;

		boolean result = false;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData();
			pStmtData.setQueryStr(strings[444]);
			pStmtData.addParameter(index++, PreparedStatementData.ParameterType.TIMESTAMP,
				toTimestamp(lastStart));
			pStmtData.addParameter(index++, crnobj.getId());

			result = DBUtil.doUpdate(pStmtData, getDataSource()) > 0;
		} catch (Exception ex) {
			throw new GWException(strings[445] + 
				crnobj, ex);
		}
		
		return result;
	}
	
	private static CronJob toCronJob(String[] res) {
		CronJob job = new CronJob();
		job.setId(res[0]);
		job.setType(JobMessageType.fromName(res[1]));
		// A null or malformed body becomes an empty JSON object instead of failing the row.
		// Columns 3 and 5 must be integers, or parsing throws.
		try {
			job.setBody(new JSONObject(res[2]));
		} catch (Exception ex) {
            job.setBody(new JSONObject());
		}
		job.setRunIntervalSeconds(Integer.parseInt(res[3]));
		job.setLastStart((res[4]==null)?null:Timestamp.valueOf(res[4]));
		job.setGeneration(Integer.parseInt(res[5]));
		return job;
	}

	
	@Override
	public List<AmazonHiveInfo> retrieveAllAmazonHives() {
		String[][] results = null;
		try {
			// The list is cached for 3600 seconds even when empty, so hives added later are not
			// seen until the entry expires.
			List<AmazonHiveInfo> hiveinfo = (List<AmazonHiveInfo>) cache.get(ALL_AMZ_HIVES_CACHE_PREFIX);
			if(hiveinfo!=null) {
				return hiveinfo;
			}
			PreparedStatementData pStmtData = new PreparedStatementData(0);
			pStmtData.setQueryStr(strings[88]);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			hiveinfo = new ArrayList<AmazonHiveInfo>();
			if(results != null && results.length > 0){
				for(String[] res : results){
					hiveinfo.add(this.toAmazonHiveInfo(res));
				}
			}
			cache.set(ALL_AMZ_HIVES_CACHE_PREFIX, 3600, hiveinfo);
			return hiveinfo;
		} catch (Exception e) {
			throw new GWException(strings[87], e);
		}
	}
	
	@Override
	public List<AzureHiveInfo> retrieveAllAzureHives() {
		String[][] results = null;
		try {
			// The list is cached for 3600 seconds even when empty, so hives added later are not
			// seen until the entry expires.
			List<AzureHiveInfo> hiveinfo = (List<AzureHiveInfo>) cache.get(ALL_AZR_HIVES_CACHE_PREFIX);
			if(hiveinfo!=null) {
				return hiveinfo;
			}
			PreparedStatementData pStmtData = new PreparedStatementData(0);
			pStmtData.setQueryStr(strings[227]);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			hiveinfo = new ArrayList<AzureHiveInfo>();
			if(results != null && results.length > 0){
				for(String[] res : results){
					hiveinfo.add(this.toAzureHiveInfo(res));
				}
			}
			cache.set(ALL_AZR_HIVES_CACHE_PREFIX, 3600, hiveinfo);
			return hiveinfo;
		} catch (Exception e) {
			throw new GWException(strings[226], e);
		}
	}

	@Override
	public int retrieveAvailableHiveId(HiveType type) {
		int len = 1;
		String[][] results = null;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[205]);
			pStmtData.addParameter(0, type.getDbValue());
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if(results==null || results.length==0)
				return -1;
			return Integer.valueOf(results[0][0]);
		} catch (Exception e) {
			throw new GWException(strings[204] +
				type.getDbValue() +
				"\"", e);
		}
	}

	@Override
	public boolean assignHiveToTenant(String accountId, int id) {
		// Ids below 1 are rejected before any database work. This includes the -1 that
		// retrieveAvailableHiveId returns when no hive is available.
		if(id < 1) return false;
		int len = 2;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[263]);
			pStmtData.addParameter(0, accountId);
			pStmtData.addParameter(1, String.valueOf(id));
			boolean saved = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
			// The account's hive id is cached whenever the update does not throw. The next
			// retrieveServiceTypeToProviderHive call then skips the account lookup query.
			cache.set(TENANTID_HIVEID_CACHE_PREFIX + accountId, 3600, String.valueOf(id));
			return saved;
		} catch (Exception e) {
			throw new GWException(strings[264] +
				accountId + strings[262] + id + strings[8], e);
		}
	}

	@Override
	public boolean divestHiveToTenant(String accountId) {
		int len = 2;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[10]);
			pStmtData.addParameter(0, accountId);
			boolean deleted = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
			// Only the account-to-hive entry is dropped. Hive-to-service entries are keyed by hive
			// id and stay until they expire.
			if(cache.get(TENANTID_HIVEID_CACHE_PREFIX + accountId) != null){
				cache.delete(TENANTID_HIVEID_CACHE_PREFIX + accountId);
			}
			return deleted;
		} catch (Exception e) {
			throw new GWException(strings[9] +
				accountId + strings[8], e);
		}
	}

	@Override
	public ServiceTypeToProviderHive retrieveServiceTypeToProviderHive(String accountId) {
		int len = 1;
		String[][] results = null;
		try {
			// This is a two-step cache lookup: account id to hive id, then hive id to the resolved
			// service. Each entry lives 3600 seconds. A missing row at either step returns null
			// without caching anything, so the next call queries the database again.
			String hiveId = (String) cache.get(TENANTID_HIVEID_CACHE_PREFIX + accountId);
			if(hiveId == null){
				PreparedStatementData pStmtData = new PreparedStatementData(len);
				pStmtData.setQueryStr(strings[102]);
				pStmtData.addParameter(0, accountId);
				results = DBUtil.doQuery(pStmtData, this.getDataSource());
				if(results == null || results.length == 0)
					return null;
				hiveId = results[0][0];
				cache.set(TENANTID_HIVEID_CACHE_PREFIX + accountId, 3600, hiveId);
			}
			ServiceTypeToProviderHive service = (ServiceTypeToProviderHive) cache.get(HIVEID_SRVTYPE_PRVDHIVE_CACHE_PREFIX + hiveId);
			if(service != null)
				return service;
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[103]);
			pStmtData.addParameter(0, hiveId);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if(results == null || results.length == 0)
				return null;
			service = new ServiceTypeToProviderHive();
			// The tiles provider type in column 0 decides which table the tiles hive is read from,
			// using the id in column 2. When the features provider type in column 1 matches it,
			// the features hive reuses the tiles object and column 3 is not read. If column 0
			// matches neither type, the returned and cached object has neither tiles nor features
			// set.
			final String[] res = results[0];{
				if(ProviderHiveType.AMAZON.equals(ProviderHiveType.getProviderHiveType(res[0]))){
					service.setTiles(this.retrieveAmazonHiveById(res[2]));
					if(ProviderHiveType.AMAZON.equals(ProviderHiveType.getProviderHiveType(res[1])))
						service.setFeatures(service.getTiles());
					else if(ProviderHiveType.AZURE.equals(ProviderHiveType.getProviderHiveType(res[1])))
						service.setFeatures(this.retrieveAzureHiveById(res[3]));
				}else if(ProviderHiveType.AZURE.equals(ProviderHiveType.getProviderHiveType(res[0]))){
					service.setTiles(this.retrieveAzureHiveById(res[2]));
					if(ProviderHiveType.AMAZON.equals(ProviderHiveType.getProviderHiveType(res[1])))
						service.setFeatures(this.retrieveAmazonHiveById(res[3]));
					else if(ProviderHiveType.AZURE.equals(ProviderHiveType.getProviderHiveType(res[1])))
						service.setFeatures(service.getTiles());
				}
			}
			cache.set(HIVEID_SRVTYPE_PRVDHIVE_CACHE_PREFIX + hiveId, 3600, service);
			return service;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GWException(strings[101] +
				accountId, e);
		}
	}
	
	private AmazonHiveInfo retrieveAmazonHiveById(String id) {
		int len = 1;
		String[][] results = null;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[106]);
			pStmtData.addParameter(0, id);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if(results==null || results.length==0)
				return null;
			return toAmazonHiveInfo(results[0]);
		} catch (Exception e) {
			throw new GWException(strings[107] + id, e);
		}
	}
	
	private AzureHiveInfo retrieveAzureHiveById(String id) {
		int len = 1;
		String[][] results = null;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[281]);
			pStmtData.addParameter(0, id);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if(results==null || results.length==0)
				return null;
			return toAzureHiveInfo(results[0]);
		} catch (Exception e) {
			throw new GWException(strings[282] + id, e);
		}
	}
	
	/**
	 * Columns are read as id, public URL, tiles URL, features URL, and max tenant. The id and max
	 * tenant must parse as integers.
	 */
	private AmazonHiveInfo toAmazonHiveInfo(String[] res){
		AmazonHiveInfo tenant = new AmazonHiveInfo();
		tenant.setId(Integer.parseInt(res[0]));
		tenant.setPubUrl(res[1]);
		tenant.setTilesUrl(res[2]);
		tenant.setFeaturesUrl(res[3]);
		tenant.setMaxTenant(Integer.parseInt(res[4]));
        return tenant;
	}
	
	/**
	 * Columns are read as id, public URL, CSM URL, tiles URL, features URL, five security fields,
	 * and max tenant at index 10.
	 */
	private AzureHiveInfo toAzureHiveInfo(String[] res){
		AzureHiveInfo tenant = new AzureHiveInfo();
		tenant.setId(Integer.parseInt(res[0]));
		tenant.setPubUrl(res[1]);
		tenant.setCsmUrl(res[2]);
		tenant.setTilesUrl(res[3]);
		tenant.setFeaturesUrl(res[4]);
		tenant.setSecEnabled(GWUtil.bool(res[5]));
		tenant.setSecNamespace(res[6]);
		tenant.setSecScope(res[7]);
		tenant.setSecUsername(res[8]);
		tenant.setSecPassword(res[9]);
		tenant.setMaxTenant(Integer.parseInt(res[10]));
        return tenant;
	}
	
	/**
	 * Null stays null. Otherwise the millisecond value is carried over unchanged.
	 */
	private static Timestamp toTimestamp(Date date) {
		return (date==null)?null:(new Timestamp(date.getTime()));
	}
	
	protected static final String ROOT_REGISTERED_SERVERS_CACHE_KEY;

	/**
	 * The result list, including an empty one, is cached for 3600 seconds. A query failure caches
	 * nothing and throws.
	 */
	@Override
	public List<GWServer> getRootRegisteredServers() {
		List<GWServer> rtn = (List<GWServer>) cache.get(ROOT_REGISTERED_SERVERS_CACHE_KEY);
		if(rtn != null) return rtn;
		String[][] results = null;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData();
			pStmtData.setQueryStr(strings[359]);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			rtn = new ArrayList<GWServer>();
			if (results != null && results.length > 0) {
				for (String[] res : results) {
					GWServer server = new GWServer();
					server.setId(res[0]);
					server.setAccountId(res[1]);
					server.setName(res[2]);
					server.setUrl(res[3]);
					server.setDomain(res[4]);
					server.setHosted(GWUtil.bool(res[5]));
					server.setSecretKey(res[6]);
					server.setServerType(res[7]);
					server.setAdminUrl(res[8]);
					// Column 9 is not read; the previous secret key comes from column 10.
					server.setPreviousSecretKey(res[10]);
					rtn.add(server);
				}
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[360], e);
		}
		cache.set(ROOT_REGISTERED_SERVERS_CACHE_KEY, 3600, rtn);
		return rtn;
	}


	@Override
	public boolean createRole(GWCustomRole role) {
		boolean rtn = false;
		int len = 3;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[400]);
			pStmtData.addParameter(0, role.getId());
			pStmtData.addParameter(1, role.getName());
			pStmtData.addParameter(2, role.getDescription());
			pStmtData.addParameter(3, role.getAccountId());
			rtn = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[401], Messages.getMessage(strings[401], role.getId()),
					e);
		}
		return rtn;
	}

	@Override
	public List<GWCustomRole> getAccountRoles(String accountId, int start,
			int num) {
		List<GWCustomRole> rtn = null;

		String[][] results = null;
		int len = 1;
		// The incoming start is 1-based and is turned into a 0-based row offset, with 0 or
		// negative values clamped to 0; a negative num means no limit. For example, start=11 and
		// num=10 skip 10 rows and return at most 10, while start=0 and num=-1 return every role
		// from the first row.
		try {
			// make sure start is valid
			start = --start < 0 ? 0 : start;

			// make sure num is valid
			num = num < 0 ? Integer.MAX_VALUE : num;

			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[89]);
			pStmtData.addParameter(0, accountId);
			results = DBUtil.doQueryWithLimit(pStmtData, this.getDataSource(),
					start, num);
			if (results != null && results.length != 0) {

				rtn = new ArrayList<GWCustomRole>(results.length);

				for (String[] res : results) {

					GWCustomRole role = new GWCustomRole();
					role.setId(res[0]);
					role.setName(res[1]);
					role.setDescription(res[2]);
					role.setAccountId(res[3]);
					// Timestamp.valueOf throws on null or badly formatted text, so both the
					// created and modified columns must hold timestamps.
					role.setCreated(Timestamp.valueOf(res[4]));
					role.setModified(Timestamp.valueOf(res[5]));

					rtn.add(role);
				}
			} else {
				rtn = new ArrayList<GWCustomRole>();
			}
		} catch (Exception e) {
			throw new GWException(strings[32], Messages.getMessage(
					strings[32], accountId), e);
		}
		return rtn;
	}

	@Override
	public int getNumAccountRoles(String accountId) {
		int rtn = 0;

		String[][] results = null;
		int len = 1;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[489]);
			pStmtData.addParameter(0, accountId);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if (results != null && results.length == 1) {
				final String[] res = results[0];
				rtn = Integer.parseInt(res[0]);
			}
		} catch (Exception e) {
			throw new GWException(strings[32], Messages.getMessage(
					strings[32], accountId), e);
		}
		return rtn;
	}

	protected static final String ROLE_CACHE_PREFIX;

	/**
	 * The cache is keyed by role id alone, so on a hit the account id is not consulted.
	 */
	@Override
	public GWCustomRole getRole(String roleId, String accountId) {
		GWCustomRole role = null;

		String[][] results = null;

		try {
			role = (GWCustomRole) cache.get(ROLE_CACHE_PREFIX + roleId);

			if (role != null) {
				return role;
			}
			int len = 1;
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[199]);
			pStmtData.addParameter(0, roleId);
			pStmtData.addParameter(1, accountId);

			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if (results == null || results.length == 0) {
				return null;
			}

			final String[] res = results[0];
			role = new GWCustomRole();
			role.setId(res[0]);
			role.setName(res[1]);
			role.setDescription(res[2]);
			role.setAccountId(res[3]);
			// Timestamp.valueOf throws on null or badly formatted text, so both the created and
			// modified columns must hold timestamps.
			role.setCreated(Timestamp.valueOf(res[4]));
			role.setModified(Timestamp.valueOf(res[5]));

			// cache for quick retrieval later
			this.cache.set(ROLE_CACHE_PREFIX + roleId, role);
			return role;
		} catch (Exception e) {
            throw new GWException(strings[198], Messages.getMessage(strings[198],
				roleId), e);
		}
	}

	@Override
	public boolean updateRole(GWCustomRole role, String accountId) {
		boolean rtn = false;
		int len = 4;
		try {

			// clear the cached role since it is changing
			cache.delete(ROLE_CACHE_PREFIX + role.getId());

			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[573]);
			pStmtData.addParameter(0, role.getName());
			pStmtData.addParameter(1, role.getDescription());
			pStmtData.addParameter(2, role.getAccountId());
			pStmtData.addParameter(3, role.getId());
			pStmtData.addParameter(4, accountId);
			rtn = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[572], Messages.getMessage(
					strings[572], role.getId()), e);
		}
		return rtn;
	}

	@Override
	public boolean deleteRole(String roleId, String accountId) {
		boolean rtn = false;
		int len = 1;
		try {
			// The cache entry is dropped before the delete, so it is gone even if the delete
			// throws or matches no row.
			cache.delete(ROLE_CACHE_PREFIX + roleId);

			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[496]);
			pStmtData.addParameter(0, roleId);
			pStmtData.addParameter(1, accountId);
			rtn = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[495], Messages.getMessage(
					strings[495], roleId), e);
		}
		return rtn;
	}

	@Override
	public int getNumUsersInRole(String roleId, String accountId) {
		int rtn = 0;

		String[][] results = null;
		int len = 1;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[31]);
			pStmtData.addParameter(0, roleId);
			pStmtData.addParameter(1, accountId);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if (results != null && results.length == 1) {
				final String[] res = results[0];
				rtn = Integer.parseInt(res[0]);
			}
		} catch (Exception e) {
			throw new GWException(strings[32], Messages.getMessage(
					strings[32], accountId), e);
		}
		return rtn;
	}

	@Override
	public List<String> getUsersInRole(String roleId, String accountId) {
		List<String> rtn = new ArrayList<>();

		String[][] results = null;
		int len = 1;
		try {

			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[512]);
			pStmtData.addParameter(0, roleId);
			pStmtData.addParameter(1, accountId);

			results = DBUtil.doQuery(pStmtData, this.getDataSource());

			if (results != null && results.length > 0) {
				for (String[] res : results) {
					rtn.add(res[0]);
				}
			}
		} catch (Exception e) {
			throw new GWException(strings[511], Messages.getMessage(
					strings[511], roleId), e);
		}
		return rtn;
	}
}
