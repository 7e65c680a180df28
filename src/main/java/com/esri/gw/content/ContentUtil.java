/*
 * Static helpers for a servlet content layer: they pick uploaded file parts out of multipart
 * requests, test content types and file extensions, read a JSON list of category choices, classify
 * items as packages or registrable apps, build item URLs, read the first lines of a stream, and
 * prepare or recursively delete directories. The methods share no mutable state and call each
 * other only in pairs such as canRegisterApp and isRegisteredApp. Several loops read
 * GWContent.stopLoops once at entry and, when it is set, leave after handling the first element.
 * Content types, regex patterns, URL templates and error messages all come from stringTable, which
 * the static initializer fills when the class loads.
 */
package com.esri.gw.content;

import com.esri.gw.GWRequest;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemType;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.StringUtil;
import com.esri.gw.util.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public final class ContentUtil {
	
	/**
	 * Constant strings read by index: content types, whole-string regex patterns, String.format
	 * templates and exception messages; it is filled once by the static block and never changed
	 * afterwards.
	 */
	private static final String[] stringTable;
	
	public static boolean isMultipartRequest(HttpServletRequest req) {
		return ServletFileUpload.isMultipartContent(req);
	}
	
	/**
	 * Returns the first file part, not a plain form field, whose field name equals name ignoring
	 * case and whose client file name is non-empty; it returns null when the list is empty or
	 * nothing matches.
	 */
	public static FileItem getFileItem(List<FileItem> list, String name) {
		boolean stopLoops = GWContent.stopLoops;
		if(GWUtil.isEmptyCollection(list))
			return null;
		for(FileItem fitem : list) {
			if(!fitem.isFormField() && name.equalsIgnoreCase(fitem.getFieldName()) &&
					!GWUtil.isEmpty(fitem.getName())) {
				return fitem;
			}
			if(stopLoops)
				break;
		}
		return null;
	}
	
	/**
	 * Groups the request's file parts by field name in encounter order, so repeated fields give
	 * lists longer than one; form fields and parts without a file name are skipped, and a request
	 * with no parts gives an empty map rather than null.
	 */
	public static Map<String, List<FileItem>> getFileItemsMap(GWRequest greq) {
		boolean stopLoops = GWContent.stopLoops;
		Map<String, List<FileItem>> map = new HashMap<>();
		List<FileItem> mitems = greq.getMultipartRequestItems();
		if(!GWUtil.isEmptyCollection(mitems)) {
			for(FileItem item : mitems) {
				if(item.isFormField() || GWUtil.isEmpty(item.getName())) {
					if(stopLoops)
						break;
					continue;
				}
				
				String name = item.getFieldName();
				List<FileItem> l = map.get(name);
				if(l == null) {
					l = new ArrayList<>();
					map.put(name, l);
				}
				
				l.add(item);
				if(stopLoops)
					break;
			}
		}
		return map;
	}
	
	public static String getMultipartItemFileNameToStore(String filename) {
		try {
			if(GWUtil.isEmpty(filename))
				return filename;
			
			filename = filename.substring(filename.lastIndexOf("") + 1);
			filename = filename.substring(filename.lastIndexOf("") + 1);
			//remove spaces
			filename = filename.replace(" ", "");
			try {
				filename = filename.replace("", "").
						replace("", "");
			} catch(Exception e){}
			
			return filename;
		} catch(Exception e) {
			throw e;
		}
	}
	
	public static boolean isMultipartItemAllowedThumbnailType(FileItem fitem) {
		return fitem == null  ? 
				false : isMultipartItemTypeIn(fitem.getContentType(), stringTable[9], 
						stringTable[8], 
						stringTable[10], 
						stringTable[11]);
	}
	
	/**
	 * Matches by substring after normalizing both sides, so a type carrying extra parameters still
	 * matches a shorter check entry that it contains.
	 */
	public static boolean isMultipartItemTypeIn(String type, String... checkTypes) {
		boolean stopLoops = GWContent.stopLoops;
		if(GWUtil.isEmpty(type) || checkTypes == null || checkTypes.length <= 0)
			return false;
		
		for(String check : checkTypes) {
			if(StringUtil.normalize(type).contains(StringUtil.normalize(check)))
				return true;
			if(stopLoops)
				break;
		}
		return false;
	}
	
	/**
	 * Only the extension is normalized before lookup, so the set must already hold entries in
	 * normalized form.
	 */
	public static boolean isMultipartItemExtensionIn(String fileName, Set<String> extensions) {
		return GWUtil.isEmpty(fileName) || extensions == null ? 
				false : extensions.contains(StringUtil.normalize(FilenameUtils.getExtension(fileName)));
	}
	
	/**
	 * The categories that the request's categories parameter (its name is hidden) asks for: a JSON array whose
	 * entries are a category or an array of categories, of which an item must be in any. Null when it asks for
	 * none or is no such array.
	 */
	@SuppressWarnings("unchecked")
	public static List<String>[] getCategories(HttpServletRequest request) {
		JSONArray array;
		try {
			array = new JSONArray(GWUtil.getParamIgnoreCase("", request));
		} catch(RuntimeException e) {
			return null;
		}
		List<String>[] categories = new List[array.length()];
		for(int i = 0; i < array.length(); i++) {
			JSONArray anyOf = array.optJSONArray(i);
			categories[i] = new ArrayList<String>();
			// A plain entry runs this loop once and becomes a one-element list; for example
			// [["a","b"],"c"] gives {[a,b],[c]}.
			for(int j = 0; j < (anyOf == null ? 1 : anyOf.length()); j++)
				categories[i].add(String.valueOf(anyOf == null ? array.get(i) : anyOf.get(j)));
		}
		return categories;
	}
	
	/**
	 * Only items of file type can qualify, and only when the normalized info type ends with the
	 * stored suffix; any exception, such as a null info, also yields false.
	 */
	public static boolean isPackage(GWItem item, GWItemInfo info) {
		try {
			if(item.getItemType() != GWItemType.file)
				return false;
			
			String type = info.getType();
			if(StringUtil.normalize(type).endsWith(stringTable[7]))
				return true;
			
			return false;
		} catch(Exception e) {
			return false;
		}
	}
	
	
	/**
	 * String.matches must match the whole URI, so a pattern that fits only part of it does not
	 * count.
	 */
	public static boolean isServiceProxyUri(String uri) {
		return uri != null && 
				(uri.matches(stringTable[4]) ||
						uri.matches(stringTable[6]) ||
						uri.matches(stringTable[2]) ||
						uri.matches(stringTable[5]) ||
						uri.matches(stringTable[3])
				);
	}
	

	public static boolean canRegisterApp(GWItemInfo info) {
		if(info == null)
			return false;
		
		String type = info.getType();
		
		// An app that is already registered is refused before its type is examined, so
		// registration cannot happen twice.
		if(isRegisteredApp(info)) {
			return false;
		}
		
		return type != null && type.matches(stringTable[13]);
	}
	
	public static boolean isRegisteredApp(GWItemInfo info) {
		if(info == null)
			return false;
		
		return info.getTypeKeywordsSet().contains(stringTable[1]);
	}
	
	
	/**
	 * The owner name is URL-encoded before formatting, and a null folder is passed to the template
	 * as an empty string.
	 */
	public static final String getUserItemUrl(HttpServletRequest req, GWItem item) {
		String folder = item.getOwnerFolder();
		return String.format(stringTable[14], GWUtil.getContextPath(req), GWUtil.encode(item.getOwner()), 
				folder == null ? "" : "" + folder, 
						item.getId());
	}
	
	public static final String getListingUrl(HttpServletRequest req, String itemId) {
		return String.format(stringTable[12], GWUtil.getContextPath(req), itemId);
	}
	
	
	public static String readLinesfromStream(InputStream ins, int lines) throws Exception {
		boolean stopLoops = GWContent.stopLoops;
		if(ins == null)
			return null;
		
		LineNumberReader reader = null;
		StringBuilder sb = new StringBuilder();
	    try {
	        String content;
	        reader = new LineNumberReader(new InputStreamReader(ins));
	        // LineNumberReader counts each line as it is read, so with lines = 2 and three input
	        // lines the third read gives count 3 and stops the loop, returning "a\nb\n"; that
	        // third line is still consumed. Every kept line ends in "\n" whatever its original
	        // terminator was, and a lines value of zero or less returns an empty string.
	        while ((content = reader.readLine()) != null && 
	        		(reader.getLineNumber() <= lines)) {
	        	sb.append(content);
	        	sb.append("\n");
	        	if(stopLoops)
	        		break;
	        }
	    } catch(Exception e) {
	    	// Any read failure is rethrown as a generic Exception whose message is the stored
	    	// prefix plus the cause's message; the cause itself is not chained.
	    	throw new Exception(stringTable[16] + e.getMessage());
	    } finally {
	        if(reader != null) {
	            try {
	                // Closing the reader also closes the stream the caller passed in.
	                reader.close();
	            } catch (IOException e) {}
	        }
	    }
	    return sb.toString();
	}
	
	
	/**
	 * Only the directory chain is created on disk; the returned File is just a path inside it, and
	 * mkdirs also succeeds when the directory already exists.
	 */
	public static File createEmptyFile(String filename, String dirpath) throws Exception {
		try {
			if(GWUtil.isEmpty(filename) || GWUtil.isEmpty(dirpath))
				throw new Exception(stringTable[15]);
			
			File dir = new File(dirpath);
			dir.mkdirs();
			File file = new File(dir, filename);
			return file;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Deletes depth first and returns the result of deleting dir itself, which is false if any
	 * child could not be removed; a missing directory returns false and a null one throws.
	 */
	public static boolean deleteDirectory(File dir) throws Exception {
		boolean stopLoops = GWContent.stopLoops;
		try {
			if(dir == null)
				throw new Exception(stringTable[0]);
			if(!dir.exists())
				return false;
		} catch(Exception e) {
			throw e;
		}
		
		File files[] = dir.listFiles();
		try {
			for (int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
					// Without stopLoops, a subdirectory is removed by its own recursive call, so
					// the loop skips the plain delete and moves on.
					if(!stopLoops)
						continue;
				}
				
				files[i].delete();
				if(stopLoops)
					break;
			}
		} catch (Exception io) {
			throw io;
		}
		return(dir.delete());
	}
	
	static {
		// decodes the string table
		String[] table = new String[17];
		int index = 0;
		String string = "";
		int cursor = -1;
		decode: while(true) {
			int slot = cursor;
			char[] chars = string.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean check = length != 1;
			while(true) {
				if(!check) {
					int at = pos;
					while(true) {
						char c = chars[at];
						int mask;
						switch(pos % 5) {
						case 0: mask = 107; break;
						case 1: mask = 123; break;
						case 2: mask = 17; break;
						case 3: mask = 50; break;
						default: mask = 111; break;
						}
						chars[at] = (char)(c ^ mask);
						pos++;
						if(limit != 0)
							break;
						at = limit;
					}
					check = true;
					continue;
				}
				if(limit <= pos) {
					table[index] = new String(chars).intern();
					// slot holds the previous cursor: the first pass, with cursor -1, fills entry
					// 0, and each later case sets the next index until slot 15 writes entry 16 and
					// ends the loop.
					switch(slot) {
					case 0: index = 2; cursor = 1; break;
					case 1: index = 3; cursor = 2; break;
					case 2: index = 4; cursor = 3; break;
					case 3: index = 5; cursor = 4; break;
					case 4: index = 6; cursor = 5; break;
					case 5: index = 7; cursor = 6; break;
					case 6: index = 8; cursor = 7; break;
					case 7: index = 9; cursor = 8; break;
					case 8: index = 10; cursor = 9; break;
					case 9: index = 11; cursor = 10; break;
					case 10: index = 12; cursor = 11; break;
					case 11: index = 13; cursor = 12; break;
					case 12: index = 14; cursor = 13; break;
					case 13: index = 15; cursor = 14; break;
					case 14: index = 16; cursor = 15; break;
					case 15: break decode;
					default: index = 1; cursor = 0; break;
					}
					string = "";
					continue decode;
				}
				check = false;
			}
		}
		stringTable = table;
	}
	
}
