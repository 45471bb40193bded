package jp.alnenia.commons.http.filter.trimWhitespaces;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;

/**
 * Holds every byte written in memory; its writer encodes UTF-8 into the same buffer.
 */
public class ByteArrayServletOutputStream extends ServletOutputStream{
	private final ByteArrayOutputStream buffer=new ByteArrayOutputStream();
	/**
	 * Wraps the stream's own buffer, so flushed text and raw bytes share one sequence.
	 */
	private final PrintWriter writer=new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));

	@Override
	public void write(final int b) {
		// Characters still pending in the writer come first, so output keeps the order written
		writer.flush();
		buffer.write(b);
	}
	/**
	 * Returns the same writer on every call.
	 */
	public PrintWriter getWriter() {
		return writer;
	}
	/**
	 * Drops the bytes captured so far and the characters pending in the writer.
	 */
	public void reset() {
		// Flushing first moves pending characters into the buffer, so this reset clears them too.
		writer.flush();
		buffer.reset();
	}
	/**
	 * Returns the bytes captured so far, text from the writer included.
	 */
	public byte[] toByteArray() {
		writer.flush();
		return buffer.toByteArray();
	}
}
