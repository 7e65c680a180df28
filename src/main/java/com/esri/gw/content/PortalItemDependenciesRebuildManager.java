package com.esri.gw.content;

import com.esri.gw.data.GWDependenciesRebuildStateType;
import com.esri.gw.data.GWDependenciesRebuildStatus;
import com.esri.gw.data.GWDependencyItem;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemDependencyList;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.db.GWDependencyStore;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.Partitioner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rebuilds the item dependencies of an account in the item graph store.
 */
public class PortalItemDependenciesRebuildManager implements GWItemDependenciesRebuildManager {

	private static final Log logger = LogFactory.getLog(PortalItemDependenciesRebuildManager.class);
	private static final String rebuildTag;
	private static long lastRebuildThreadId = -1;
	private static ExecutorService executor = null;
	protected GWDependencyStore itemGraphDatabase;
	
	protected GWDatabase gwDatabase = null;
	
	protected GWItemDependencyParser dependencyParser;

	private int numThreads = 10;
	private String hostname = null;

	/**
	 * The default constructor
	 */
	public PortalItemDependenciesRebuildManager() {
		
	}

	/**
	 * constructor
	 * @param numThreads Number of threads to use in calculating item dependencies
	 */
	public PortalItemDependenciesRebuildManager(int numThreads) {
		this.numThreads = numThreads;
	}

	/**
	 * Gets the rebuild dependencies status for an account
	 * @param accountId string
	 * @return GWDependenciesRebuildStatus for the account
	 */
	@Override
	public GWDependenciesRebuildStatus getRebuildDependenciesStatus(String accountId) {
		
		GWDependenciesRebuildStatus status = itemGraphDatabase.getDependenciesRebuildStatus(accountId);
		GWDependenciesRebuildStateType state = GWDependenciesRebuildStateType.INACTIVE;
		if(status != null) {
			state = GWDependenciesRebuildStateType.ACTIVE;
		}else {
			status = new GWDependenciesRebuildStatus();
		}

		status.setState(state);
		return status;
	}

	/**
	 * Gets the rebuild dependencies status for a run
	 * @param runId The ID for the rebuild task to return
	 * @return GWDependenciesRebuildStatus
	 */
	@Override
	public GWDependenciesRebuildStatus getRebuildDependenciesStatusForRun(String runId) {

		//Not supported by this implementation
		throw new UnsupportedOperationException();
	}

	/**
	 * Starts rebuilding the item dependencies of an account in a background thread.
	 * @param hostname Portal hostname
	 * @param accountId string
	 * @return GWDependenciesRebuildStatus
	 */
	@Override
	public synchronized GWDependenciesRebuildStatus rebuildDependencies(String hostname, String accountId) {
		this.hostname = hostname;
		GWDependenciesRebuildStatus status = null;
		
		status = itemGraphDatabase.getDependenciesRebuildStatus(accountId);
		if(status == null) {
			if(lastRebuildThreadId < 0) {
				status = new GWDependenciesRebuildStatus(hostname, accountId);
				String id = GWUtil.getUniqueId();
				status.setId(id);
				status.setState(GWDependenciesRebuildStateType.STARTED);
				status = itemGraphDatabase.addDependenciesRebuildStatus(status);

				startRebuildThread(accountId);
			}else {
				PortalLogger.debug(rebuildMessages[9] + lastRebuildThreadId);
			}
			return status;
		}
		if(lastRebuildThreadId < 0) {
			PortalLogger.debug(rebuildMessages[10]);
			status = new GWDependenciesRebuildStatus(hostname, accountId);
			String id = GWUtil.getUniqueId();
			status.setId(id);
			itemGraphDatabase.deleteDependenciesRebuildStatus(status); //remove any old
			status = itemGraphDatabase.addDependenciesRebuildStatus(status);//add current
			status.setState(GWDependenciesRebuildStateType.STARTED);
			//Start the rebuild thread
			startRebuildThread(accountId);
			return status;
		}
		status.setState(GWDependenciesRebuildStateType.ACTIVE);
		return status;
	}

	/**
	 * Stops a dependencies rebuild operation by shutting down the running rebuild
	 * and removing the rebuild status record.
	 * @param hostname Portal hostname
	 * @param accountId string
	 * @return GWDependenciesRebuildStatus
	 */
	@Override
	public synchronized GWDependenciesRebuildStatus stopRebuildDependencies(String hostname, String accountId) {

		GWDependenciesRebuildStatus status = itemGraphDatabase.getDependenciesRebuildStatus(accountId);
		if(status == null) {
			status = new GWDependenciesRebuildStatus();
			status.setHostname(hostname);
			status.setState(GWDependenciesRebuildStateType.INACTIVE);
			return status;
		}else if(!status.getHostname().equalsIgnoreCase(hostname)) {
			return status;
		}
		cancelRebuild();
		status.setState(GWDependenciesRebuildStateType.STOPPED);
		itemGraphDatabase.deleteDependenciesRebuildStatus(status);
		return status;
	}

	/**
	 * update the status
	 * @param hostname string
	 * @param accountId string
	 * @param type GWDependenciesRebuildStateType
	 * @return GWDependenciesRebuildStatus
	 */
	@Override
	public GWDependenciesRebuildStatus updateRebuildDependenciesStatus(String hostname, String accountId,
			GWDependenciesRebuildStateType type) {
		GWDependenciesRebuildStatus status = new GWDependenciesRebuildStatus(hostname, accountId);
		status.setState(type);
		itemGraphDatabase.updateDependenciesRebuildStatus(status);
		return status;
	}

	/**
	 * start the rebuild thread
	 * @param accountId string
	 */
	private void startRebuildThread(String accountId) {
		Thread thread = new Thread(new AccountRebuildRunnable(this, accountId));
		lastRebuildThreadId = thread.getId();
		thread.start();
	}

	/**
	 * rebuild the items
	 * @param accountId string
	 * @throws InterruptedException handle interruption
	 * @throws ExecutionException handle exception
	 */
	final void runRebuildForAccount(String accountId) throws InterruptedException, ExecutionException {
		if(gwDatabase == null || accountId == null)
			return;
		int numberItems = gwDatabase.getNumAccountItems(accountId);
		PortalLogger.debug(rebuildMessages[4] + numberItems + rebuildMessages[3]);

		List<GWItem> list = gwDatabase.getAllAccountContent(accountId, 0, numberItems);
		// the run shuts down its own pool: a cancel may clear the shared field before the run ends
		ExecutorService runExecutor = Executors.newFixedThreadPool(numThreads);
		executor = runExecutor;
		CompletionService<ItemDependenciesRebuildResult> pool = new ExecutorCompletionService<ItemDependenciesRebuildResult>(runExecutor);
		try {
			Partitioner<GWItem> p = new Partitioner<GWItem>(list, numThreads);
			//A partition may be null; only the non-null partitions are submitted and awaited.
			int partitions = 0;
			long t1 = System.currentTimeMillis();
			for(int i = 1; i <= numThreads; i++){
				List<GWItem> partition = p.getPartition(i);
				if(partition != null) {
					pool.submit(new PartitionRebuildTask(i, partition));
					PortalLogger.debug(rebuildMessages[6] + i);
					partitions++;
				}
			}
			for (int i = 0; i < partitions; i++) {
				ItemDependenciesRebuildResult result = pool.take().get();
				PortalLogger.debug(rebuildMessages[5] + result);
			}
			long t2 = System.currentTimeMillis();
			logger.info(rebuildMessages[8] + list.size() + rebuildMessages[2] + ((t2-t1)/1000/60) + rebuildMessages[7]);
		}catch(Exception e) {
			//a failed partition run does not stop the cleanup below
		}finally{
			runExecutor.shutdown();
		}
		//Clear the dependencies rebuild status, unless a cancel has let a newer run start: the status is its own then
		synchronized(this) {
			if(lastRebuildThreadId != Thread.currentThread().getId())
				return;
			GWDependenciesRebuildStatus status = new GWDependenciesRebuildStatus(hostname, accountId);
			itemGraphDatabase.deleteDependenciesRebuildStatus(status);
			resetRebuildState();
		}
		PortalLogger.log(Level.INFO, GWLogCode.ITEM_DEPENDENCIES_REBUILD_COMPLETED);
	}

	/**
	 * reset the rebuild thread id and the executor
	 */
	final void resetRebuildState() {
		lastRebuildThreadId = -1;
		executor = null;
	}

	/**
	 * reset the rebuild state after a failed run, unless a cancel has let a newer run start
	 */
	final synchronized void resetRunState() {
		if(lastRebuildThreadId == Thread.currentThread().getId())
			resetRebuildState();
	}

	/**
	 * halt execution
	 */
	private void cancelRebuild() {
		try {
			if(executor != null) {
				executor.shutdownNow();
				PortalLogger.debug(rebuildMessages[1]);
				resetRebuildState();
			}
		}catch(Exception e) {
			PortalLogger.debug(rebuildMessages[0] + e.getMessage());
		}
	}
	
	/**
	 * private inner class for callable task
	 *
	 */
	private class PartitionRebuildTask implements Callable <ItemDependenciesRebuildResult>{
		private List<GWItem> items = null;
		private int batchNumber;
		private static final String[] batchMessages;
		
		static {
		    String[] parts = new String[10];
		    String[] partsRef = parts;
		    int idx = 0;
		    String buf = "";
		    int state = -1;
		    decode:
		    for (;;) {
		        int op = state;
		        char[] chars = buf.toCharArray();
		        int length = chars.length;
		        int i3 = 0;
		        char[] chars1 = chars;
		        int i4 = length;
		        while (i3 < i4) {
		            char ch0 = chars1[i3];
		            int k0;
		            switch (i3 % 5) {
		                case 0:
		                    k0 = '@';
		                    break;
		                case 1:
		                    k0 = 'x';
		                    break;
		                case 2:
		                    k0 = 'k';
		                    break;
		                case 3:
		                    k0 = '\f';
		                    break;
		                default:
		                    k0 = 'g';
		            }
		            chars1[i3] = (char)(ch0 ^ k0);
		            i3++;
		        }
		        String str = new String(chars1).intern();
		        switch (op) {
		        case 0:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 2; buf = ""; state = 1; continue;
		        case 1:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 3; buf = ""; state = 2; continue;
		        case 2:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 4; buf = ""; state = 3; continue;
		        case 3:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 5; buf = ""; state = 4; continue;
		        case 4:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 6; buf = ""; state = 5; continue;
		        case 5:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 7; buf = ""; state = 6; continue;
		        case 6:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 8; buf = ""; state = 7; continue;
		        case 7:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 9; buf = ""; state = 8; continue;
		        case 8:
		            partsRef[idx] = str;
		            break decode;
		        default:
		            partsRef[idx] = str;
		            partsRef = parts; idx = 1; buf = ""; state = 0;
		        }
		    }
		    batchMessages = parts;
		}
		
		/**
		 * Constructor
		 * @param batchNumber number of the partition
		 * @param items
		 */
		public PartitionRebuildTask(int batchNumber, List<GWItem> items) {
			this.items = items;
			this.batchNumber = batchNumber;
		}

		/**
		 * called to execute
		 * @throws Exception exception
		 */
		@Override
		public ItemDependenciesRebuildResult call() throws Exception {
			//a failure in the partition is reported in the result, not thrown
			return rebuildBatch(batchNumber, items);
		}

		private ItemDependenciesRebuildResult rebuildBatch(int index, List<GWItem> list) {
			ItemDependenciesRebuildResult result = new ItemDependenciesRebuildResult();

			result.partitionNumber = index;
			long t1 = System.currentTimeMillis();
			PortalLogger.debug(batchMessages[0] + index + batchMessages[1] + list.size() + batchMessages[6]);
			for(GWItem item : list) {

				PortalLogger.debug(batchMessages[2] + index + batchMessages[5] + item.getId());
				//cleanup existing dependencies
				deleteExistingDependencies(item);
				//parse dependencies for item
				try {
					if(dependencyParser != null) {
						GWItemDependencyList itemDependencyList = dependencyParser.parse(item);
						if(itemDependencyList != null) {
							//insert dependencies to graph
							itemGraphDatabase.addDependencies(itemDependencyList.getList());
							PortalLogger.debug(batchMessages[7] + index + batchMessages[9] + item.getId());
						}else {
							PortalLogger.debug(batchMessages[8] + index + batchMessages[3] + item.getId());
						}
					}
				}catch(Exception ex) {
					PortalLogger.debug(batchMessages[4] + index);
					//compile result and break out of loop (don't continue after this)
					result.success = false;
					result.durationMillis = (System.currentTimeMillis()-t1);
					return result;
				}
			}
			result.success = true;
			result.durationMillis = (System.currentTimeMillis()-t1);
			return result;
		}
		
		/**
		 * delete existing dependencies
		 * @param item GWItem
		 */
		private void deleteExistingDependencies(GWItem item) {
			if(itemGraphDatabase != null) {
				itemGraphDatabase.deleteAllDependencyFor(GWDependencyItem.newIdItemType(item.getId()));
			}
		}

	}

	/**
	 * add dependencies for items
	 * @param items list
	 */
	@Override
	public ItemDependenciesRebuildResult addDependenciesForItems(List<GWItem> items) {
		//Not supported by this implementation
		throw new UnsupportedOperationException();
	}

	/**
	 * set the item graph store
	 * @param engine GWDependencyStore
	 */
	public void setItemGraphDatabase(GWDependencyStore engine) {
		this.itemGraphDatabase = engine;
	}

	/**
	 * set the database
	 * @param db GWDatabase
	 */
	public void setDatabase(GWDatabase db) {
		this.gwDatabase = db;
	}

	/**
	 * set the dependency parser
	 * @param dependencyParser GWItemDependencyParser
	 */
	public void setDependencyParser(GWItemDependencyParser dependencyParser) {
		this.dependencyParser = dependencyParser;
	}
	private static final String[] rebuildMessages;

	static {
	    String[] parts = new String[11];
	    String[] partsRef = parts;
	    int idx = 0;
	    String buf = "";
	    int state = 10;
	    String tag = null;
	    decode:
	    for (;;) {
	        int op = state;
	        char[] chars = buf.toCharArray();
	        int length = chars.length;
	        int i3 = 0;
	        char[] chars1 = chars;
	        int i4 = length;
	        while (i3 < i4) {
	            char ch0 = chars1[i3];
	            int k0;
	            switch (i3 % 5) {
	                case 0:
	                    k0 = 27;
	                    break;
	                case 1:
	                    k0 = ':';
	                    break;
	                case 2:
	                    k0 = '1';
	                    break;
	                case 3:
	                    k0 = 't';
	                    break;
	                default:
	                    k0 = 21;
	            }
	            chars1[i3] = (char)(ch0 ^ k0);
	            i3++;
	        }
	        String str = new String(chars1).intern();
	        switch (op) {
	        case 0:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 2; buf = ""; state = 1; continue;
	        case 1:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 3; buf = ""; state = 2; continue;
	        case 2:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 4; buf = ""; state = 3; continue;
	        case 3:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 5; buf = ""; state = 4; continue;
	        case 4:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 6; buf = ""; state = 5; continue;
	        case 5:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 7; buf = ""; state = 6; continue;
	        case 6:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 8; buf = ""; state = 7; continue;
	        case 7:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 9; buf = ""; state = 8; continue;
	        case 8:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 10; buf = ""; state = 9; continue;
	        case 9:
	            partsRef[idx] = str;
	            break decode;
	        case 10:
	            tag = str;
	            buf = ""; state = -1; continue;
	        default:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 1; buf = ""; state = 0;
	        }
	    }
	    rebuildMessages = parts;
	    rebuildTag = tag;
	}
}// END class
