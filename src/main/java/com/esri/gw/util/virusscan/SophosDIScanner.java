/*
 * Sends files to a scanning daemon over a TCP socket and turns every outcome other than a clean
 * reply into a VirusFoundException. Each scan call runs on a fixed thread pool, which runs a
 * ScanTask on a fresh single-thread executor so the wait can be bounded by a timeout. The task
 * opens a socket, does a greeting handshake, sends the scan command with the file path and reads
 * lines until a blank one. performScan then matches that reply against configured result markers.
 * Command and marker texts come from maps built in the constructor and are looked up by keys held
 * in the static string tables, so the constructor must finish before any scan.
 */
package com.esri.gw.util.virusscan;

import com.esri.gw.util.DefaultThreadFactory;
import com.esri.gw.util.GWUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SophosDIScanner implements VirusScanner {

	private String host = null;
	private int port = 0;
	private long timeout = -1;
	private ExecutorService executor = null;
	private static final int DEFAULT_THREADS = 4;
	private Map<String, String> scanCommands = null;
	private Map<String, String> resultCodes = null;
	private int numExecutors;
	
	/**
    *
    * @param host Sophos SAVD/IP host/address
    * @param port Sophos SAVD/IP port
    * @param timeout Socket timeout in seconds
    * @param numExecutors Number of threads to use for scanning
    * @param scanCommands Scan commands, each entry a key and its SAVD/IP syntax. THIS IS CASE SENSITIVE!
    * @param resultCodes Result codes, each entry a result key and the SAVD/IP syntax to look for in the response. THIS IS CASE SENSITIVE!
    * @throws Exception if host, port, scan commands or result codes are missing
    */
   public SophosDIScanner(String host, int port, long timeout, int numExecutors, String scanCommands, String resultCodes) throws Exception 
   {
   	// Port 0 and empty host, command or result strings are rejected before any state is set, so a
   	// failed constructor leaves no pool behind.
   	if (GWUtil.isEmpty(host) || port == 0 || GWUtil.isEmpty(scanCommands) || GWUtil.isEmpty(resultCodes))
   	{
   		log.warn(strings[17]);
   		throw new Exception(strings[16]);
   	}
   	this.host = host;
   	this.port = port;
   	// Stored in milliseconds, with -1 meaning no limit; for example 30 becomes 30000, while 0 or a
   	// negative value becomes -1.
   	this.timeout = timeout > 0 ? timeout*1000 : -1;
   	// Zero or negative thread counts fall back to four threads.
   	this.numExecutors = numExecutors > 0 ? numExecutors : DEFAULT_THREADS;
   	// Both maps are filled before the pool exists, since every scan looks up its command and
   	// marker texts in them.
   	parseScanCommands(scanCommands);
   	parseResultCodes(resultCodes);
   	DefaultThreadFactory threadFactory = new DefaultThreadFactory(strings[15]);
       // This pool only bounds how many scans run at once; each scan still builds its own inner
       // executor in performScan.
       executor = Executors.newFixedThreadPool(this.numExecutors, threadFactory);
       log.info(strings[19] + host + strings[18] + port + 
       		strings[20] + timeout + strings[14] + this.numExecutors);    
   }
   
   /**
    * Builds a fresh map on every call, replacing the previous one; a piece is kept only if it
    * splits into exactly two parts, the first as key and the second as value, and other pieces are
    * dropped silently.
    */
   private void parseScanCommands(String _scanCommands)
   {
   	scanCommands = new HashMap<String, String>();
   	String[] commands = _scanCommands.split("");
   	for (String element : commands)
   	{
   		String[] scanCommand = element.split("");
   		if (scanCommand.length == 2)
   			scanCommands.put(scanCommand[0], scanCommand[1]);
   	}
   }
   
   /**
    * Same parsing rule as parseScanCommands, applied to the result markers.
    */
   private void parseResultCodes(String _resultCodes)
   {
   	resultCodes = new HashMap<String, String>();
   	String[] results = _resultCodes.split("");
   	for (String element : results)
   	{
   		String[] result = element.split("");
   		if (result.length == 2)
   			resultCodes.put(result[0], result[1]);
   	}
   }
   
   @Override
   public void scan(File fileToScan) throws VirusFoundException
   {
   	// -1 means no per-call limit, so performScan falls back to the constructor's timeout.
   	scan(fileToScan, -1);
   }
   
   @Override
   public void scan(final File fileToScan, final long timeout) throws VirusFoundException
   {
   	Callable<Integer> task = new Callable<Integer>() {
           @Override
           public Integer call() throws VirusFoundException
           {
           	performScan(fileToScan, timeout);
           	return 1;
           }
       };

       try {
			// Blocks the caller until the pooled thread finishes; a VirusFoundException thrown
			// inside arrives wrapped as the cause of an ExecutionException.
			executor.submit(task).get();
		} catch (Exception ex) {
			// Unwraps that cause so callers see the original exception; any other failure,
			// including interruption, becomes a fresh VirusFoundException below.
			if (ex != null && ex.getCause() != null)
			{
				Exception internalException = (Exception)ex.getCause();
				if (internalException instanceof VirusFoundException)
					throw (VirusFoundException)internalException;
			}

			log.error(strings[21], ex);
			// a file that could not be scanned is not passed as clean
			throw new VirusFoundException(strings[21]);
		}
   }

   /**
    * A per-call timeout above -1 takes precedence over the instance timeout, and it is used as
    * milliseconds without the seconds conversion the constructor applies.
    */
   private void performScan(File fileToScan, long timeout) throws VirusFoundException
   {
       log.debug(strings[1] + fileToScan);

       // A null or missing file returns without throwing, so the caller sees no exception for it.
       if (fileToScan == null || !fileToScan.exists())
       {
           log.warn(strings[2] + fileToScan);
           return;
       }

       ScanTask scanTaskObject = null;
       try
       {
       	// Worked case: with a per-call value of -1 and an instance timeout of 30000, socketTimeout
       	// is 30000 and ScanTask adds 10000 for a 40000 ms read limit; with no timeout anywhere it
       	// stays 0, giving 10000.
       	long socketTimeout = 0;
   		if (timeout > -1)
   			socketTimeout = timeout;
       	else if (this.timeout > -1)
   			socketTimeout = this.timeout;

       	scanTaskObject = new ScanTask(fileToScan, socketTimeout);
           // A separate single-thread executor per scan lets the future's get be bounded;
           // shutdownNow in finally interrupts the thread if it is still running.
           ExecutorService executorService = Executors.newSingleThreadExecutor(new DefaultThreadFactory(strings[0]));
           String scanResult;
           try {
			Future<String> scanFuture = executorService.submit(scanTaskObject);
			   // The wait uses the same precedence as socketTimeout; with no limit anywhere it
			   // blocks until the task returns.
			   if (timeout > -1)
	       		scanResult = scanFuture.get(timeout, TimeUnit.MILLISECONDS);
	       	else if (this.timeout > -1)
	       		scanResult = scanFuture.get(this.timeout, TimeUnit.MILLISECONDS);
	       	else
	       		scanResult = scanFuture.get();
		} catch (TimeoutException e) {
			log.warn(strings[13] + fileToScan.getName() + strings[9] + fileToScan.length());
       		// Closing the socket from this thread releases the task's blocked read, because the
       		// socket read limit is 10 seconds longer than this wait.
       		scanTaskObject.endSavDIConnection();
       		throw new VirusFoundException(strings[13]);
		} finally{
			executorService.shutdownNow();
		}
           
           // ScanTask.call returns null when its socket work threw, so null means no usable reply.
           if (scanResult == null)
           {
               log.warn(strings[3]);
               throw new VirusFoundException(strings[3]);
           }

           // The infected marker is checked before the clean one, so a reply holding both counts
           // as infected. If resultCodes lacks the key, get returns null and contains throws,
           // which the catch below reports as a scan failure.
           if (scanResult.contains(resultCodes.get(strings[7])))
           {
               log.warn(strings[11]);
               throw new VirusFoundException(strings[10]);
           }

           if (scanResult.contains(resultCodes.get(strings[5])))
           {
               log.debug(strings[4] + fileToScan + strings[8]);

               return;
           }

           // A reply matching neither marker is logged in full and rejected.
           log.warn(strings[6]);
           log.warn(scanResult.trim());
           throw new VirusFoundException(strings[6]);
            
       }
       catch (Exception e)
       {
       	// Ending the connection again does nothing more once the socket is closed, since
       	// endSavDIConnection checks isClosed.
       	if (scanTaskObject != null)
       		scanTaskObject.endSavDIConnection();
       	
       	// Exceptions thrown on purpose above pass through unchanged; only unexpected ones are
       	// wrapped.
       	if (e instanceof VirusFoundException)
       		throw (VirusFoundException)e;
       	
           log.error(strings[12], e);
           throw new VirusFoundException(strings[12]);
       }
   }
   
   /**
    * Holds one connection's socket and streams so both call's finally block and performScan's
    * timeout path can end it.
    */
   private class ScanTask implements Callable<String> {
       Socket socket = null;
       BufferedReader reader = null;
       OutputStream writer = null;
       long socketTimeout;
       File fileToScan;
       
       public ScanTask(File fileToScan, long socketTimeout)
       {
           this.fileToScan = fileToScan;
           this.socketTimeout = socketTimeout + 10000; //socket read timeout is 10 secs longer than the scan timeout
       }
       
       @Override
       public String call() {
           String scanResult = null;
           try {
               socket = new Socket(host, port);
               // The long is cast to int for setSoTimeout; 0 would mean wait forever, but the
               // added 10000 keeps the value at 10000 or more for non-negative input.
               socket.setSoTimeout((int)socketTimeout);
               writer = socket.getOutputStream();
               reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

               if (socket == null || reader == null || writer == null)
               {
                   return taskStrings[2];
               }

               // The scan command is sent only after the greeting line matches the expected
               // marker; otherwise a fixed message string is returned in place of a reply.
               if (handshake())
               {
	               // The request is the configured scan command, a space, the file's path and a
	               // newline, encoded by getBytes with the platform default charset.
	               String scan = scanCommands.get(taskStrings[0]) + " " + fileToScan + "\n";
	               writer.write(scan.getBytes());
	               scanResult = readResponse();
               }
               else
               {
                   return taskStrings[3];
               }
           }
           catch (SocketTimeoutException e)
           {
               log.error(taskStrings[1], e);
           }
           catch (Exception e)
           {
               log.error(taskStrings[4], e);
           }
           finally
           {
           	// Runs on every path, so the reply is fully read before the connection closes and the
           	// returned string is all that remains of it.
           	endSavDIConnection();
           }

           return scanResult;
       }
       
       /**
        * Sends the greeting command, reads one line and reports whether that line contains the
        * expected welcome marker.
        */
       private boolean handshake() throws Exception{      
           //Say Hello to Sophos.
           writer.write(scanCommands.get(taskStrings[8]).getBytes());
           
           //Get Welcome Message
           String welcomeMessage = reader.readLine();
           
           if (welcomeMessage.contains(scanCommands.get(taskStrings[9])))
               return true;
           else
               return false;
       }
        
       /**
        * Collects reply lines, each followed by a newline, until the daemon sends an empty line,
        * which ends the reply and is not included.
        */
       private String readResponse() throws Exception{
           StringBuffer response_buf = new StringBuffer();
           String line = reader.readLine();
           while (line.length() != 0) {
           	response_buf.append(line + "\n");
           	line = reader.readLine();
           }
           String response = response_buf.toString();
           return response;
       }
       
       /**
        * Public so both the scanning thread and the waiting thread can close the connection; a
        * failure writing the closing command is logged, but the streams and socket are still
        * closed.
        */
       public void endSavDIConnection()
       {
           try {
               if (socket != null && !socket.isClosed()) {
                   try {
                       if (writer != null)
                           writer.write(scanCommands.get(taskStrings[7]).getBytes());
                   } catch (IOException e) {
                       log.error(taskStrings[5], e);
                   }
                   IOUtils.closeQuietly(writer);
                   IOUtils.closeQuietly(reader);
                   socket.close();
               }
           } catch (Exception ex) {
               log.error(taskStrings[6], ex);
           }
       }
       
   }

   /**
    * Lets queued and running scans finish for up to five seconds, then forces the pool down and
    * clears the field so a second call does nothing.
    */
   public void shutdown() {
       try {
           if (executor != null) {
               log.info(strings[23]);
               executor.shutdown();

               try {
                   executor.awaitTermination(5, TimeUnit.SECONDS);
               } catch (Exception e) {
                   log.warn(strings[22], e);
               }
           }
       } finally {
           if (executor != null) {
               executor.shutdownNow();
               executor = null;
           }
       }

   }
   private static final Log log = LogFactory.getLog(SophosDIScanner.class);
   private static final String spareText;
   private static final String spareLabel;
   private static final String spareCaption;
   private static final String spareNote;
   private static final String spareDetail;
   private static final String spareRemark;
   /**
    * Message and key texts looked up by position; some entries are keys into scanCommands or
    * resultCodes, so reordering them changes which command or marker is used.
    */
   private static final String[] strings;
   private static final String[] taskStrings;

   static {
      spareText = decode("");
      spareCaption = decode("");
      spareLabel = decode("");
      spareDetail = decode("");
      spareNote = decode("");
      spareRemark = decode("");
      // Holds 24 entries, matching the indices 0 through 23 used above.
      strings = new String[] {
         decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
      };
      // Holds 10 entries, matching the indices 0 through 9 used in ScanTask.
      taskStrings = new String[] {
         decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""),
         decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString("")
      };
   }

   // Reverses the per-character XOR applied to the scanner's message strings.
   private static String decode(String text) {
      // Each character is XORed with one of five keys picked by its position modulo 5; for example
      // index 7 gives 7 % 5 = 2 and key 82, and the cycle repeats every five characters.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
         case 0:
            key = 102;
            break;
         case 1:
            key = 79;
            break;
         case 2:
            key = 82;
            break;
         case 3:
            key = 17;
            break;
         default:
            key = 48;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      // Interning returns the shared canonical instance for equal text.
      return new String(chars).intern();
   }

   // Reverses the per-character XOR applied to the scan task's message strings.
   private static String decodeTaskString(String text) {
      // Same scheme as decode with a different five-key cycle; index 9 gives 9 % 5 = 4 and the
      // default key 8.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
         case 0:
            key = 15;
            break;
         case 1:
            key = 42;
            break;
         case 2:
            key = 52;
            break;
         case 3:
            key = 53;
            break;
         default:
            key = 8;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }
}
