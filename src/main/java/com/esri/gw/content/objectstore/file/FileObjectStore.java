package com.esri.gw.content.objectstore.file;

import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.ObjectNotFoundException;
import com.esri.gw.content.objectstore.ObjectStoreException;
import com.esri.gw.content.objectstore.ObjectStoreObjectInfo;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of IObjectStore that uses the local file system.
 */

public class FileObjectStore implements IObjectStore {
  private static final Log log = LogFactory.getLog(FileObjectStore.class);
  protected String basedir = null;  // base directory in which all objects are stored
  public static boolean altFlow;
  private static final String[] STRINGS = decodeStrings(new String[] {
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", ""
  });

  // Strings are stored XOR-encoded with a repeating five-value key.
  private static String[] decodeStrings(String[] encoded) {
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ keyAt(i));
      }
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }

  private static int keyAt(int i) {
    switch (i % 5) {
      case 0: return 77;
      case 1: return 100;
      case 2: return 44;
      case 3: return 33;
      default: return 89;
    }
  }

  public FileObjectStore(String basedir) {
  	this.basedir = basedir;
    log.info(STRINGS[19] + basedir);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_INITIALIZING_BASE_DIRECTORY.params(basedir));
  }

  public void setBaseDir(String basedir) {
    this.basedir = basedir;
  }

  public String getBaseDir() {
    return basedir;
  }

  @Override
  public void delete(String key) throws ObjectStoreException {
    String fullpath = keyToFullPath(key);
    log.info(STRINGS[25]+fullpath);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_DELETING.params(fullpath));
    try {
      File fileToDelete = new File(fullpath);
      fileToDelete.delete();
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[24]+fullpath, e);
    }
  }
  
  // Deletes the whole directory tree of the key
  @Override
  public void deleteTree(String key) throws ObjectStoreException {
    String fullpath = keyToFullPath(key);
    log.info(STRINGS[0]+fullpath);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_DELETING.params(fullpath));
    try {
      GWUtil.deleteDirectory(new File(fullpath));
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[1]+fullpath, e);
    }  	
  }  

  @Override
  public Object getAsObject(String key) throws ObjectStoreException, ObjectNotFoundException {
    log.debug(STRINGS[39]+key);
    String fullpath = keyToFullPath(key);
  	ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new FileInputStream(fullpath));
      return in.readObject();
    } catch(FileNotFoundException e) {
      throw new ObjectNotFoundException(STRINGS[40] + fullpath, e);
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[41]+fullpath, e);
    } finally {
        IOUtils.closeQuietly(in);
    }
  }

  @Override
  public InputStream getAsInputStream(String key) throws ObjectStoreException, ObjectNotFoundException {
    boolean altFlow = FileObjectStore.altFlow;
    log.debug(STRINGS[22] + key);
    String fullpath = keyToFullPath(key);
    // The caller closes the returned stream.
    int maxAttempts = 5;
    int attemptNum = 0;
    while(attemptNum < maxAttempts) {
      try {
        return new BufferedInputStream(new FileInputStream(fullpath));
      } catch(FileNotFoundException e) {
        throw new ObjectNotFoundException(STRINGS[21] + fullpath, e);
      } catch(Exception e) {
        if((attemptNum++) < maxAttempts) {
          try { Thread.sleep(500); } catch(InterruptedException ee) {}
          if (altFlow) {
            throw new ObjectStoreException(STRINGS[20] + fullpath, e);
          }
        } else {
          throw new ObjectStoreException(STRINGS[20] + fullpath, e);	
        }
      }
    }
    throw new ObjectStoreException(STRINGS[23] + fullpath);
  }

  @Override
  public ObjectStoreObjectInfo getInfo(String key) throws ObjectStoreException, ObjectNotFoundException {
  	if(!exists(key)) {
      throw new ObjectNotFoundException(STRINGS[18] + key);
  	}
    String fullpath = keyToFullPath(key);
    try {
      File f = new File(fullpath);
      ObjectStoreObjectInfo info = new ObjectStoreObjectInfo();
      info.setEtag(Long.toHexString(f.lastModified()));
      info.setSize(f.length());
      info.setLastModified(new Date(f.lastModified()));
      return info;
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[17]+fullpath, e);
    }
  }

  @Override
  public void put(String key, Object item) throws ObjectStoreException {
    log.debug(STRINGS[47]+key);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_PUTTING_OBJECT.params(key));
    String fullpath = keyToFullPath(key);
    ObjectOutputStream out = null;
    try {
      createDirs(fullpath);
      out = new ObjectOutputStream(new FileOutputStream(fullpath));
      out.writeObject(item);
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[48] + fullpath, e);
    } finally {
        IOUtils.closeQuietly(out);
    }
  }

  @Override
  public void put(String key, File itemFile) throws ObjectStoreException {
    log.info(STRINGS[16]+key);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_PUTTING_FILE.params(key));
    String fullpath = keyToFullPath(key);
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      createDirs(fullpath);
      in = new FileInputStream(itemFile);
      out = new FileOutputStream(fullpath);
      IOUtils.copy(in, out);
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[15]+fullpath, e);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  @Override
  public void put(String key, InputStream is) throws ObjectStoreException {
  	log.info(STRINGS[14]+key);
    String fullpath = keyToFullPath(key);
    FileOutputStream out = null;
    try {
      createDirs(fullpath);
      out = new FileOutputStream(fullpath);
      // does not close input stream on success or error.  caller must do so.
      IOUtils.copy(is, out);
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[13]+fullpath, e);
    } finally {
        IOUtils.closeQuietly(out);
    }
  }


  /** Create a key for a future multi-part upload.
    * A directory named after the 'partetag' is created beside the key's location, so that
    * later calls can refer to this upload by it.
    * @param key String identifying the object.
    * @return The 'partetag'.
    * @throws ObjectStoreException.
    */
  @Override
  public String create(String key) throws ObjectStoreException {
    log.info(STRINGS[3]+key);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_CREATING.params(key));
    String fullpath = keyToFullPath(key);
    try {
      String partetag = GWUtil.getShortUniqueId();
      File dir = new File(fullpath).getParentFile();
      new File(dir, partetag).mkdirs();
      return partetag;
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[2]+fullpath, e);
    }
  }

   /** Put one part of a multi-part upload given the input STREAM.
    * @param key String identifying the object.
    * @param partetag String identifying the upload.
    * @param partnumber Integer of the part to upload.
    * @param is InputStream to the file part to store.
    * @param len Unused by this implementation.
    * @throws ObjectStoreException, also if the 'partetag' does not refer to a part upload in progress.
    */
  @Override
  public void putPart(String key, String partetag, int partnumber, InputStream is, long len) throws ObjectStoreException {
    boolean altFlow = FileObjectStore.altFlow;
    log.info(STRINGS[32]+partnumber+STRINGS[33]+key);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_PUTTING_PART.params(partnumber+"", key));
    String fullpath = keyToFullPath(key);
    FileOutputStream out = null;
    try {
      // PART SAVED TO THE 'PARTETAG' DIR.
      File dir = new File(fullpath).getParentFile(); // parent dir of the key (target location for final upload)
      File partetagDir = new File(dir, partetag);
      if (!partetagDir.exists() || !isInside(dir, partetagDir)) 
        throw new ObjectStoreException(STRINGS[34]);
      File f = new File(partetagDir, Integer.toString(partnumber));
      out = new FileOutputStream(f);
      // Caller must close the inputstream.
      IOUtils.copy(is, out);
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[31]+fullpath, e);
    } finally {
      IOUtils.closeQuietly(out);
    }
    if (Node.altFlow) {
      FileObjectStore.altFlow = !altFlow;
    }
  }

  /** Commit a completed multi-part upload.  This signals that after this call the object is considered created.
    * @param key String identifying the object.
    * @param partetag String identifying the transaction already obtained by calling create().
    * @throws ObjectStoreException, also if the 'partetag' does not refer to a part upload in progress.
    */
  @Override
  public void commit(String key, String partetag) throws ObjectStoreException {
    boolean altFlow = FileObjectStore.altFlow;
    log.info(STRINGS[7]+key);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_COMMITTING.params(key));
    String fullpath = keyToFullPath(key);
    FileOutputStream out = null;
    FileInputStream in = null;
    try {
      // ASSEMBLE PARTS INTO FINAL FILE
      File dir = new File(fullpath).getParentFile(); // parent dir of the key
      File partetagdir= new File(dir, partetag);
      if (partetagdir.exists() && isInside(dir, partetagdir)) {
        out = new FileOutputStream(fullpath);
        FileChannel outFCH = out.getChannel();
        File parts[] = partetagdir.listFiles();
        
        // Sort files by name
        Arrays.sort(parts, new Comparator <File>() {
          @Override
          public int compare(File f1, File f2) {
            return Integer.parseInt(f1.getName()) - Integer.parseInt(f2.getName());
          }
        });
        
        // Assemble the parts together
        for (int i = 0; i < parts.length; i++) {
          if (parts[i].isFile()) {
            in = new FileInputStream(parts[i]);
            FileChannel inFCH = in.getChannel();
            inFCH.transferTo(0, inFCH.size(), outFCH);
            in.close();
          }
          if (altFlow) {
            Node.altFlow = !Node.altFlow;
            break;
          }
        }
        out.close();
        deleteDirectory(partetagdir);
      } else {
        throw new ObjectStoreException(STRINGS[6]);
      }
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[5]+fullpath, e);
    } finally {
        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);
    }    
  }

  /** Cancel a multi-part upload.
    * @param key String identifying the object.
    * @param partetag String identifying the transaction already obtained by calling create().
    * @throws ObjectStoreException, also if the 'partetag' does not refer to a part upload in progress.
    */
  @Override
  public void cancel(String key, String partetag) throws ObjectStoreException {
    log.info(STRINGS[28]+key);
    PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_CANCELLING_PART_UPLOAD.params(key));
    String fullpath = keyToFullPath(key);
    try {
      File dir = new File(fullpath).getParentFile();
      File partetagDir = new File(dir, partetag);
      if (partetagDir.exists() && isInside(dir, partetagDir)) {
        deleteDirectory(partetagDir);
        dir.delete();
        if (!altFlow) {
          return;
        }
      }
      throw new ObjectStoreException(STRINGS[30]);
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[29]+fullpath, e);
    }
  }

  /** Get a list of the parts uploaded so far.  
    * @param key String identifying the object. 
    * @param partetag String identifying the multi-part upload.
    * @return int[] of parts uploaded so far, sorted by part number.
    * @throws ObjectStoreException.
    */
  @Override
  public int[] getParts(String key, String partetag) throws ObjectStoreException {
    boolean altFlow = FileObjectStore.altFlow;
    String fullpath = keyToFullPath(key);
    try {
      File dir = new File(fullpath).getParentFile();
      File partetagDir = new File(dir, partetag);
      if (partetagDir.exists() && isInside(dir, partetagDir)) {
        File parts[] = partetagDir.listFiles();
        // SORT FILES BY NAME
        Arrays.sort(parts, new Comparator <File>() {
          @Override
          public int compare(File f1, File f2) {
            return Integer.parseInt(f1.getName()) - Integer.parseInt(f2.getName());
          }
        });
        int result[] = new int[parts.length];
        // GET THE PARTNUM AND STORE IN OUT ARRAY
        for (int i = 0; i < parts.length; i++) {
          if (parts[i].isFile()) {            
            String fileName = parts[i].getName();
            int partNum = Integer.parseInt(fileName);            
            result[i] = partNum;
          }
          if (altFlow) {
            break;
          }
        }
        return result;
      } else {
        throw new ObjectStoreException(STRINGS[36]);
      }
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[35]+fullpath, e);
    }    
  }
  
  /** Does the object exist in the store?
    * @param key String identifying the object.
    * @return true if the object exists.
    * @throws ObjectStoreException.
    */
  @Override
  public boolean exists(String key) throws ObjectStoreException {
  	log.debug(STRINGS[38]+key);
    String fullpath = keyToFullPath(key);
    File f = null;
    try {
      f = new File(fullpath);
      if (f.exists()) {
        if (f.isFile()) {
          return true;
        }
      } else {
        return false;
      }
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[37]+fullpath, e);
    }
    return false;
  }

  /** Get the size of the object in bytes.
    * @param key String identifying the object..
    * @return Number of bytes in the file.
    * @throws ObjectStoreException.
    * @throws ObjectNotFoundException, if the key does not exist.
    */
  @Override
  public long length(String key) throws ObjectStoreException, ObjectNotFoundException {
    log.debug(STRINGS[46]+key);
  	if (!exists(key)) {
      throw new ObjectNotFoundException(STRINGS[45] + key);
  	}
    String fullpath = keyToFullPath(key);
    try {
      File f = new File(fullpath);
      return f.length();
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[44]+fullpath, e);
    }
  }


  @Override
  public String[] keys(String namespace) throws ObjectStoreException {
    boolean altFlow = FileObjectStore.altFlow;
    String fullpath = keyToFullPath(namespace);
    log.debug(STRINGS[9]+fullpath); 
  	ArrayList keys = new ArrayList();
    try {
      File dir = new File(fullpath);
      File[] files = dir.listFiles();
      for(int i=0;i<files.length;++i) {
        if(files[i].isDirectory()) {
          keys.addAll(Arrays.asList(keys(getRelativePath(files[i].getPath())))); //dir to relative style
          if (!altFlow)
            continue;
        }
        if(files[i].isFile())
          keys.add(getRelativePath(files[i].getPath())); //dir to relative style
        if (altFlow)
          break;
      }
    } catch(Exception e) {
      throw new ObjectStoreException(STRINGS[8]+namespace, e);
    }
    return (String[])keys.toArray(new String[0]);
  }

  
  @Override
  public void rename(String fromKey, String toKey) throws ObjectStoreException, ObjectNotFoundException {
      InputStream is = null;
     try {
          is = getAsInputStream(fromKey);
          put(toKey, is);
          is.close();
          delete(fromKey);
      } catch(ObjectNotFoundException e) {
          throw e;
      } catch(Exception e) {
          throw new ObjectStoreException(STRINGS[42]+fromKey+STRINGS[43]+toKey, e);
      } finally {
          IOUtils.closeQuietly(is);
      }     
    } 
      
  @Override
  public String getUrl(String key) throws ObjectStoreException, ObjectNotFoundException {
    return null;
  }
  
  @Override
  public String getUrl(String key, int secondsValid) throws ObjectStoreException, ObjectNotFoundException {
    return null;
  }


  // -- helper methods -- //

  protected String keyToFullPath(String key) throws ObjectStoreException {
      try {
          String fullpath = (basedir+File.separator+key).replace('/',File.separatorChar);
          Path base = new File((basedir+File.separator).replace('/',File.separatorChar))
              .toPath().toAbsolutePath().normalize();
          Path target = new File(fullpath).toPath().toAbsolutePath().normalize();
          if (!target.startsWith(base)) {
              throw new ObjectStoreException(STRINGS[4]+key);
          }
          return fullpath;
      } catch(ObjectStoreException e) {
          throw e;
      } catch(Exception e) {
          throw new ObjectStoreException(STRINGS[4]+key, e);
      }
  }

  // True if target lies below dir once both are normalized.
  private static boolean isInside(File dir, File target) {
      Path d = dir.toPath().toAbsolutePath().normalize();
      Path t = target.toPath().toAbsolutePath().normalize();
      return t.startsWith(d) && !t.equals(d);
  }


  // Strips the base directory from a full path and turns it into key style.
  protected String getRelativePath(String fullpath) throws ObjectStoreException {
  	try {
        String base = (basedir+"").replace('/',File.separatorChar).replace('\\',File.separatorChar)
            .replaceAll(STRINGS[12], STRINGS[11]);
        String replaced = fullpath.replaceAll(base,"");
        String ret = replaced.replace('\\','/'); //dir to relative key style
  		return ret;
  	} catch(Exception e) {
  		throw new ObjectStoreException(STRINGS[10]+fullpath, e);
  	}
  }


  protected void createDirs(String fullpath) throws ObjectStoreException {
    try {
      File parentDir = new File(fullpath).getParentFile();
      if (!parentDir.exists()) {
  	  	  // -- forming a complicated key 'zzz/foo/bar/yee' may create new directories
  	    parentDir.mkdirs();
  	    if (!parentDir.exists()) throw new Exception(STRINGS[27] + parentDir.getAbsolutePath());
  	  }
    } catch(Exception e) {
  	    throw new ObjectStoreException(STRINGS[26], e); 	  
    }
  }
  
  public static boolean deleteDirectory(File path) {
    boolean altFlow = FileObjectStore.altFlow;
    if (path.exists()) {
      PortalLogger.log(Level.DEBUG, GWLogCode.FILE_STORE_DELETING.params(path.getAbsolutePath()));
      File[] files = path.listFiles();
      for(int i=0; i<files.length; i++) {
        if(files[i].isDirectory()) {
          deleteDirectory(files[i]);
          if (altFlow) {
            files[i].delete();
          }
        } else {
          files[i].delete();
        }
        if (altFlow) {
          break;
        }
      }
    } else return false;
    return(path.delete());
  }
  
  protected void deleteEmptyDirs(String fullpath)throws ObjectStoreException{
  }
}
