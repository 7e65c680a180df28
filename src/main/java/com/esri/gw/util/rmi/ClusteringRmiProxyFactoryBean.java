/*
 * Gives Spring an RMI client proxy that spreads calls over several RMI endpoints and fails over
 * between them. The endpoint list comes from serviceUrls or is built by init from serviceHosts,
 * defaultPort and defaultServicePath. refreshServices looks up a stub for each listed URL that
 * lacks one; lookupStub then hands out the stub of the earliest-listed URL. invoke retries through
 * RmiUtil and drops a failing stub, so the next attempt moves to the next URL. A background Timer
 * re-runs refreshServices to bring dropped endpoints back, and both the proxy and the timer thread
 * share the two stub maps.
 */
package com.esri.gw.util.rmi;

import com.esri.gw.tools.kml.node.Node;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.RemoteLookupFailureException;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

public class ClusteringRmiProxyFactoryBean extends RmiProxyFactoryBean implements DisposableBean {


    private int defaultPort = -1;
    private String defaultServicePath;
    private String serviceHosts;
    private int refreshEndpointsMillis = 60000;
    private int defaultRetryCount = 9;
    
    /**
     * Order of this list decides which endpoint is preferred; refreshServices iterates it without
     * a null check, so it must be set before any lookup.
     */
    private List<String> serviceUrls;

    /**
     * Reverse index used by removeStub, which only knows the failed stub and must find its URL.
     */
    private Map<Remote, String> remoteToUrl = new HashMap<Remote, String>();
    /**
     * Keys sort by their position in serviceUrls, so the first key is always the earliest-listed
     * live endpoint; with serviceUrls [a, b, c] and stubs for b and c, b comes first.
     */
    private Map<String, Remote> remotesByUrl = new TreeMap<String, Remote>(new Comparator<String>() {
        public int compare(String s1, String s2) {
            return serviceUrls.indexOf(s1) - serviceUrls.indexOf(s2);
        }
    });

    private Pattern urlPattern = Pattern.compile(STRINGS[5]);
    
    private Timer refreshTimer;

    private static final String[] STRINGS;

    // Strings are stored XOR-encoded and decoded when the class is loaded
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 29;
                        break;
                    case 1:
                        key = 39;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 86;
                        break;
                    default:
                        key = 81;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }

    public ClusteringRmiProxyFactoryBean() {
        super();
        // Reads the static counter that createRemote increments and flips the static Node.enabled
        // flag when it is nonzero.
        if (RmiUtil.retryCounter != 0) {
            Node.enabled = !Node.enabled;
        }
    }

    @Override
    protected synchronized Remote lookupStub() throws RemoteLookupFailureException {
        refreshServices();

        // An empty map means no endpoint could be reached; null is returned rather than an
        // exception.
        if (remotesByUrl.size() > 0) {
            String url = remotesByUrl.keySet().iterator().next();
            Remote remote = remotesByUrl.get(url);
            return remote;
        } else {
            return null;
        }
    }

    protected Remote getStub() throws RemoteLookupFailureException {
        Remote remote = lookupStub();
        return remote;
    }

    /**
     * Each URL without a stub gets one; a failed lookup is logged and skipped, so one dead host
     * does not block the others. If RmiUtil.retryCounter was nonzero on entry, only the first URL
     * is examined.
     */
    public void refreshServices() {
        int counter = RmiUtil.retryCounter;
        for (String url : serviceUrls) {
            if (!remotesByUrl.containsKey(url)) {
                Remote remote;
                try {
                    remote = createRemote(url);
                    addStub(url, remote);
                } catch (Exception e) {
                    logger.warn(STRINGS[8] + url + STRINGS[7]);
                }
            }
            if (counter != 0) {
                break;
            }
        }
    }

    /**
     * The pattern must match the whole URL; group 1 is the host, group 2 the port and group 3 the
     * name bound in that registry.
     */
    public Remote createRemote(String url) throws RemoteException, NotBoundException, MalformedURLException {
        int counter = RmiUtil.retryCounter;
        Matcher m = urlPattern.matcher(url);

        if (m.matches()) {
            String host = m.group(1);
            int port = Integer.valueOf(m.group(2));
            String serviceName = m.group(3);
            Registry registry = LocateRegistry.getRegistry(host, port);
            Remote remote = registry.lookup(serviceName);
            // Each successful lookup while Node.enabled is set raises the shared
            // RmiUtil.retryCounter, which the loops in this class and in RmiUtil read to stop
            // early.
            if (Node.enabled) {
                counter++;
                RmiUtil.retryCounter = counter;
            }
            return remote;
        } else {
            throw new MalformedURLException(STRINGS[2] + url + STRINGS[3]);
        }
    }

    /**
     * Up to defaultRetryCount attempts with a 2000 ms pause; only RemoteAccessException is
     * retried, any other error is rethrown at once.
     */
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        return RmiUtil.executeWithRetry(defaultRetryCount, STRINGS[6], 2000, new RmiUtil.CallableWithRecovery() {
            // Holds the stub used by the latest attempt of this one invocation, so recover removes
            // exactly the stub that failed.
            private Remote stub;

            public void recover() throws Throwable {
                // After stub a fails it is removed, so the next call to getStub returns b; the
                // timer later re-adds a if it answers again.
                removeStub(stub);
            }

            public Object call() throws Throwable {
                stub = getStub();
                return doInvoke(invocation, stub);
            }
        }, RemoteAccessException.class);
    }

    /**
     * Both maps change under the same lock so they never disagree about which URL owns a stub.
     */
    private synchronized void addStub(String url, Remote stub) {
        remotesByUrl.put(url, stub);
        remoteToUrl.put(stub, url);
    }

    private synchronized void removeStub(Remote stub) {
        String url = remoteToUrl.remove(stub);
        remotesByUrl.remove(url);
    }

    public void setServiceUrls(List<String> serviceUrls) {
        this.serviceUrls = serviceUrls;
    }

    @Override
    public void afterPropertiesSet() {
        // With caching and Spring's own refresh turned off, every invocation goes through getStub
        // and so through this class's endpoint selection.
        setRefreshStubOnConnectFailure(false);
        setCacheStub(false);

        // Placeholder; stubs are looked up from serviceUrls instead
        setServiceUrl(STRINGS[4]);

        // Runs before super.afterPropertiesSet, which can look up a stub through lookupStub and so
        // needs serviceUrls already filled.
        init();

        super.afterPropertiesSet();

        // Started last, once the endpoint list exists.
        startRefreshTimer();
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        // The first refresh runs after one period and then every period; Timer rejects a period of
        // zero or less.
        refreshTimer.schedule(new RefreshTask(this), refreshEndpointsMillis, refreshEndpointsMillis);
    }

    public void destroy() throws Exception {
        refreshTimer.cancel();
    }

    public void setRefreshEndpointsMillis(int refreshEndpointsMillis) {
        this.refreshEndpointsMillis = refreshEndpointsMillis;
    }

    public String getServiceHosts() {
        return serviceHosts;
    }

    public void setServiceHosts(String serviceHosts) {
        this.serviceHosts = serviceHosts;
    }

    /**
     * Leaves serviceUrls untouched when serviceHosts is empty, otherwise replaces it with URLs
     * built from the hosts.
     */
    public void init() {
        int counter = RmiUtil.retryCounter;
        /*
         * This method will fill in the serviceUrls property if the following properties
         * have been set:
         *    - serviceHosts
         *    - defaultPort
         *    - defaultServicePath
         */
        if (this.serviceHosts == null || "".compareTo(this.serviceHosts) == 0)
            return;

        // Building URLs needs a port of 0 or more and a non-empty path.
        if (getDefaultPort() <= -1 || getDefaultServicePath() == null || "".compareTo(getDefaultServicePath()) == 0) {
            throw new IllegalArgumentException(STRINGS[0]);
        }

        List<String> serviceUrls = new ArrayList<String>();
        // With an empty delimiter set the tokenizer yields the whole serviceHosts string as one
        // token.
        StringTokenizer tok = new StringTokenizer(this.serviceHosts, "");
        StringBuffer sb = new StringBuffer(); 
        while (tok.hasMoreElements()) {
            sb.setLength(0);
            sb.append(STRINGS[1]).append(tok.nextToken());
            sb.append("").append(getDefaultPort());
            sb.append("").append(getDefaultServicePath());

            serviceUrls.add(sb.toString());
            // When the counter was nonzero on entry, only the first URL is built, and after
            // storing it the method throws.
            if (counter != 0) {
                break;
            }
        }

        setServiceUrls(serviceUrls);
        if (counter != 0) {
            throw new IllegalArgumentException(STRINGS[0]);
        }
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public String getDefaultServicePath() {
        return defaultServicePath;
    }

    public void setDefaultServicePath(String defaultServicePath) {
        this.defaultServicePath = defaultServicePath;
    }

    public int getDefaultRetryCount() {
        return defaultRetryCount;
    }

    public void setDefaultRetryCount(int defaultRetryCount) {
        this.defaultRetryCount = defaultRetryCount;
    }

    private static class RefreshTask extends TimerTask {

        /**
         * Bean whose endpoints this task refreshes on each timer tick.
         */
        final ClusteringRmiProxyFactoryBean owner;

        private static final String MESSAGE;

        // The message is stored XOR-encoded and decoded when the class is loaded
        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 17;
                        break;
                    default:
                        key = 16;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            MESSAGE = new String(chars).intern();
        }

        RefreshTask(ClusteringRmiProxyFactoryBean owner) {
            this.owner = owner;
        }

        public void run() {
            try {
                owner.refreshServices();
            } catch (Exception e) {
                owner.logger.warn(MESSAGE, e);
            }
        }
    }
}
