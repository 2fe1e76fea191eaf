/*
 * Tests AppSwitcherTag by building a configured tag, running it through the container lifecycle
 * against fresh mock request and response, and then checking the forwarded URL, the request
 * attributes or the written output. Without the launchedFromAppSwitcher parameter, the tag
 * forwards to the bootstrap page and skips the page. With that parameter, it writes script markup
 * and lets the page continue.
 */
package com.ralnoro.taglib.flex.appSwitcher;

import static org.junit.Assert.*;

import javax.servlet.jsp.tagext.Tag;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class AppSwitcherTagTest {
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;

	/**
	 * The development-mode property is JVM-wide, so it is cleared after each test to keep it from
	 * leaking into later tests.
	 */
	@After
	public void clearDevelopmentMode() {
		System.clearProperty("sas.development.mode");
	}

	// Runs the tag once as a container does, with the given query parameters (name, value, ...)
	private int run(AppSwitcherTag tag, String... parameters) throws Exception {
		// The request and response fields are replaced on every call, so assertions only ever see
		// the most recent run.
		request = new MockHttpServletRequest();
		request.setContextPath("/app");
		// Parameters are read in name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		response = new MockHttpServletResponse();
		tag.setPageContext(new MockPageContext(null, request, response));
		tag.doStartTag();
		// The doEndTag result tells the container whether the rest of the page runs: SKIP_PAGE
		// after a forward, EVAL_PAGE after writing scripts.
		int result = tag.doEndTag();
		tag.doFinally();
		return result;
	}

	private AppSwitcherTag tag(String basePath, String title) {
		AppSwitcherTag tag = new AppSwitcherTag();
		tag.setAppId("app1");
		tag.setBasePath(basePath);
		tag.setTitle(title);
		return tag;
	}

	@Test
	public void firstVisitForwardsToBootstrap() throws Exception {
		assertEquals(Tag.SKIP_PAGE, run(tag("", "My App")));
		assertEquals("/AppSwitcherBootstrap.jsp", response.getForwardedUrl());
		assertEquals("IE=Edge", response.getHeader("X-UA-Compatible"));
		assertEquals("app1", request.getAttribute(AppSwitcherTag.APPLICATION_SWITCHER_APPID));
		assertEquals("app1", request.getAttribute("appId"));
		// An empty basePath falls back to the context path "/app", while a non-empty one such as
		// "/other" is used unchanged.
		assertEquals("/app", request.getAttribute("basePath"));
		assertEquals("dojoApplicationSwitcher/dojoAS.js", request.getAttribute("dojoPath"));
		assertEquals("My App", request.getAttribute("title"));

		run(tag("/other", "My App"));
		assertEquals("/other", request.getAttribute("basePath"));
	}

	@Test
	public void visitFromSwitcherWritesScripts() throws Exception {
		// The parameter is present but empty, and that still counts as a launch from the switcher.
		assertEquals(Tag.EVAL_PAGE, run(tag("", "My App"), "launchedFromAppSwitcher", ""));
		assertNull(response.getForwardedUrl());
		String out = response.getContentAsString();
		assertTrue(out.contains("location: '/app/scripts/sas'"));
		assertTrue(out.contains("<script src='/app/scripts/dojoApplicationSwitcher/dojoAS.js'"));
		assertTrue(out.contains("appSwitcher.updateTitle('app1','My App');"));

		run(tag("", ""), "launchedFromAppSwitcher", "true");
		assertTrue(response.getContentAsString().contains("function(appSwitcher,on){ });"));
	}

	@Test
	public void dojoPathOnlyInDevelopmentMode() throws Exception {
		run(tag("", "t"), "launchedFromAppSwitcher", "true", "dojoPath", "a'b.js");
		assertTrue(response.getContentAsString().contains("/app/scripts/dojoApplicationSwitcher/dojoAS.js"));

		// An uppercase "TRUE" leaves development mode off, so the dojoPath parameter is only
		// honoured for "true", with its apostrophe written as &#39;.
		System.setProperty("sas.development.mode", "TRUE");
		run(tag("", "t"), "launchedFromAppSwitcher", "true", "dojoPath", "a'b.js");
		assertTrue(response.getContentAsString().contains("/app/scripts/dojoApplicationSwitcher/dojoAS.js"));

		System.setProperty("sas.development.mode", "true");
		run(tag("", "t"), "launchedFromAppSwitcher", "true", "dojoPath", "a'b.js");
		assertTrue(response.getContentAsString().contains("<script src='/app/scripts/a&#39;b.js'"));
	}

	@Test
	public void releaseResetsAttributesButDoFinallyKeepsThem() throws Throwable {
		AppSwitcherTag tag = tag("/base", "My App");
		// A second run still sees the setter values, so doFinally does not reset them.
		run(tag);
		run(tag);
		assertEquals("app1", request.getAttribute("appId"));
		assertEquals("/base", request.getAttribute("basePath"));
		assertEquals("My App", request.getAttribute("title"));

		// After release, appId and title become empty and basePath falls back to the context path.
		tag.release();
		run(tag);
		assertEquals("", request.getAttribute("appId"));
		assertEquals("/app", request.getAttribute("basePath"));
		assertEquals("", request.getAttribute("title"));

		// doCatch rethrows the very same exception instance.
		Exception thrown = new Exception();
		try {
			tag.doCatch(thrown);
			fail();
		} catch (Exception e) {
			assertSame(thrown, e);
		}
	}
}
