// Stand-in for Vignette Portal's com.epicentric.common.internal.ZipOutputStreamProtector (not the product): lets a writer close without closing the zip under it.
package com.epicentric.common.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ZipOutputStreamProtector extends FilterOutputStream {
	public ZipOutputStreamProtector(OutputStream out) {
		super(out);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void close() throws IOException {
		flush();
	}
}
