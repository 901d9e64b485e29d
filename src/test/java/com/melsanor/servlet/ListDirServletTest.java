/*
 * Drives the directory listing servlet through doGet with proxied requests and reads the UTF-8
 * page it writes to the response's output stream. All listings within one test share the session
 * map below, so the current directory the servlet stores carries over from one call to the next.
 * The checks cover folder links back to the servlet, file links built from RootURL and HREFFormat
 * with HTML escaping, and falling back to RootDir when a path climbs out of it.
 */
package com.melsanor.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The directory listing: folder links back to the servlet, file links through HREFFormat. */
class ListDirServletTest {

	/**
	 * Backs the session double: setAttribute puts into this map and getAttribute reads from it, so
	 * what the servlet saves under curDir survives between list calls of one test.
	 */
	private final Map<Object, Object> attributes = new HashMap<>();
	private final HttpSession session = ServletDoubles.of(HttpSession.class, (m, a) ->
		m.equals("getAttribute") ? attributes.get(a[0]) : m.equals("setAttribute") ? attributes.put(a[0], a[1]) : null);

	private String list(ListDirServlet servlet, String query) throws Exception {
		HttpServletRequest request = ServletDoubles.of(HttpServletRequest.class, (m, a) ->
			m.equals("getQueryString") ? query : m.equals("getSession") ? session : m.equals("getScheme") ? "http"
			: m.equals("getServerName") ? "web" : m.equals("getServerPort") ? 80
			: m.equals("getRequestURI") ? "/ListDirServlet" : null);
		ServletDoubles.Response response = new ServletDoubles.Response();
		servlet.doGet(request, response.response);
		// Only bytes written through getOutputStream land in body, so text the servlet sent
		// through getWriter would not show up in this string.
		return response.body.toString("UTF-8");
	}

	@Test
	void listsFoldersAndFilesAndStaysInsideRootDir(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("drawings"));
		Files.write(root.resolve("drawings/plan.png"), new byte[1]);
		Files.write(root.resolve("readme.txt"), new byte[1]);
		ListDirServlet servlet = new ListDirServlet();
		// As the assertions show, each file's path below RootDir is appended to RootURL, and that
		// URL replaces %URL in HREFFormat.
		servlet.init(ServletDoubles.config("RootDir", root.toString(), "RootURL", "http://web/files",
			"HREFFormat", "JavaScript:parent.AppletFrame.setFile('%URL')"));

		String top = list(servlet, null);
		// The single quotes of the format come out as &#39; inside the href attribute.
		assertTrue(top.contains("<a href=\"http://web/ListDirServlet?Directory=drawings\">[drawings]</a>"), top);
		assertTrue(top.contains("<a href=\"JavaScript:parent.AppletFrame.setFile(&#39;http://web/files/readme.txt&#39;)\"> readme.txt</a>"), top);

		String nested = list(servlet, "Directory=drawings");
		assertTrue(nested.contains("setFile(&#39;http://web/files/drawings/plan.png&#39;)"), nested);
		// One level down, [..] links back to the servlet with no Directory parameter, which lists
		// the root.
		assertTrue(nested.contains("<a href=\"http://web/ListDirServlet\">[..]</a>"), nested);

		// a path that climbs out of RootDir is dropped: the listing is RootDir's own
		String outside = list(servlet, "Directory=drawings" + File.separator + ".." + File.separator + "..");
		// drawings/../.. resolves above RootDir, so the root listing is shown (readme.txt, no [..]
		// link) and curDir in the session is reset to the empty string.
		assertTrue(outside.contains("readme.txt") && !outside.contains("[..]"), outside);
		assertEquals("", attributes.get("curDir"));
	}

	@Test
	void fileLinkFollowsAnHREFFormatWithCapitalLetters(@TempDir Path root) throws Exception {
		Files.write(root.resolve("plan.png"), new byte[1]);
		ListDirServlet servlet = new ListDirServlet();
		servlet.init(ServletDoubles.config("RootDir", root.toString(), "RootURL", "http://web/files",
			"HREFFormat", "/Viewer?URL=%URL&Role=Reader"));

		String top = list(servlet, null);
		// The & of the format is escaped to &amp;, while %URL is still replaced in a format whose
		// other names use capitals.
		assertTrue(top.contains("<a href=\"/Viewer?URL=http://web/files/plan.png&amp;Role=Reader\"> plan.png</a>"), top);
	}
}
