/*
 * Serves packaging requests by handing them to a GWItemPackager, which comes either from
 * setPackager or, in init, from a servlet-context attribute. Each request must carry a format
 * parameter, which is copied into a request attribute before packageItem is called with null for
 * its remaining arguments. Lookup names, log text and message keys come from a string table built
 * once when the class loads. The static counter and Node.enabled are read and changed as state
 * shared across instances.
 */
package com.esri.gw.tools.packager;

import com.esri.gw.HttpException;
import com.esri.gw.content.GWItemPackager;
import com.esri.gw.resource.Messages;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PackagerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private GWItemPackager packager;
    private static final Log log;

    public void init(ServletConfig config) throws ServletException {
        int count = counter;
        // A packager injected through setPackager takes precedence, and the context attribute is
        // read only when none was set.
        if (this.packager == null)
            this.packager = (GWItemPackager)config.getServletContext().getAttribute(strings[0]);
        if (Node.enabled) {
            count++;
            counter = count;
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        int count = counter;
        log.info(strings[1] + req.getQueryString());
        // Without a packager, a warning is logged and the request fails with a 404 carrying a
        // localized message.
        if (this.packager == null) {
            log.warn(strings[2]);
            throw new HttpException(404, Messages.getString(strings[5]));
        }
        // The parameter name is matched without regard to case, and an absent parameter makes the
        // check below true.
        String format = GWUtil.getParamIgnoreCase(strings[4], req);
        GWMacros.throwBadRequestHE(format == null, strings[3]);
        req.setAttribute(strings[6], format);
        this.packager.packageItem(req, res, (String)null, (String)null, (String)null, null);
        // Node.enabled is flipped after packaging only when the counter was nonzero at entry.
        if (count == 0) {
            return;
        }
        Node.enabled = !Node.enabled;
    }

    public void setPackager(GWItemPackager packager) {
        this.packager = packager;
    }

    public static int counter = 0;
    private static final String[] strings;

    static {
        // Each character's key is chosen by its position modulo 5, so position 7 uses 7 % 5 = 2
        // and key 44. Each result is interned.
        String[] encoded = { "", "", "", "", "", "", "" };
        String[] decoded = new String[7];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int pos = 0;
            // each character is XORed with a repeating five-value key
            while (pos < length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 91;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // The log is assigned in this initializer, so it exists before any instance method runs.
        log = LogFactory.getLog(PackagerServlet.class);
    }
}
