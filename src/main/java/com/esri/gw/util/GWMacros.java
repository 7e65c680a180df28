package com.esri.gw.util;

import com.esri.gw.GWFormat;
import com.esri.gw.HttpException;
import com.esri.gw.resource.Messages;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

public final class GWMacros
{


	/**
	 * Throw Http Error no need to include EXC in name. 
	 */
	public static void throwServiceUnavailable(final String id, final String exc)
	{
		// No retry after header value appropriate?
		throw new HttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
				id, exc);
	}
	
	/**
	 * Throw 400 error if format is not one of the allowed formats.
	 */
	public static void throwInvalidFormatHE(final GWFormat f, final GWFormat...allowedFormats)
	{
		// f can be unknown when the requested format is not recognized
		if(f != null && f.isFormatIn(allowedFormats)) return;
		throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, STR[1], Messages.getMessage(
				STR[1], (f == null || f == GWFormat.unknown) ? "" : "" + f + ""));
	}

	/**
	 * Throw 400 error if Url is not valid.
	 */
	public static void throwInvalidUrlHE(final boolean viaConditional)
	{
		if(viaConditional) throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, STR[4],
				Messages.getString(STR[4]));
	}
	
	/**
	 * Bad request (400).
	 */
	public static void throwBadRequestHE(final boolean viaConditional)
	{
		if(viaConditional) throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, STR[9],
				Messages.getString(STR[9]));
	}
	
	/**
	 * Bad request (400).
	 */
	public static void throwBadRequestHE(final boolean viaConditional, final String srvExc)
	{
		if(viaConditional) throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, srvExc);
	}
	
	/**
	 * Bad request (400).
	 */
	public static void throwBadRequestHE(final boolean viaConditional, final String id, final String exc)
	{
		if(viaConditional) throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, id, exc);
	}
	
	/**
	 * Throw 403 error if conditional is true. no need to include EXC in name
	 */
	public static void throwForbiddenHE(final boolean viaConditional)
	{
		if(viaConditional) throw new HttpException(HttpServletResponse.SC_FORBIDDEN, STR[8],
				Messages.getString(STR[8]));
	}
	
	/**
	 * Throw 403 error if conditional is true, and request not over https. no need to include EXC in name
	 */
	public static void throwHEIfNotSecure(final boolean viaConditional, final HttpServletRequest req)
	{
		if(viaConditional && !req.isSecure()) 
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, STR[5],
				Messages.getString(STR[5]));
	}
	
	public static void throwHEIfNotSecure(final HttpServletRequest req)
	{
		throwHEIfNotSecure(true, req);
	}

	/**
	 * If conditional is true: throw 403 error for json, otherwise redirect to login.
	 * Returns true if redirected.
	 * 
	 * @throws IOException
	 */
	public static boolean throwHEIfJsonRedirectLoginIfHtml(final HttpServletRequest req, final HttpServletResponse res, 
			final boolean viaConditional, final GWFormat f) throws IOException
	{
		if(!viaConditional) return false;
		throwForbiddenHE((f == GWFormat.json));
		
		// Redirect to the login page, passing the requested url.
		res.sendRedirect(GWUtil.getContextPath(req) + STR[7] + GWUtil.encode(req.getRequestURL().toString()));
		return true;
	}

	/**
	 * Throw 405 if the method is not the allowed one. Not NEED TO INCLUDE EXC IN NAME.
	 */
	public static void throwHEIfNotPost(final String method)
	{
		if(!STR[2].equalsIgnoreCase(method))
			throw new HttpException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, STR[3],
				Messages.getMessage(STR[3], method)); 
	}
	
	/**
	 * If throwable t is a HttpException rethrow here!
	 */
	public static void throwIfHE(final Throwable t)
	{
		if(t instanceof HttpException) 	throw (HttpException)t;
	}

	/**
	 * If the request method matches, the query string is empty and the format is 'html'
	 * then forward to the given jsp page.
	 */
	public static boolean emptyQueryStringHtmlForward(final HttpServletRequest req, final HttpServletResponse res, 
		final GWFormat f, final String forwardJsp) throws ServletException, IOException
	{
		if(STR[6].equalsIgnoreCase(req.getMethod()) 
				&& f == GWFormat.html && GWUtil.isEmpty(req.getQueryString()))
		{
			req.getRequestDispatcher(forwardJsp).forward(req, res);
			return true;
		}
		return false;
	}
	
	/**
	 * If there are validation messages and the format is html then forward
	 * to the given jsp page, otherwise throw a 400 error.
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public static boolean nonEmptyMessages(final HttpServletRequest req, final HttpServletResponse res, 
			final List<String> messages, final String jsonServletExc, final GWFormat f, final String jsp) 
					throws ServletException, IOException
	{
		return nonEmptyMessages(req, res, messages, null, jsonServletExc, f, jsp);
	}
	
	/**
	 * If there are validation messages and the format is html then forward
	 * to the given jsp page, otherwise throw a 400 error.
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public static boolean nonEmptyMessages(final HttpServletRequest req, final HttpServletResponse res, 
			final List<String> messages, final String serviceExcId, final String jsonServiceExc, final GWFormat f, 
			final String jsp) throws ServletException, IOException
	{
		if(messages.isEmpty()) return false;
		if(f == GWFormat.html)
		{
			req.getRequestDispatcher(jsp).forward(req,res);
			return true;
		}
		throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, serviceExcId, jsonServiceExc);
	}
	
	/**
	 * Create the directory if it does not exist.
	 */
	public static boolean createDirIfDoesNotExist(final String dirPath)
	{
		final File f = new File(dirPath);
		return (f.exists() && f.isDirectory()) ? true : f.mkdirs();
	}

	/**
	 * Removes the ugly cast needed for request attri lookup!
	 */
	@SuppressWarnings("unchecked")
	public static <T> T attr(final HttpServletRequest req, final String attriName)
	{
		return (T)req.getAttribute(attriName);
	}

	/**
	 * Set name/value pairs into request attributes; ignored unless the array length is even.
	 */
	public static void set(final ServletRequest r, final Object...nameValPairs)
	{
		final int loopFlag = GWUtil.loopFlag;
		final int length = (nameValPairs != null ? nameValPairs.length : 0);
		if((length <= 0) || (nameValPairs.length % 2 != 0)) return;
		for(int x=0; x<length; x+=2)
		{
			r.setAttribute((String)nameValPairs[x], nameValPairs[x+1]);
			if(loopFlag != 0) return;
		}
	}

	/**
	 * includes a jsp page, and set any request attributes required temporarly for jsp include.
	 */
	public static void include(final PageContext ctx, final String jspToInclude, final Object...nameValPairs) 
		throws ServletException, IOException
	{
		set(ctx.getRequest(), nameValPairs);
		ctx.include(jspToInclude);
	}

	/**
	 * If the object is null, write a placeholder value and return true.
	 */
	public static boolean jsonnullcheck(final Object checkObj, final Writer out) throws IOException
	{
		if(checkObj == null)
		{
			out.write(STR[0]);
			return true;
		}
		return false;
	}
	
	private static final String[] STR =
	{
		decode("")
		,decode("")
		,decode("")
		,decode(""), decode("")
		,decode(""), decode("")
		,decode(""), decode("")
		,decode("")
	};

	/**
	 * Decode a string kept in encoded form.
	 */
	private static String decode(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			final int mask;
			switch(i % 5)
			{
				case 0:
					mask = 7;
					break;
				case 1:
					mask = 7;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 122;
					break;
				default:
					mask = 67;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
