/*
 * Starts an embedded Jetty server once for all tests, with BracketFilter wrapping every request's
 * response in a ByteArrayServletResponse and PageServlet choosing what to write from the path
 * info. The filter copies whatever the wrapper captured to the real response between square
 * brackets, so each test fetches one path and checks the body, headers or status the client
 * receives.
 */
package jp.alnenia.commons.http.filter.trimWhitespaces;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.*;
import javax.servlet.http.*;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.*;

/**
 * Runs the wrapper in an embedded Servlet 2.5 container, under a filter like the README's that brackets the body.
 */
public class ByteArrayServletResponseTest{
	private static final Server server=new Server();
	private static final SelectChannelConnector connector=new SelectChannelConnector();

	public static class BracketFilter implements Filter{
		@Override
		public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {
			// The servlet writes only into this wrapper, and the filter alone writes to the real
			// response.
			final ByteArrayServletResponse wrapper=new ByteArrayServletResponse((HttpServletResponse)res);
			chain.doFilter(req, wrapper);
			// toByteArray flushes pending writer text first, so characters printed through a
			// writer backed by this stream are included.
			final byte[] body=((ByteArrayServletOutputStream)wrapper.getOutputStream()).toByteArray();
			// For /stream, "café" is 4 characters but 5 UTF-8 bytes, so the bracketed body is 7
			// bytes.
			res.getOutputStream().write(("["+new String(body, "UTF-8")+"]").getBytes("UTF-8"));
		}
		@Override
		public void init(final FilterConfig config) {
		}
		@Override
		public void destroy() {
		}
	}

	public static class PageServlet extends HttpServlet{
		@Override
		protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
			final String path=req.getPathInfo();
			if(path.equals("/stream")){
				final byte[] body="café".getBytes("UTF-8");
				res.setContentLength(body.length);
				res.getOutputStream().write(body);
			}else if(path.equals("/mixed")){
				// Expected order is text, then '+', then text;
				// ByteArrayServletOutputStream.write(int) flushes its writer before adding the
				// byte.
				res.getWriter().print("日本語");
				res.getOutputStream().write('+');
				res.getWriter().print("é");
			}else if(path.equals("/headers")){
				res.setHeader("X-Page", "headers");
				res.addCookie(new Cookie("c", "v"));
			}else if(path.equals("/redirect")){
				res.sendRedirect("/to");
			}else if(path.equals("/error")){
				res.sendError(404);
			}else if(path.equals("/reset")){
				res.setHeader("X-Page", "draft");
				res.getWriter().print("draft");
				// The test expects both the header and the printed draft to be gone after this
				// reset.
				res.reset();
				res.getOutputStream().write('-');
				// The filter is mapped for REQUEST dispatch only, so the forward is not wrapped a
				// second time and the body gets one pair of brackets.
				req.getRequestDispatcher("/final").forward(req, res);
			}else{
				res.getWriter().print("final");
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which open reads back through getLocalPort.
		connector.setPort(0);
		server.addConnector(connector);
		final ServletContextHandler context=new ServletContextHandler();
		context.addFilter(BracketFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(PageServlet.class, "/*");
		server.setHandler(context);
		server.start();
	}
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection open(final String path) throws IOException {
		final HttpURLConnection connection=(HttpURLConnection)new URL("http://127.0.0.1:"+connector.getLocalPort()+path).openConnection();
		// Redirects are not followed, so the test can read the 302's Location header itself.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}
	private static String body(final HttpURLConnection connection) throws IOException {
		try(Scanner scanner=new Scanner(connection.getInputStream(), "UTF-8")){
			// The "\\A" delimiter makes next() return the whole stream, and an empty body throws
			// instead.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void streamBytesAreCapturedAndTheirLengthIsLeftToTheFilter() throws IOException {
		final HttpURLConnection stream=open("/stream");
		assertEquals("[café]", body(stream));
		// Expects the bracketed length, not the 5 the servlet declared.
		assertEquals(7, stream.getContentLength());
	}
	@Test
	public void writerTextAndStreamBytesKeepTheirOrder() throws IOException {
		assertEquals("[日本語+é]", body(open("/mixed")));
	}
	@Test
	public void headersCookiesRedirectsAndErrorsReachTheClient() throws IOException {
		final HttpURLConnection headers=open("/headers");
		assertEquals("headers", headers.getHeaderField("X-Page"));
		assertTrue(headers.getHeaderField("Set-Cookie").startsWith("c=v"));
		assertTrue(open("/redirect").getHeaderField("Location").endsWith("/to"));
		assertEquals(404, open("/error").getResponseCode());
	}
	@Test
	public void resetAndForwardDropEarlierOutput() throws IOException {
		final HttpURLConnection reset=open("/reset");
		assertNull(reset.getHeaderField("X-Page"));
		assertEquals("[final]", body(reset));
	}
}
