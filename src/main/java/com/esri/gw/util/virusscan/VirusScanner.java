package com.esri.gw.util.virusscan;

import java.io.File;

/**
 * Scans files for viruses.
 */
public interface VirusScanner
{
   /** Scans the file; throws when the scanner reports a virus or the file could not be scanned. */
   void scan(File fileToScan) throws VirusFoundException;

   /** Scans the file, waiting at most timeout milliseconds (-1: the scanner's own timeout). */
   void scan(File fileToScan, long timeout) throws VirusFoundException;
}
