/*
 * Wraps an HTTP servlet response so that the body written through it is captured instead of being
 * sent. Both getOutputStream and getWriter hand out the same in-memory stream or its writer.
 * Headers, cookies, status, errors, redirects, encoding and URL rewriting go straight to the
 * wrapped response. The code that wraps the response can then read the captured body and write its
 * own final version; setContentLength is dropped here so it cannot fix a length for that body.
 */
package jp.alnenia.commons.http.filter.trimWhitespaces;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ByteArrayServletResponse implements HttpServletResponse{
	// Body is held in memory, so flushing has nothing to send; resets drop the captured body
	@Override
	public void flushBuffer() throws IOException {
	}
	@Override
	public void reset() {
		// The captured body is cleared and the wrapped response is reset too, because headers and
		// status were set directly on the wrapped response and would otherwise survive the reset.
		out.reset();
		originalResponse.reset();
	}
	@Override
	public void resetBuffer() {
		// Only the captured bytes are dropped; headers and status already forwarded to the wrapped
		// response stay as they are.
		out.reset();
	}

	/**
	 * Receives every header, status, cookie, error and redirect call; no method here writes body
	 * bytes to it.
	 */
	private final HttpServletResponse originalResponse;
	/**
	 * One stream per wrapper, created with it, so every body write through this response, by
	 * stream or by writer, lands in the same place.
	 */
	private final ByteArrayServletOutputStream out=new ByteArrayServletOutputStream();

	public ByteArrayServletResponse(final HttpServletResponse resOrg) {
		this.originalResponse=resOrg;
	}
	@Override
	public void addCookie(final Cookie cookie) {
		originalResponse.addCookie(cookie);
	}
	@Override
	public void addDateHeader(final String name, final long date) {
		originalResponse.addDateHeader(name, date);
	}
	@Override
	public void addHeader(final String name, final String value) {
		originalResponse.addHeader(name, value);
	}
	@Override
	public void addIntHeader(final String name, final int value) {
		originalResponse.addIntHeader(name, value);
	}
	@Override
	public boolean containsHeader(final String name) {
		return originalResponse.containsHeader(name);
	}
	@Deprecated
	@Override
	public String encodeRedirectUrl(final String url) {
		return originalResponse.encodeRedirectUrl(url);
	}
	@Override
	public String encodeRedirectURL(final String url) {
		return originalResponse.encodeRedirectURL(url);
	}
	@Deprecated
	@Override
	public String encodeUrl(final String url) {
		return originalResponse.encodeUrl(url);
	}
	@Override
	public String encodeURL(final String url) {
		return originalResponse.encodeURL(url);
	}
	@Override
	public int getBufferSize() {
		// Reports the wrapped response's buffer size, which says nothing about how much body has
		// been captured.
		return originalResponse.getBufferSize();
	}
	@Override
	public String getCharacterEncoding() {
		return originalResponse.getCharacterEncoding();
	}
	@Override
	public String getContentType() {
		return originalResponse.getContentType();
	}
	@Override
	public Locale getLocale() {
		return originalResponse.getLocale();
	}
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return out;
	}
	@Override
	public PrintWriter getWriter() throws IOException {
		return out.getWriter();
	}
	@Override
	public boolean isCommitted() {
		// Commit state comes from the wrapped response; writing to the captured body alone does
		// not commit it.
		return originalResponse.isCommitted();
	}
	@Override
	public void sendError(final int sc) throws IOException {
		// Errors and redirects act on the wrapped response directly; any body already captured
		// stays in out untouched.
		originalResponse.sendError(sc);
	}
	@Override
	public void sendError(final int sc, final String msg) throws IOException {
		originalResponse.sendError(sc, msg);
	}
	@Override
	public void sendRedirect(final String location) throws IOException {
		originalResponse.sendRedirect(location);
	}
	@Override
	public void setBufferSize(final int size) {
		originalResponse.setBufferSize(size);
	}
	@Override
	public void setCharacterEncoding(final String charset) {
		originalResponse.setCharacterEncoding(charset);
	}
	@Override
	public void setContentLength(final int len) {
		// Not passed on: the length counts the captured body, which the filter may change before
		// writing it; the caller that writes the final body sets its length, or the container does.
	}
	@Override
	public void setContentType(final String type) {
		originalResponse.setContentType(type);
	}
	@Override
	public void setDateHeader(final String name, final long date) {
		originalResponse.setDateHeader(name, date);
	}
	@Override
	public void setHeader(final String name, final String value) {
		originalResponse.setHeader(name, value);
	}
	@Override
	public void setIntHeader(final String name, final int value) {
		originalResponse.setIntHeader(name, value);
	}
	@Override
	public void setLocale(final Locale loc) {
		originalResponse.setLocale(loc);
	}
	@Override
	public void setStatus(final int sc) {
		originalResponse.setStatus(sc);
	}
	@Deprecated
	@Override
	public void setStatus(final int sc, final String sm) {
		originalResponse.setStatus(sc, sm);
	}

}
