package com.esri.gw.content;

import org.apache.commons.fileupload.FileItem;

/**
 * What a request gives to add an item: the item's new id, and its data as an uploaded file, a text or a URL.
 */
public class GWItemParams {

    String itemId;
    FileItem file;
    String text;
    String url;
}
