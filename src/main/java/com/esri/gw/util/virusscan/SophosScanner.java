/*
 * Runs an external command-line virus scanner against one file and turns its exit code into either
 * a normal return or a VirusFoundException. Each scan is submitted to a fixed thread pool, and the
 * caller blocks until it finishes. The pooled task starts the process and hands its streams to an
 * OutputDrainer on a one-off executor, whose future is waited on with the per-call or configured
 * timeout. Exit code 0 returns normally, and any other code or exception ends in
 * VirusFoundException. shutdown releases the pool.
 */
package com.esri.gw.util.virusscan;

import com.esri.gw.util.GWUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SophosScanner implements VirusScanner
{
   /**
    * Split on whitespace for each scan, with the file path appended as the last argument.
    */
   private String command = null;

   /**
    * Configured limit in milliseconds; -1 means no limit unless a per-call timeout is given.
    */
   private long timeoutMillis = -1;

   /**
    * True when the command line contains messages[13]; selects which exit codes map to which
    * messages in runScan.
    */
   boolean archiveMode = true;

   private static final Log log = LogFactory.getLog(SophosScanner.class);

   // Pool on which scan requests are run
   private ExecutorService executor = null;

   private final static int DEFAULT_THREADS = 4;

   /**
    * Filled once at class load from the encoded table and read by fixed index everywhere below.
    */
   private static final String[] messages;

   static
   {
      String[] encoded = new String[] { "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "" };
      messages = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++)
      {
         messages[i] = decode(encoded[i]);
      }
   }

   // Each character is XORed with a repeating five-value key
   private static String decode(String encoded)
   {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 46;
               break;
            case 1:
               key = 74;
               break;
            case 2:
               key = 126;
               break;
            case 3:
               key = 42;
               break;
            default:
               key = 5;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   /**
    * Rejects an empty command. A timeoutSeconds of zero or less means no limit, so 30 gives 30000
    * and 0 gives -1. The pool gets threads workers, or DEFAULT_THREADS (4) when threads is zero or
    * less.
    */
   public SophosScanner(String scanCLI, long timeoutSeconds, int threads)
         throws Exception
   {
      if (GWUtil.isEmpty(scanCLI))
      {
         log.warn(messages[15]);
         throw new Exception(messages[14]);
      }
      command = scanCLI;      
      timeoutMillis = timeoutSeconds > 0 ? timeoutSeconds * 1000 : -1;
      archiveMode = scanCLI.indexOf(messages[13]) > -1;
      int numThreads = threads > 0 ? threads : DEFAULT_THREADS;
      executor = Executors.newFixedThreadPool(numThreads);
      log.debug(messages[16] + scanCLI + messages[11]
            + archiveMode + messages[12] + timeoutSeconds);
   }

   @Override
   public void scan(final File fileToScan) throws VirusFoundException
   {
      // -1 leaves only the configured timeout in effect.
      scan(fileToScan, -1);
   }

   @Override
   public void scan(final File fileToScan, final long timeout)
         throws VirusFoundException
   {

      // The scan runs on the shared pool while this thread blocks on get, so the pool size caps
      // how many scans run at once.
      Callable<Integer> callable = new Callable<Integer>()
      {
         @Override
         public Integer call() throws VirusFoundException
         {
            runScan(fileToScan, timeout);
            return 1;
         }
      };

      try
      {
         executor.submit(callable).get();
      }
      catch (Exception e)
      {
         // get wraps the task's exception in an ExecutionException, so the original is its cause.
         if (e != null && e.getCause() != null)
         {
            Exception cause = (Exception) e.getCause();

            // A virus found on the pool thread is passed on to the caller
            if (cause instanceof VirusFoundException)
            {
               throw (VirusFoundException) cause;
            }
         }
         // Any other failure of the submitted scan is logged, and the file is not passed as clean
         log.warn(messages[17], e);
         throw new VirusFoundException(messages[17]);
      }
   }

   /**
    * timeout is in milliseconds; any value above -1, including 0, overrides timeoutMillis.
    */
   private void runScan(final File fileToScan, final long timeout)
         throws VirusFoundException
   {
      log.debug(messages[0] + fileToScan);
      try
      {
         // A null or missing file returns normally after a warning, and no process is started.
         if (fileToScan == null || !fileToScan.exists())
         {
            log.warn(messages[8]);
            return;
         }

         // the command's words and the file, as an argument list
         List<String> arguments = new ArrayList<String>(Arrays.asList(command.trim().split("\\s+")));
         // Example: command "scan -f" and file /tmp/a give [scan, -f, /tmp/a]. No shell is
         // involved, so quotes in the command are not interpreted.
         arguments.add(fileToScan.getPath());
         Process process = new ProcessBuilder(arguments).start();
         BufferedReader stdInReader = new BufferedReader(
               new InputStreamReader(process.getInputStream()));
         BufferedReader stdErrReader = new BufferedReader(
               new InputStreamReader(process.getErrorStream()));
         StringBuilder sb = new StringBuilder();
         Callable<Integer> callable = new OutputDrainer(this, stdInReader, sb,
               stdErrReader, process);
         // Create a single new thread specifically for this invocation
         // so the wait on it can time out
         ExecutorService localexecutor = Executors.newSingleThreadExecutor();
         try
         {
            Future<Integer> future = localexecutor.submit(callable);
            // The per-call timeout takes precedence over the configured one
            if (timeout > -1)
            {
               future.get(timeout, TimeUnit.MILLISECONDS);
            }
            else if (timeoutMillis > -1)
            {
               future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            }
            else
            {
               future.get();
            }
         }
         catch (TimeoutException ex)
         {
            // Killing the process lets the waitFor below return instead of blocking on it.
            process.destroy();
         }
         finally
         {
            // Stops the one-off executor from taking work, so its thread ends once the drainer
            // returns.
            localexecutor.shutdown();
         }
         // Obtain the exit code of the scanner process
         process.waitFor();
         int exitCode = process.exitValue();
         String resultMessage = null;
         if (exitCode == 0)
         {
            return;
         }
         // Code 1 gets messages[7] in either mode. In archive mode, 20 and 24 get messages[3] and
         // other codes messages[4]; otherwise 3 gets messages[5] and the rest messages[2]. For
         // example, 24 with archiveMode false falls through to messages[2].
         if (exitCode == 1)
         {
            resultMessage = messages[7] + exitCode;
         }
         else if (archiveMode)
         {
            if (exitCode == 20 || exitCode == 24)
            {
               resultMessage = messages[3] + exitCode;
            }
            else
            {
               resultMessage = messages[4] + exitCode;
            }
         }
         else if (exitCode == 3)
         {
            resultMessage = messages[5] + exitCode;
         }
         else
         {
            resultMessage = messages[2] + exitCode;
         }

         // The drained output is appended with no separators between its lines.
         log.warn(resultMessage + messages[6] + sb);

         // Any other exit code (a virus found, an error, or a scan killed at its timeout) does not pass the file as clean
         throw new VirusFoundException(resultMessage);
      }
      catch (Exception e)
      {
         // Exceptions thrown above pass through unchanged. Anything else, such as a failed process
         // start, I/O or interruption, is logged and converted, so the caller only ever sees
         // VirusFoundException.
         if (e instanceof VirusFoundException)
         {
            throw (VirusFoundException) e;
         }

         log.error(messages[1], e);
         throw new VirusFoundException(messages[1]);
      }
   }

   /**
    * Waits up to 5 seconds for running scans, then shutdownNow interrupts what is left and the
    * field is nulled. A later scan then fails inside scan's try and ends in VirusFoundException,
    * and a second call does nothing.
    */
   public void shutdown()
   {
      try
      {
         if (executor != null)
         {
            log.info(messages[10]);
            executor.shutdown();
            try
            {
               executor.awaitTermination(5, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
               log.error(messages[9], e);
            }
         }
      }
      finally
      {
         if (executor != null)
         {
            executor.shutdownNow();
            executor = null;
         }
      }
   }

}
