/*
 * Writes values into a GwIndexDocument as index fields and reads them back as strings, sets,
 * dates, extents and item types. Writers choose between one analyzed field holding a joined list
 * and one unanalyzed field per value, and the readers mirror this by splitting a single stored
 * value or by collecting every field of a name. Separators and the date format come from
 * lookupStrings, which the static initializer fills when the class loads, before any method can
 * run. Parsers return null or a default rather than throwing on malformed input.
 */
package com.esri.gw.search;

import com.esri.gw.data.GWItemType;
import com.esri.gw.index.common.FieldIndexingType;
import com.esri.gw.index.common.FieldStoreType;
import com.esri.gw.index.common.GwIndexDocument;
import com.esri.gw.index.common.GwIndexField;
import com.esri.gw.index.common.GwNestedIndexField;
import com.esri.gw.index.common.IndexFieldItf;
import com.esri.gw.util.GWUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SearchUtil {
  /**
   * The field is always stored, and tokenized picks ANALYZED versus NOT_ANALYZED indexing. Nothing
   * is added and false is returned when GWUtil.isEmpty reports the value empty.
   */
  public static boolean addField(String fname, String value, GwIndexDocument doc, boolean tokenized) {
    if (!GWUtil.isEmpty(value)) {
      doc.add(new GwIndexField(fname, value,
          FieldStoreType.YES, tokenized ? FieldIndexingType.ANALYZED
                                        : FieldIndexingType.NOT_ANALYZED));
      return true;
    }
    return false;
  }
  
  /**
   * Defaults to an analyzed field.
   */
  public static boolean addField(String fname, String value, GwIndexDocument doc) {
    return addField(fname, value,doc, true);
  }
  
  /**
   * Adds one unanalyzed field per element, so a name can repeat in the document. Empty elements
   * are skipped by addField, yet the result is true whenever the array has at least one element,
   * even if nothing was added.
   */
  public static boolean addUntokenizedArrayField(String fname, String[] vals, GwIndexDocument doc) {
    if (vals != null&&vals.length>0) {
      for (String x:vals) {
        addField(fname, x,doc, false);
      }
      return true;
    }
    return false;
  }
  
  public static boolean addUntokenizedCollectionField(String fname, Collection<String> vals, GwIndexDocument doc) {
    // A null collection becomes a null array and so yields false.
    return addUntokenizedArrayField(fname, vals==null?null:vals.toArray(new String[0]), doc);
  }
  
  public static boolean addTokenizedCollectionField(String fname, Collection<String> vals, GwIndexDocument doc) {
    return addTokenizedArrayField(fname, vals==null?null:vals.toArray(new String[0]), doc);
  }
  
  public static boolean addTokenizedArrayField(String fname, String[] vals, GwIndexDocument doc) {
    if (vals != null&&vals.length>0) {
      // All values collapse into one analyzed field joined with lookupStrings[2];
      // tokenizedFieldValues later splits the stored value on lookupStrings[3].
      return addField(fname, GWUtil.join(vals, lookupStrings[2]),doc);
    }
    return false;
  }
  
  public static boolean addExtentField(String fname, double[] ext, GwIndexDocument doc) {
    // A null array or fewer than four values adds nothing; longer arrays are written in full.
    int l = ext == null ? 0 : ext.length;
    if (l < 4) {
      return false;
    }
    String[] vals = new String[l];
    for (int i = 0; i < l; i++) {
      vals[i] = Double.toString(ext[i]);
    }
    return addField(fname, GWUtil.join(vals, ""),doc, false);
  }
  
  public static boolean addDateField(String fname, Date dt, GwIndexDocument doc) {
    if (dt == null) {
      return false;
    } else {
      // The milliseconds are formatted with a pattern built from lookupStrings[1] followed by 19,
      // the digit count of Long.MAX_VALUE; toDate reads such a string back with Long.parseLong.
      long d = GWUtil.datemillis(dt);
      return addField(fname,
          String.format(lookupStrings[1]+Long.toString(Long.MAX_VALUE).length()+"",d),doc,false);
    }
  }
  
  public static boolean addNestedField(String name, GwIndexDocument nesteddoc, GwIndexDocument parentdoc){
    // parentdoc is not checked, so a null parent with a valid name and nested document throws.
    if (GWUtil.isEmpty(name)||nesteddoc==null)
      return false;
    parentdoc.add(new GwNestedIndexField(name, nesteddoc));
    return true;
  }
  
  public static String[] untokenizedFieldValues(String fname, GwIndexDocument doc) {
    if (fname == null)
      return null;
    // Each stored field of the name contributes its stringValue in the document's order; no fields
    // gives null rather than an empty array.
    List<IndexFieldItf> fields = doc.getFields(fname);
    if (fields == null || fields.isEmpty())
      return null;
    List<String> vals =new ArrayList<String>();
    for (IndexFieldItf f:fields) {
        vals.add(f.stringValue());
    }
    return vals.toArray(new String[0]);
  }
  
  public static String[] tokenizedFieldValues(String fname, GwIndexDocument doc) {
    if (fname == null)
      return null;
    // Only the single value returned by doc.get is split, which matches fields written by
    // addTokenizedArrayField.
    String val = doc.get(fname);
    if (val == null)
      return null;
    return val.split(lookupStrings[3]);
  }
  
  public static Set<String> tokenizedFieldSet(String fname, GwIndexDocument doc){
    return toLinkedSet(tokenizedFieldValues(fname, doc));
  }
  
  public static Set<String> untokenizedFieldSet(String fname, GwIndexDocument doc){
    return toLinkedSet(untokenizedFieldValues(fname, doc));
  }
  
  private static Set<String> toLinkedSet(String[] src){
    // Null or empty input gives the immutable shared empty set; otherwise duplicates are dropped
    // and first-seen order kept, e.g. [a, b, a] gives {a, b}.
    if (src==null||src.length==0) return Collections.<String>emptySet();
    Set<String> linked_set = new LinkedHashSet<String>();
    for (String s:src){
      linked_set.add(s);
    }
    return linked_set;
  }
  
  public static boolean toBoolean(String val, boolean def) {
    if (val == null) {
      return def;
    }
    try {
      // Boolean.parseBoolean yields true only for "true" in any letter case and false for anything
      // else, so def applies only to null.
      return Boolean.parseBoolean(val);
    } catch (Exception ex) {
      // leave
    }
    return def;
  }
  
  public static Date toDate(String val) {
    if (val == null) {
      return null;
    }
    try {
      Date d = new Date();
      // The string must be epoch milliseconds; any parse failure gives null.
      d.setTime(Long.parseLong(val));
      return d;
      
    } catch (Exception ex) {
      // leave
    }
    return null;
  }
  
  public static double[] toExtent(String val) {
    if (val == null) {
      return null;
    }
    // Exactly four parts must result and each must parse as a double, otherwise null.
    String[] ss = val.split(lookupStrings[0]);
    if (ss.length!=4) {
      return null;
    }
    try {
      double[] ext = new double[4];
      ext[0] = Double.parseDouble(ss[0]);
      ext[1] = Double.parseDouble(ss[1]);
      ext[2] = Double.parseDouble(ss[2]);
      ext[3] = Double.parseDouble(ss[3]);
      return ext;
      
    } catch (Exception ex) {
      // leave
    }
    return null;
  }
  
  public static GWItemType toItemType(final String val) {
    if (val == null) {
      return GWItemType.file;
    }
    try {
      // Null or a name matching no GWItemType constant falls back to file; valueOf is case
      // sensitive.
      return GWItemType.valueOf(val);
    } catch (Exception ex) {
    }
    return GWItemType.file;
  }
  
  /**
   * Index 0 splits extents, 1 prefixes the date format, 2 joins tokenized values and 3 splits
   * them.
   */
  private static final String[] lookupStrings=new String[4];
  // decodes the XOR-masked lookup strings
  static{
    String[] src = new String[]{"","","",""};
    for (int srcIdx=0; srcIdx<src.length; srcIdx++){
      char[] src_chars = src[srcIdx].toCharArray();
      for (int chrIdx=0; chrIdx<src_chars.length; chrIdx++){
        // Each character is XORed with one of five fixed keys picked by its index modulo 5;
        // interning lets equal results share one instance.
        int chrIdxMod = chrIdx %5;
        char modChar;
        switch (chrIdxMod){
          case 0:
            modChar = 'u';
            break;
          case 1:
            modChar = 21;
            break;
          case 2:
            modChar = 28;
            break;
          case 3:
            modChar = 'g';
            break;
          default:
            modChar = 't';
        }
        src_chars[chrIdx] = (char)(src_chars[chrIdx]^modChar);
      }
      lookupStrings[srcIdx] = new String(src_chars).intern();
    }
  }

}
