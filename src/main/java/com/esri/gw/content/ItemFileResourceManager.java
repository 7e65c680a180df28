package com.esri.gw.content;

import com.esri.gw.HttpException;
import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.ObjectStoreException;
import com.esri.gw.data.GWItemFileResource;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.ReadWriteUtil;
import com.esri.gw.util.pkg.PkgCallbacks;
import com.esri.gw.util.pkg.PkgEntryCallback;
import com.esri.gw.util.pkg.PkgReader;
import com.esri.gw.util.virusscan.VirusScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ItemFileResourceManager
{
  private static final Log log = LogFactory.getLog(ItemFileResourceManager.class);
  public static final String RESOURCES = "";
  
  // Dependencies
  protected IObjectStore objectStore;
  protected VirusScanner virusScanner;
  protected String tempDir;
  protected boolean scanForAntiVirus = false;  
  protected PkgReader pkgReader = null;
  protected String[] itemResourceFileTypes;
  protected int itemResourceSizeLimit = 10485760;
  protected GWDatabase database;
  
  // Encoded string table, decoded once when the class is loaded
  private static final String[] STRINGS;
  
  static
  {
    String[] encoded = {
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for(int i = 0; i < encoded.length; i++)
    {
      STRINGS[i] = decode(encoded[i]);
    }
  }
  
  /**
   * Decodes an entry of the string table with a rolling XOR mask.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for(int i = 0; i < chars.length; i++)
    {
      int mask;
      switch(i % 5)
      {
        case 0:
          mask = 24;
          break;
        case 1:
          mask = 6;
          break;
        case 2:
          mask = 32;
          break;
        case 3:
          mask = 82;
          break;
        default:
          mask = 104;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  /**
   * Post a generic resource.
   * 
   * @param file uploaded content
   * @param resourcesPrefix optional path prefix inside the item's resources
   * @param itemId
   * @param archive whether the content is an archive to extract
   * @param altFilename optional name used instead of the uploaded file's name
   * @throws IOException 
   */
  public void addItemFileResource(FileItem file, String resourcesPrefix, String itemId, boolean archive, String altFilename) throws IOException
  {
    File tempFile = null;
    try
    {
      String filename = file.getName();
      if(!GWUtil.isEmpty( altFilename ))
        filename = altFilename;
              
      if(file != null)
      {
        tempFile = (ContentUtil.createEmptyFile(filename, tempDir + RESOURCES + itemId));
        file.write(tempFile);
      }
      
      String newKey = null;
      if(!GWUtil.isEmpty(resourcesPrefix))
        newKey = itemId + "" + STRINGS[4] + "" + resourcesPrefix;
      else
        newKey = itemId + "" + STRINGS[6];
      
      if(archive)
        extractArchive(newKey, tempFile, itemId);
      else
        saveResource(newKey, tempFile, itemId);
      
      updateResourcesSize(itemId);
    }
    catch(Exception e)
    {
      log.error(STRINGS[5] + itemId + STRINGS[7], e);
      throw new HttpException(STRINGS[3] + e.getMessage());
    }
    finally
    {
      if(tempFile != null)
        tempFile.delete();
    }
  }

  /**
   * Replace an existing generic resource.
   * 
   * @param file uploaded content
   * @param resourcesPrefix optional path prefix inside the item's resources
   * @param itemId
   * @param altFilename optional name used instead of the uploaded file's name
   */
  public void updateItemFileResource(FileItem file, String resourcesPrefix, String itemId, String altFilename)
  {
    try
    {
      GWItemFileResource itemFileResource = null;
      String filename = file.getName();
      if(!GWUtil.isEmpty( altFilename ))
        filename = altFilename;
        
      String key = null;
      if(!GWUtil.isEmpty(resourcesPrefix))
        key = itemId + "" + STRINGS[20] + "" + resourcesPrefix + "" + filename;
      else
        key = itemId + "" + STRINGS[21] + "" + filename;
      
      // Check if it exists in the object store
      if(!objectStore.exists(key))
        throw new HttpException(404, STRINGS[23]);      
      
      // Remove the item id prefix from the key
      String resourceKey = key.replace(itemId + "" + STRINGS[25] + "", "");
      
      resourceKey = resourceKey.replace(STRINGS[22], "");
      
      // Drop the leading character
      if(resourceKey.startsWith(""))
      {
        resourceKey = resourceKey.substring(1, resourceKey.length());
      }
      
      // Check if it exists by checking the metadata in the DB
      itemFileResource = getItemFileResource(resourceKey, itemId);
      if(itemFileResource != null)
      {
        // Delete the current file and metadata
        objectStore.delete(key);
        database.deleteItemFileResource(resourceKey, itemId);    
      }
      
      // Save the file and item file resource
      addItemFileResource(file, resourcesPrefix, itemId, false, altFilename);
    }
    catch(Exception e)
    {
      GWMacros.throwIfHE(e);
      throw new HttpException(STRINGS[24] + itemId + "", e);
    }
  }

  /**
   * Remove a generic resource.
   * 
   * @param filename name of the single resource to remove
   * @param itemId
   * @param deleteAll whether to remove every resource of the item
   */
  public void removeItemFileResource(String filename, String itemId, boolean deleteAll)
  {
    try
    {
      GWItemFileResource ifr = null;
      String key = null;
      if(filename != null && filename.length() > 0)
      {
        // Remove the single file, make sure it exists
        key = itemId + "" + STRINGS[16] + "" + filename;
        
        if(!objectStore.exists(key))
          throw new HttpException(404, STRINGS[14]);
      }
      
      if(deleteAll)
      {
        // Remove all the files stored for the item
        key = itemId + "" + STRINGS[15];
        
        if(database.getNumItemFileResources(itemId) > 0)
        {
          objectStore.deleteTree(key);
          database.deleteAllItemFileResources(itemId);
        }
      }
      else
      {
        // Remove the item id prefix from the key
        String resourceKey = key.replace(itemId + "" + STRINGS[19] + "", "");
        
        resourceKey = resourceKey.replace(STRINGS[17], "");
        
        // Drop the leading character
        if(resourceKey.startsWith(""))
        {
          resourceKey = resourceKey.substring(1, resourceKey.length());
        }
        
        ifr = getItemFileResource(resourceKey, itemId);      
        if(ifr != null)
          database.deleteItemFileResource(resourceKey, itemId);
        
        objectStore.delete(key);
      }
      updateResourcesSize(itemId);
    }
    catch(Exception e)
    {
      GWMacros.throwIfHE(e);
      throw new HttpException(STRINGS[18]);
    }
  }
  
  /**
   * This function just returns an item file resource with the specified key.
   * 
   * @param key
   * @param itemId
   * @return GWItemFileResource object corresponding to the item file resource.
   */
  public GWItemFileResource getItemFileResource(String key, String itemId)
  {
    GWItemFileResource itemResource = database.getItemFileResource(key, itemId);
    return itemResource;
  }
  
  /**
   * This function just returns information about the item file resources.
   * 
   * @param itemId
   * @param start
   * @param num
   * @return List of item file resources
   */
  public List<GWItemFileResource> getItemFileResources(String itemId, int start, int num)
  {
    List<GWItemFileResource> itemFileResources = null;
    
    try
    {
      itemFileResources = database.getItemFileResources(itemId, start, num);
    
      if(itemFileResources == null)
        throw new HttpException(404, STRINGS[26]);
    }
    catch(Exception e)
    {
      GWMacros.throwIfHE(e);
      throw new HttpException(STRINGS[27] + e.getMessage());
    }
    
    return itemFileResources;
  }
  
  /**
   * This returns an inputstream that can be used to read file content as a stream
   * 
   * @param file
   * @param itemId
   */
  public InputStream getItemFileResourceStream(String file, String itemId)
  {
    InputStream is = null;
    String key = itemId + "" + STRINGS[10] + "" + file;

    try
    {
      if (!objectStore.exists(key))
      {
        throw new HttpException(404, STRINGS[13]);
      }
      is = objectStore.getAsInputStream(key);
    } 
    catch (HttpException e)
    {
      log.info(STRINGS[11] + key);
      throw e;
    } catch (Exception e)
    {
      log.error(STRINGS[9] + key, e);
      throw new HttpException(STRINGS[12]);
    }
    
    return is;
  }

  /**
   * This returns the ETag of an item file resource, or null if there is none.
   * 
   * @param file
   * @param itemId
   */
  public String getItemFileResourceEtag(String file, String itemId)
  {
    String eTag = null;
    
    try
    {
      GWItemFileResource itemFileResource = getItemFileResource(file, itemId);
      if(itemFileResource != null)
        eTag = itemFileResource.computeETag();
    } 
    catch (Exception e)
    {
      log.error(STRINGS[31], e);
      throw new HttpException(STRINGS[32]);
    }
    
    return eTag;
  }
  
  /**
   * Save an individual resource in the object store and the item's database entry.
   * 
   * @param key
   * @param resource
   * @param itemId
   */
  private void saveResource(String key, File resource, String itemId)
  {
    try
    {
      if(scanForAntiVirus)
      {
        virusScanner.scan(resource);
      }
      
      String objectKey = key + "" + resource.getName();
      
      // Remove the item id prefix from the key
      String resourceKey = objectKey.replace(itemId + "" + STRINGS[2] + "", "");
      
      resourceKey = resourceKey.replace(STRINGS[0], "");
      
      // Drop the leading character
      if(resourceKey.startsWith(""))
      {
        resourceKey = resourceKey.substring(1, resourceKey.length());
      }
      
      // Delete the current db entry if it exists first
      if(getItemFileResource(resourceKey, itemId) != null)
        database.deleteItemFileResource(resourceKey, itemId);
      
      // Create the item file resource db entry, first
      GWItemFileResource ifr = new GWItemFileResource();
      ifr.setItemId(itemId);
      ifr.setKey(resourceKey);
      ifr.setSize(resource.length());
      
      database.createItemFileResource(ifr);
      
      try
      {
        objectStore.put(objectKey, FileUtils.openInputStream(resource));  
      }
      catch(Exception e)
      {
        // Remove the db entry as well
        database.deleteItemFileResource(resourceKey, itemId);
        throw e;
      }
    }
    catch(Exception e)
    {
      throw new HttpException(STRINGS[1], e);
    }
  }

  /**
   * Extract resource archives
   * 
   * @param resourcePath
   * @param archive
   * @param itemId
   */
  private void extractArchive(String resourcePath, File archive, String itemId)
  {
    File extractedDir = null;
    try
    {
      String folderPath = tempDir + resourcePath;
      extractedDir = new File(folderPath);
      extractedDir.mkdirs();
      
      PkgCallbacks callbacks = new PkgCallbacks();
      callbacks.registerDirectoryCallback("", new ArchiveEntryWriter(folderPath, itemResourceFileTypes, itemResourceSizeLimit));
      
      pkgReader.decompress(archive, callbacks);
      
      if(scanForAntiVirus)
      {
        virusScanner.scan(extractedDir);
      }
      
      uploadDirToObjectStore(extractedDir, itemId);
    }
    catch(Exception e)
    {
      throw new HttpException(STRINGS[28] + e.getMessage());
    }
    finally
    {         
      try
      {
        ContentUtil.deleteDirectory(extractedDir);
      }
      catch (Exception e)
      {
        log.warn(STRINGS[29] + extractedDir + "",  e);
      }
    }
  }
  
  /**
   * Upload every file under the folder to the object store, descending into subfolders.
   * 
   * @param folderPath
   * @param itemId
   * @throws Exception
   */
  public void uploadDirToObjectStore(File folderPath, String itemId) throws Exception
  {
    if(folderPath == null || GWUtil.isEmpty(itemId))
      throw new Exception(STRINGS[8]);

    File[] files = folderPath.listFiles();
    for(int i = 0; i < files.length; i++)
    {
      if(files[i].isDirectory())
      {
        uploadDirToObjectStore(files[i], itemId);
      }
      else
      {
        saveFileEntry(files[i], itemId);
      }
    }
  }
  
  /**
   * Save a single file entry.
   * 
   * @param file
   * @param itemId
   * @throws ObjectStoreException
   */
  private void saveFileEntry(File file, String itemId) throws ObjectStoreException
  {
    String fileLocation = file.getAbsolutePath().replace('\\', '/').replaceAll(tempDir.replace('\\', '/') + "", "");
    String key = fileLocation.replace(itemId + "" + STRINGS[34] + "", "");
    
    key = key.replace(STRINGS[33], "");
    
    // Drop the leading character
    if(key.startsWith(""))
    {
      key = key.substring(1, key.length());
    }
    
    if(getItemFileResource(key, itemId) != null)
      database.deleteItemFileResource(key, itemId);
    
    // Create the item file resource db entry, first
    GWItemFileResource ifr = new GWItemFileResource();
    ifr.setItemId(itemId);
    ifr.setKey(key);
    ifr.setSize(file.length());
    
    database.createItemFileResource(ifr);
    
    objectStore.put(fileLocation, file);
  }
  
  /**
   * Updates the resource size of the item in the db.
   * 
   * @param itemId
   */
  private void updateResourcesSize(String itemId)
  {
    long size = database.getItemFileResourcesSize(itemId);    
    database.updateItemResourcesSize(itemId, size);
  }
  
  /**
   * Utility class for extracting archive resources
   */
  private static class ArchiveEntryWriter implements PkgEntryCallback
  {
    private final String rootPath;
    
    private final String[] allowedTypes;
    
    private final int sizeLimit;
    
    // Encoded string table, decoded once when the class is loaded
    private static final String[] ENTRY_STRINGS;
    
    static
    {
      String[] encoded = { "", "", "", "" };
      ENTRY_STRINGS = new String[encoded.length];
      for(int i = 0; i < encoded.length; i++)
      {
        ENTRY_STRINGS[i] = decode(encoded[i]);
      }
    }
    
    /**
     * Decodes an entry of the string table with a rolling XOR mask.
     */
    private static String decode(String encoded)
    {
      char[] chars = encoded.toCharArray();
      for(int i = 0; i < chars.length; i++)
      {
        int mask;
        switch(i % 5)
        {
          case 0:
            mask = 106;
            break;
          case 1:
            mask = 84;
            break;
          case 2:
            mask = 21;
            break;
          case 3:
            mask = 20;
            break;
          default:
            mask = 89;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
    }
    
    public ArchiveEntryWriter(String fpath, String[] itemResourceFileTypes, int itemResourceSizeLimit)
    {
      this.rootPath = fpath;
      this.allowedTypes = itemResourceFileTypes;
      this.sizeLimit = itemResourceSizeLimit;
    }
    
    @Override
    public void processEntry(String filename, InputStream is)
    {
      try
      {
        if(!GWUtil.arrayContains(allowedTypes, GWUtil.getFileExtension(filename), true))
        {
          throw new HttpException(400, ENTRY_STRINGS[0]);
        }
        
        long size = is.available();
        
        if(size > sizeLimit)
        {
          throw new HttpException(400, ENTRY_STRINGS[3]);          
        }
        
        File root = new File(rootPath).getCanonicalFile();
        File outfile = new File(rootPath, filename).getCanonicalFile();
        if(outfile.equals(root) || !outfile.toPath().startsWith(root.toPath()))
        {
          throw new HttpException(400, "Invalid file name: " + filename);
        }
        outfile.getParentFile().mkdirs();
        
        ReadWriteUtil.writeToFileNoInputStreamClose(is, outfile.getPath());
      }
      catch(Exception e)
      {
        log.error(ENTRY_STRINGS[2], e);
        GWMacros.throwIfHE(e);
        throw new HttpException(ENTRY_STRINGS[1] + (e.getMessage() != null ? e.getMessage() : ""));
      }
    }
  }
  
  public void setObjectStore(IObjectStore objectStore)
  {
    this.objectStore = objectStore;
  }

  public void setVirusScanner(VirusScanner virusScanner)
  {
    this.virusScanner = virusScanner;
  }

  public void setTempDir(String tempDir)
  {
    this.tempDir = tempDir;
  }

  public void setScanForAntiVirus(boolean scanForAntiVirus)
  {
    this.scanForAntiVirus = scanForAntiVirus;
  }
  
  public void setPkgReader(PkgReader pkgReader)
  {
    this.pkgReader = pkgReader;
  }
  
  public void setItemResourceTypes(String itemResourceTypes)
  {
    String[] allowedTypes = null;
    
    try
    {
      allowedTypes = itemResourceTypes != null ? itemResourceTypes.split("") : null;
    }
    catch(HttpException e)
    {
      throw e;
    }
    
    this.itemResourceFileTypes = allowedTypes;
  }
  
  public void setItemResourceSizeLimit(int itemResourceSizeLimit)
  {
    this.itemResourceSizeLimit = itemResourceSizeLimit * 1024;
  }

  public void setDatabase(GWDatabase database)
  {
    this.database = database;
  }
}
