/*
 * A JSP body tag that does its work in doEndTag: it stores the appId in request scope, then checks
 * the request for the launchedFromAppSwitcher parameter. If the parameter is absent, it puts
 * appId, the resolved base path, the script path and the title into request scope and forwards to
 * a bootstrap JSP. If the parameter is present, it writes script elements that configure the Dojo
 * loader and optionally update the title. The attribute setters must run before doEndTag, and
 * release clears the attributes through initialize.
 */
package com.ralnoro.taglib.flex.appSwitcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.log4j.Logger;

public class AppSwitcherTag extends BodyTagSupport implements TryCatchFinally {
	private static final long serialVersionUID = 7310760674824120896L;
	
	// This is used to access the application from the saved appId in the request scope
	static final public String APPLICATION_SWITCHER_APPID = "applicationSwitcherAppId";
	
	private String title;
	private String basePath;
	private String appId;
	
	public AppSwitcherTag() {
		super();
		this.initialize(true);
	}
	
	/**
	 * Only a true argument clears the three attributes to empty strings. A false argument leaves
	 * the values set by the previous use in place.
	 */
	protected void initialize(boolean reset) {
		if(reset) {
			this.appId = "";
			this.basePath="";
			this.title="";
		}
	}
	
	public void setAppId(String id) {
		this.appId = id;
	}
	
	public void setBasePath(String path) {
		this.basePath = path;
	}

	public void setTitle(String title){
		this.title=title;
	}
	
	@Override
	public int doStartTag() throws JspException {
		
		return super.doStartTag();
	}
	
	@Override
	public int doEndTag() throws JspException {
		Logger logger =Logger.getLogger(AppSwitcherTag.class.getName());
		try {
			JspWriter out = pageContext.getOut();
			
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response=(HttpServletResponse) pageContext.getResponse();
			
			response.addHeader("X-UA-Compatible", "IE=Edge");
			String path=this.basePath;
			// An empty basePath falls back to the context path. For example, basePath "" with
			// context "/shop" gives path "/shop".
			if (path.equalsIgnoreCase("")){
				path=request.getContextPath();
			}
			
			logger.debug("appId set to:"+appId);
			logger.debug("path set to:"+path);
			
			// This is set before the branch, so both the forwarded page and the inline path can
			// read the appId from request scope.
			pageContext.setAttribute(APPLICATION_SWITCHER_APPID, appId, PageContext.REQUEST_SCOPE);
			logger.debug("AppSwitcher appId set as page context attribute REQUEST_SCOPE:"+appId);
			
			//is there top level appswitcher
			Boolean launchedFromAppSwitcher=true;
			// Only the parameter's presence matters, so any value, even an empty one, counts as
			// launched.
			if (request.getParameter("launchedFromAppSwitcher") == null){
				launchedFromAppSwitcher=false;
			}
			
			String scriptsRelativeDojoPath="dojoApplicationSwitcher/dojoAS.js";
			
			String devMode=System.getProperty("sas.development.mode");
			// The dojoPath override applies only when the system property is exactly "true" and
			// the request carries a dojoPath parameter.
			if (devMode != null && devMode.equals("true") && request.getParameter("dojoPath") != null) {
				System.out.println("devMode="+devMode);
				scriptsRelativeDojoPath=request.getParameter("dojoPath");
			}
			//if app switcher is null, that means we are at the top of the application
			if (!launchedFromAppSwitcher){
				System.out.println("No TopLevel ApplicationSwitcher found.  Lets start it up");
				//need to forward to page and pull up the application switcher
				pageContext.setAttribute("appId", appId, PageContext.REQUEST_SCOPE);
				pageContext.setAttribute("basePath", path, PageContext.REQUEST_SCOPE);
				pageContext.setAttribute("dojoPath", scriptsRelativeDojoPath, PageContext.REQUEST_SCOPE);
				pageContext.setAttribute("title", title, PageContext.REQUEST_SCOPE);				
				
				// SKIP_PAGE is returned after the forward so the rest of the current page is not
				// evaluated.
				pageContext.forward("/AppSwitcherBootstrap.jsp");
				
				
				// don't close page tag
				return Tag.SKIP_PAGE;
			} else {
				System.out.println("Top Level Application Switcher found.  Just create app level appswitcher and move on.");
				out.println(" <script type='text/javascript'>");
				out.println("    var dojoConfig={");
				out.println("            async: true,");
				out.println("            packages: [{");
				out.println("              name:'sas',");
				out.println("              location: '"+path+"/scripts/sas'}]");
				out.println("        };");
				out.println(" </script>");
				// With the defaults, this gives "/shop/scripts/dojoApplicationSwitcher/dojoAS.js".
				out.println(" <script src='"+path+"/scripts/"+escapeAttribute(scriptsRelativeDojoPath)+"' type='text/javascript'></script>");
				
				out.println(" <script type='text/javascript'>");
				//only update the title if it exists
				if (title!=null && !title.equals("")){
					out.println("     require(['sas/flex/appSwitcher','dojo/on'], function(appSwitcher,on){ appSwitcher.updateTitle('" + appId +"','"+title+"'); });");
				} else {
					out.println("     require(['sas/flex/appSwitcher','dojo/on'], function(appSwitcher,on){ });");
				}
				out.println(" </script>");
			}
		} catch (Exception ex) {
			// The exception is logged and not rethrown, so execution falls through to
			// super.doEndTag() and the page continues.
			logger.error(ex.getMessage(), ex);
		}
		
		return super.doEndTag();
	}

	public void doCatch(Throwable t) throws Throwable {
		// Rethrowing passes body exceptions on to the container, while doFinally still runs.
		throw t;		
	}

	/**
	 * Escapes the five HTML-special characters for use inside a single-quoted attribute; for
	 * example "a'b" becomes "a&#39;b". The value must not be null.
	 */
	private static String escapeAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&#39;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void doFinally() {
		// Passing false clears nothing, so the attribute values persist until release.
		this.initialize(false);
		
	}
	
	@Override
	public void release(){
		super.release();
		// The superclass is released first, then the attributes are reset to empty strings.
		this.initialize(true);
	}
	
}
