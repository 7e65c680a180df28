package com.esri.gw.content;

import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWItemType;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Packages an item into a zip answer holding its data.
 */
public class GWItemPackager {

    protected GWContent content;
    protected GWDatabase database;

    /**
     * Writes the package of the item (the one given, else the one of that id, else the one the request names)
     * when it is public or the user can reach it, named after the item and the format (else the one the
     * request holds).
     */
    public void packageItem(HttpServletRequest req, HttpServletResponse res, String itemId, String username, String format, GWItem item) throws IOException {
        if (item == null) {
            itemId = itemId == null ? GWUtil.getParamIgnoreCase("", req) : itemId;
            GWMacros.throwBadRequestHE(GWUtil.isEmpty(itemId), "No item to package");
            item = content.getItem(itemId);
        }
        GWMacros.throwInvalidUrlHE(item == null || (item.getAccess() != GWItemAccess.Public
            && (username == null || !database.isItemAccessible(username, item.getId()))));
        format = format == null ? (String) req.getAttribute("") : format;
        res.setContentType("application/zip");
        res.setHeader("Content-Disposition", "attachment; filename=\"" + item.getId() + "." + format + "\"");
        ZipOutputStream zip = new ZipOutputStream(res.getOutputStream());
        try (InputStream data = content.getItemDataAsStream(item)) {
            if (data != null) {
                zip.putNextEntry(new ZipEntry(item.getItemType() == GWItemType.file ? item.getItem() : item.getId()));
                IOUtils.copy(data, zip);
                zip.closeEntry();
            }
        }
        zip.finish();
    }

    public void setContent(GWContent content) {
        this.content = content;
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }
}
