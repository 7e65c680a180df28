package com.esri.gw.util.virusscan;

/**
 * Thrown when a scanned file holds a virus, or could not be scanned.
 */
public class VirusFoundException extends Exception
{
   private static final long serialVersionUID = 1L;

   public VirusFoundException(String message)
   {
      super(message);
   }
}
