/*
 * Builds a spymemcached MemcachedClient from a server list string and an operation timeout,
 * picking the client mode from the parsed addresses. The static block fills two string constants
 * through decode before make can run: a host-name marker and the fatal log message. make returns
 * null for an empty server string, or when parsing or construction throws, after logging the
 * failure.
 */
package com.esri.gw.cache;

import com.esri.gw.util.GWUtil;

import java.net.InetSocketAddress;
import java.util.List;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ClientMode;
import net.spy.memcached.ConnectionFactory;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>MemcachedClientFactory</code> creates new instances
 * of a {@link net.spy.memcached.MemcachedClient}.
 */
public class MemcachedClientFactory {
    
    private static final Log log=LogFactory.getLog(MemcachedClientFactory.class);
    /**
     * Index 0 is matched against the host name in make; index 1 is the fatal log message.
     */
    private static final String[] STRINGS=new String[2];
    static{
        STRINGS[0]=decode("");
        STRINGS[1]=decode("");
    }

    /**
     * Decodes a string constant stored in encoded form.
     */
    private static String decode(String encoded){
        char[] chars=encoded.toCharArray();
        // Each character is XORed with a mask picked by its position modulo 5, so the masks repeat
        // every five characters; intern makes equal results share one instance.
        for(int i=0;i<chars.length;i++){
            int mask;
            switch(i%5){
                case 0:
                    mask=83;
                    break;
                case 1:
                    mask=92;
                    break;
                case 2:
                    mask=31;
                    break;
                case 3:
                    mask=32;
                    break;
                default:
                    mask=47;
                    break;
            }
            chars[i]=(char)(chars[i]^mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a new instance of a {@link net.spy.memcached.MemcachedClient} for
     * the servers specified in the <code>memcachedServers</code> parameter with time out
     * specified by the <code>memcachedTimeout</code> parameter.
     */
    public static MemcachedClient make(String memcachedServers, long memcachedTimeout){
        if(GWUtil.isEmpty(memcachedServers)) return null;
        MemcachedClient rval=null;
        try{
            List<InetSocketAddress> addresses=AddrUtil.getAddresses(memcachedServers);
            // Dynamic mode is used only when exactly one address is parsed and its host name
            // contains the marker in STRINGS[0]; any other list, including several hosts, gets
            // Static mode with the same timeout.
            if((addresses!=null)&&(addresses.size()==1)&&(addresses.get(0).getHostName().contains(STRINGS[0]))){
                ConnectionFactory factory=new ConnectionFactoryBuilder(new DefaultConnectionFactory(ClientMode.Dynamic)).setOpTimeout(memcachedTimeout).build();
                rval=new MemcachedClient(factory,addresses);
            }
            else{
                ConnectionFactory factory=new ConnectionFactoryBuilder(new DefaultConnectionFactory(ClientMode.Static)).setOpTimeout(memcachedTimeout).build();
                rval=new MemcachedClient(factory,addresses);
            }
        }
        catch(Exception e){
            // A failure leaves rval null, so callers get null instead of an exception.
            log.fatal(STRINGS[1],e);
        }
        return rval;
    }
    
}
