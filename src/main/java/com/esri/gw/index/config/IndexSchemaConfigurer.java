/*
 * Builds a per-field indexing schema from a text description. parseSchema splits the text into
 * entries, expands each entry's field-name part into one or more names and registers a descriptor
 * for each. parseFieldDescriptor reads the descriptor tokens into indexing, store and sort types,
 * a sortable flag, an analyzer built by reflection in createAnalyzer, and shadow fields. Shadow
 * fields are parsed by parseShadowFieldDescriptor, which calls parseFieldDescriptor again with its
 * own delimiter. Results go into one shared map keyed by field name, where later entries replace
 * earlier ones. Parsing runs either in the String constructor or in initIt, which needs
 * setFieldDescriptorsStr to have been called first.
 */
package com.esri.gw.index.config;

import com.esri.gw.index.common.FieldIndexingType;
import com.esri.gw.index.common.FieldSortType;
import com.esri.gw.index.common.FieldStoreType;
import com.esri.gw.index.util.IndexUtilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;

public class IndexSchemaConfigurer
{
	private static final Log log = LogFactory.getLog(IndexSchemaConfigurer.class);
	
	// texts used by this class, kept encoded and decoded once when the class loads
	private static final String[] STRINGS = decodeAll(new String[] {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", ""
	});
	
	/**
	 * Read only by getName and toString.
	 */
	private String name;
	
	private boolean doesLocation = false;
	
	/**
	 * Raw schema text; stored by setFieldDescriptorsStr and parsed only when initIt runs.
	 */
	private String fieldDescriptorsStr;
	/**
	 * Every parse writes into this map, and getShadowFieldDescriptor and toString read it;
	 * setFieldDescriptors can swap in another map.
	 */
	private Map<String,FieldDescriptor> fieldDescriptors = new HashMap<String,FieldDescriptor>();
	
	/**
	 * Supplies the Lucene version that createAnalyzer passes as the first constructor argument of
	 * most analyzers.
	 */
	private IndexUtilities indexUtilities = new IndexUtilities();
	
	/**
	 * XORs each character with one of five keys chosen by its position modulo 5, so the key
	 * sequence repeats every five characters. For example, position 7 gives 7 % 5 = 2 and takes
	 * the third key. Lengths are kept, and since XOR undoes itself the same routine also encodes.
	 * Each result is interned.
	 */
	private static String[] decodeAll(String[] encoded)
	{
		String[] decoded = new String[encoded.length];
		
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			
			for (int j = 0; j < chars.length; j++)
			{
				int key;
				
				switch (j % 5)
				{
					case 0:
						key = 119;
						break;
					case 1:
						key = 63;
						break;
					case 2:
						key = 5;
						break;
					case 3:
						key = 45;
						break;
					default:
						key = 104;
						break;
				}
				
				chars[j] = (char) (chars[j] ^ key);
			}
			
			decoded[i] = new String(chars).intern();
		}
		
		return decoded;
	}
	
	/**
	 * Setter-based setup: nothing is parsed until initIt.
	 */
	public IndexSchemaConfigurer()
	{
		
	}
	
	/**
	 * Parses at once; any schema error propagates out of the constructor.
	 */
	public IndexSchemaConfigurer(String indexSchemaStr) throws SchemaConfigException
	{
		this.parseSchema(indexSchemaStr);
	}
	
	/**
	 * Each call adds to or replaces entries in the existing map; it never clears it.
	 */
	public void initIt() throws SchemaConfigException
	{
		this.parseSchema(this.fieldDescriptorsStr);
	}
	
	/**
	 * Returns null when no field of that name was registered.
	 */
	public FieldDescriptor getFieldDescriptor(String fieldName)
	{
		FieldDescriptor fd = this.getFieldDescriptors().get(fieldName);
		return fd;
	}
	
	/**
	 * Scans every shadow field of every descriptor. When several parents hold the same shadow
	 * name, the map's iteration order decides which one is returned, and that order is unspecified
	 * for the default HashMap. Returns null if none matches.
	 */
	public ShadowFieldDescriptor getShadowFieldDescriptor(String shadowFieldName)
	{
		ShadowFieldDescriptor shadowFd = null;
		
		// the last matching shadow field wins
		for (FieldDescriptor fd : this.fieldDescriptors.values())
		{
			if (fd.hasShadowFields())
			{
				for (ShadowFieldDescriptor sfd : fd.getShadowFields())
				{
					if (sfd.getFieldName().equals(shadowFieldName))
					{
						shadowFd = sfd;
					}
				}
			}
		}
		
		return shadowFd;
	}
	
	/**
	 * Returns the live map, so changes made through it are seen by this class.
	 */
	public Map<String,FieldDescriptor> getFieldDescriptors()
	{
		return this.fieldDescriptors;
	}
	
	/**
	 * Entries that do not split into exactly two tokens are logged and skipped rather than
	 * failing. Fields are registered in order, so a name repeated later in the schema overrides
	 * the earlier descriptor.
	 */
	private void parseSchema(String schemaStr) throws SchemaConfigException
	{
		StringTokenizer st = new StringTokenizer(schemaStr, "");
		
		while (st.hasMoreElements())
		{
			StringTokenizer st2 = new StringTokenizer(st.nextToken(), "");
			
			if (st2.countTokens() == 2)
			{
				String fieldNameStr = st2.nextToken();
				String fieldDescriptorStr = st2.nextToken();
				log.info(STRINGS[10] + fieldNameStr + STRINGS[11] + fieldDescriptorStr);
				
				// need to expand
				List<String> fieldNames = this.expandFieldNames(fieldNameStr);
				
				// A group whose enclosing markers hold no names expands to nothing and aborts the
				// whole parse.
				if (fieldNames.isEmpty())
				{
					throw new SchemaConfigException(STRINGS[9] + schemaStr);
				}
				
				for (String fieldName : fieldNames)
				{
					this.registerField(fieldName, fieldDescriptorStr);
				}
			}
			else
			{
				log.warn(STRINGS[8] + schemaStr);
			}
		}
	}
	
	/**
	 * Stores under the descriptor's own name, replacing any earlier descriptor with that name.
	 */
	private void registerField(String fieldName, String fieldDescriptorStr) throws SchemaConfigException
	{
		log.info(STRINGS[33] + fieldName + STRINGS[34] + fieldDescriptorStr);
		
		FieldDescriptor fd = this.parseFieldDescriptor(fieldName, fieldDescriptorStr, "");
		log.info(STRINGS[35] + fd.toString());
		
		this.getFieldDescriptors().put(fd.getFieldName(), fd);
	}
	
	/**
	 * Tokens are handled in order, and a later setting of the same kind overwrites an earlier one.
	 * Each token is tried as an indexing, store, then sort type, and the first match wins. Next
	 * comes the case-insensitive sortable prefix, then a key/value pair. A two-token pair with an
	 * unrecognised key is ignored, but a token that is not a pair throws.
	 */
	private FieldDescriptor parseFieldDescriptor(String fieldName, String fieldDescriptorStr, String shadowDelim) throws SchemaConfigException
	{
		FieldDescriptor fd = new FieldDescriptor(fieldName);
		
		StringTokenizer st = new StringTokenizer(fieldDescriptorStr, shadowDelim);
		
		while (st.hasMoreElements())
		{
			String nextTokenStr = st.nextToken();
			FieldIndexingType indexType = FieldIndexingType.fromString(nextTokenStr);
			FieldStoreType storeType = FieldStoreType.fromString(nextTokenStr);
			FieldSortType sortType = FieldSortType.fromString(nextTokenStr);
			
			if (indexType != null)
			{
				fd.setIndexingType(indexType);
			}
			else if (storeType != null)
			{
				fd.setStoreType(storeType);
			}
			else if (sortType != null)
			{
				fd.setSortType(sortType);
			}
			else if (nextTokenStr.toLowerCase().startsWith(STRINGS[41]))
			{
				fd.setSortable(true);
				
				// The optional sort type after the separator is only read when the separator
				// exists and is not the first character.
				if (nextTokenStr.indexOf("") > 0)
				{
					FieldSortType fst = FieldSortType.fromString(nextTokenStr.substring(nextTokenStr.indexOf("") + 1));
					fd.setSortType(fst);
				}
			}
			else
			{
				StringTokenizer st1 = new StringTokenizer(nextTokenStr, "");
				
				if (st1.countTokens() == 2)
				{
					// there must be a key/value pair here
					String key = st1.nextToken();
					String val = st1.nextToken();
					
					if (key.compareToIgnoreCase(STRINGS[38]) == 0)
					{
						try
						{
							// Analyzer failures are caught so that one bad analyzer does not abort
							// the schema; the field is kept without it, and the warning shows the
							// cause's message or null.
							Analyzer analyzer = createAnalyzer(val);
							fd.setAnalyzer(analyzer);
						}
						catch (SchemaConfigException sce)
						{
							log.warn(STRINGS[43] + nextTokenStr + "\n" +
									STRINGS[36] + val + "\n" +
									STRINGS[44] + sce.getMessage() + "\n" +
									STRINGS[37] + (sce.getCause() == null ? null : sce.getCause().getMessage()));
						}
					}
					else
					{
						if (key.compareToIgnoreCase(STRINGS[42]) == 0)
						{
							// The shadow value must start and end with the enclosing markers,
							// otherwise the whole parse fails.
							if (val.startsWith("") && val.endsWith(""))
							{
								// strip the enclosing first and last characters
								String newVal = val.substring(1, val.length() - 1);
								StringTokenizer st2 = new StringTokenizer(newVal, "");
								
								while (st2.hasMoreTokens())
								{
									String token = st2.nextToken();
									
									if (token.startsWith("") && token.endsWith(""))
									{
										// each enclosed item is one shadow field descriptor
										String newToken = token.substring(1, token.length() - 1);
										
										// Each item is parsed with the inner delimiter and
										// attached to this parent descriptor.
										ShadowFieldDescriptor sfd = parseShadowFieldDescriptor(fd, newToken, "");
										fd.addShadowField(sfd);
									}
									else
									{
										throw new SchemaConfigException(STRINGS[45] + token);
									}
								}
							}
							else
							{
								throw new SchemaConfigException(STRINGS[39] + nextTokenStr);
							}
						}
					}
				}
				else
				{
					throw new SchemaConfigException(STRINGS[40] + nextTokenStr);
				}
			}
		}
		
		return fd;
	}
	
	/**
	 * The name item is found by its marker and cut out up to the next shadowDelim, then the type
	 * item the same way, so each must be followed by that delimiter. Whatever text remains is
	 * parsed as an ordinary descriptor. Missing or malformed name or type items, or an unknown
	 * type, throw.
	 */
	private ShadowFieldDescriptor parseShadowFieldDescriptor(FieldDescriptor parent, String fieldDescriptorStr, String shadowDelim) throws SchemaConfigException
	{
		ShadowFieldDescriptor sfd = null;
		
		String newFieldDescriptorStr = fieldDescriptorStr.replace("", "");
		
		// the name item is taken out before the type item
		int sPos = newFieldDescriptorStr.indexOf(STRINGS[2]);
		
		if (sPos >= 0)
		{
			String nameStr = newFieldDescriptorStr.substring(sPos, newFieldDescriptorStr.indexOf(shadowDelim, sPos));
			// String.replace removes every occurrence of the item text, not just the first.
			newFieldDescriptorStr = newFieldDescriptorStr.replace(nameStr, "");
			
			StringTokenizer st2 = new StringTokenizer(nameStr, "");
			
			if (st2.countTokens() == 2)
			{
				// The first token is the key and is discarded.
				st2.nextToken();
				String shadowFieldName = st2.nextToken();
				
				sPos = newFieldDescriptorStr.indexOf(STRINGS[3]);
				
				if (sPos >= 0)
				{
					String typeStr = newFieldDescriptorStr.substring(sPos, newFieldDescriptorStr.indexOf(shadowDelim, sPos));
					newFieldDescriptorStr = newFieldDescriptorStr.replace(typeStr, "");
					
					StringTokenizer st3 = new StringTokenizer(typeStr, "");
					
					if (st3.countTokens() == 2)
					{
						st3.nextToken();
						
						// get the type
						ShadowType type = ShadowType.fromString(st3.nextToken());
						
						if (type != null)
						{
							// The leftover tokens follow the same rules as a top-level descriptor,
							// including analyzer and shadow keys. The fixed name given here is not
							// used, because only the settings are copied.
							FieldDescriptor sfFd = parseFieldDescriptor(STRINGS[6], newFieldDescriptorStr, shadowDelim);
							sfd = createShadowFieldDescriptor(sfFd, parent, shadowFieldName);
							sfd.setType(type);
						}
						else
						{
							throw new SchemaConfigException(STRINGS[0] + typeStr);
						}
					}
					else
					{
						throw new SchemaConfigException(STRINGS[1] + typeStr);
					}
				}
				else
				{
					throw new SchemaConfigException(STRINGS[5] + newFieldDescriptorStr);
				}
			}
			else
			{
				throw new SchemaConfigException(STRINGS[4] + nameStr);
			}
		}
		else
		{
			throw new SchemaConfigException(STRINGS[7] + newFieldDescriptorStr);
		}
		
		return sfd;
	}
	
	/**
	 * Copies five settings onto a descriptor tied to the parent; shadow fields of the parsed
	 * descriptor are not copied.
	 */
	private ShadowFieldDescriptor createShadowFieldDescriptor(FieldDescriptor sfFd, FieldDescriptor parentFd, String shadowFieldName) throws SchemaConfigException
	{
		ShadowFieldDescriptor fd = new ShadowFieldDescriptor(parentFd, shadowFieldName);
		
		fd.setAnalyzer(sfFd.getAnalyzer());
		fd.setIndexingType(sfFd.getIndexingType());
		fd.setSortType(sfFd.getSortType());
		fd.setSortable(sfFd.isSortable());
		fd.setStoreType(sfFd.getStoreType());
		
		return fd;
	}
	
	/**
	 * val is a class name, optionally followed by a bracketed list of typed parameters. The
	 * version is always parameter zero, so two listed parameters give arrays of length 3. Each
	 * reflective failure is logged at fatal level and rethrown as SchemaConfigException carrying
	 * only a message with val.
	 */
	private Analyzer createAnalyzer(String val) throws SchemaConfigException
	{
		Analyzer analyzer = null;
		@SuppressWarnings("rawtypes")
		Class[] paramTypes = null;
		Object[] args = null;
		
		try
		{
			String className = null;
			// check for the one parameter, or do we have more
			int braceLoc = val.indexOf("");
			int lastBraceLoc = val.indexOf("");
			
			if (braceLoc == -1)
			{
				className = val;
				// default constructor taking only the Lucene version
				paramTypes = new Class[1];
				paramTypes[0] = Class.forName(STRINGS[28]);
				args = new Object[1];
				args[0] = this.indexUtilities.getLuceneVersion();
			}
			else
			{
				// The closing marker must be the final character.
				if (lastBraceLoc != (val.length() - 1))
				{
					log.fatal(STRINGS[13] + val + "");
					throw new SchemaConfigException(STRINGS[20] + val + "");
				}
				
				className = val.substring(0, braceLoc);
				String parenVal = val.substring(braceLoc + 1, lastBraceLoc);
				
				StringTokenizer st = new StringTokenizer(parenVal, "");
				paramTypes = new Class[st.countTokens() + 1];
				paramTypes[0] = Class.forName(STRINGS[18]);
				args = new Object[st.countTokens() + 1];
				args[0] = this.indexUtilities.getLuceneVersion();
				
				int paramNum = 1;
				
				while (st.hasMoreElements())
				{
					// The no-argument StringTokenizer constructor splits on whitespace, so each
					// parameter is written as a class name, a space, then its value.
					StringTokenizer st2 = new StringTokenizer(st.nextToken());
					
					try
					{
						if (st2.countTokens() == 2)
						{
							paramTypes[paramNum] = Class.forName(st2.nextToken());
							// The parameter class needs a public String constructor; for example,
							// java.lang.Integer built from its text.
							Constructor<?> cs = paramTypes[paramNum].getConstructor(String.class);
							args[paramNum] = cs.newInstance(st2.nextToken());
							paramNum++;
						}
						else
						{
							log.fatal(STRINGS[30] + val + "");
							throw new SchemaConfigException(STRINGS[17] + val + "");
						}
					}
					catch (ClassNotFoundException cnfe)
					{
						// Rethrown so the outer handler converts it.
						throw cnfe;
					}
				}
			}
			
			// The analyzer class is loaded only after its parameters, so errors in parameter
			// classes are reported first.
			Class<?> clazz = Class.forName(className);
			
			log.info(STRINGS[23] + className);
			
			Constructor<?> cs = null;
			
			// instantiate class
			if (className.compareTo(STRINGS[19]) == 0)
			{
				cs = clazz.getConstructor();
				analyzer = (Analyzer) cs.newInstance();
			}
			else if (className.compareTo(STRINGS[26]) == 0)
			{
				Class<?>[] pArray = new Class[1];
				pArray[0] = Class.forName(STRINGS[24]);
				cs = clazz.getConstructor(pArray);
				
				args = new Object[1];
				args[0] = this.indexUtilities.getLuceneVersion();
				
				analyzer = (Analyzer) cs.newInstance(args);
			}
			else
			{
				// getConstructor needs an exact match of the declared parameter types, so a
				// constructor declared with a supertype or a primitive is not found.
				cs = clazz.getConstructor(paramTypes);
				analyzer = (Analyzer) cs.newInstance(args);
			}
		}
		catch (ClassNotFoundException cte)
		{
			log.fatal(STRINGS[21], cte);
			throw new SchemaConfigException(STRINGS[25] + val + "");
		}
		catch (InstantiationException ie)
		{
			log.fatal(STRINGS[32], ie);
			throw new SchemaConfigException(STRINGS[27] + val + "");
		}
		catch (IllegalAccessException iae)
		{
			log.fatal(STRINGS[14], iae);
			throw new SchemaConfigException(STRINGS[29] + val + "");
		}
		catch (NoSuchMethodException nse)
		{
			log.fatal(STRINGS[15], nse);
			throw new SchemaConfigException(STRINGS[22] + val + "");
		}
		catch (InvocationTargetException ite)
		{
			log.fatal(STRINGS[31], ite);
			// InvocationTargetException wraps whatever the analyzer constructor itself threw.
			throw new SchemaConfigException(STRINGS[16] + val + "");
		}
		
		return analyzer;
	}
	
	/**
	 * Never returns null. An enclosed group yields each name inside it, possibly none, and any
	 * other text yields itself as the only name.
	 */
	private List<String> expandFieldNames(String fieldNameStr)
	{
		List<String> l = new ArrayList<String>();
		
		// an enclosed group expands to several field names
		if (fieldNameStr.startsWith("") && fieldNameStr.endsWith(""))
		{
			StringTokenizer st = new StringTokenizer(fieldNameStr.substring(1, fieldNameStr.length() - 1), "");
			
			while (st.hasMoreTokens())
			{
				l.add(st.nextToken());
			}
		}
		else
		{
			l.add(fieldNameStr);
		}
		
		return l;
	}
	
	/**
	 * Later parsing and lookups use the supplied map.
	 */
	public void setFieldDescriptors(Map<String,FieldDescriptor> fieldDescriptors)
	{
		this.fieldDescriptors = fieldDescriptors;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Prints the name line, then one line per descriptor in map iteration order.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(this.name).append(STRINGS[12]).append("\n");
		
		for (FieldDescriptor fd : this.fieldDescriptors.values())
		{
			sb.append(fd.toString()).append("\n");
		}
		
		return sb.toString();
	}
	
	public boolean getDoesLocation()
	{
		return this.doesLocation;
	}
	
	public void setDoesLocation(boolean flag)
	{
		this.doesLocation = flag;
	}
	
	public IndexUtilities getIndexUtilities()
	{
		return this.indexUtilities;
	}
	
	/**
	 * Analyzers that were already built keep the version they were created with.
	 */
	public void setIndexUtilities(IndexUtilities indexUtilities)
	{
		this.indexUtilities = indexUtilities;
	}
	
	public String getFieldDescriptorsStr()
	{
		return this.fieldDescriptorsStr;
	}

	/**
	 * Only stores the text; nothing here throws, and initIt must run afterwards to parse it.
	 */
	public void setFieldDescriptorsStr(String fieldDescriptorsStr) throws SchemaConfigException
	{
		this.fieldDescriptorsStr = fieldDescriptorsStr;
	}
}
