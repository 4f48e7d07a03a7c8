package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Provides a temp file based buffer for the response.  This allows the content length
 * to be set properly, but may have a negative impact on performance.
 * 
 */
public class FileStreamedResponseWrapper extends HttpServletResponseWrapper {
	/** outputstream */
    private FileStreamedOutputStream fileStreamedOS;

    /**
     * Constructor.  Invokes <code>super( response )</code>.
     * 
     * @param servletResponse current response
     */
    public FileStreamedResponseWrapper (final HttpServletResponse servletResponse) {
      super (servletResponse);
    }

    /**
     * Function returns the current instance of FileStreamedOutputStream.
     * 
     * @return FileStreamedOS
     */
    @Override
    public ServletOutputStream getOutputStream () throws IOException {
      // Created lazily and reused, so every caller writes into the same temp file.
      if (fileStreamedOS == null)
        fileStreamedOS = new FileStreamedOutputStream (super.getOutputStream ());

      return fileStreamedOS;
    }
    
    /**
     * Custom implementation of ServletOutputStream.  Logic is contained in close(),
     * where the content-length and response status code are set (200, good).  The
     * local file is then opened and spooled to the served servlet output stream.
     * 
     * @see #close()
     */
    private class FileStreamedOutputStream extends ServletOutputStream {
      private File file;
      private FileOutputStream fileOS;
      private ServletOutputStream wrappedOS;

      /**
       * Custom constructor.  Creates a temp file handle, temp file stream, and saves
       * servlet output stream.
       * 
       * @param wrappedOS caller provided ServletOutputStream
       */
      private FileStreamedOutputStream (ServletOutputStream wrappedOS) throws IOException {
        // The temp file exists from the first getOutputStream() call. Its contents reach the
        // client only in close().
        file = File.createTempFile("siterise", null);
        fileOS = new FileOutputStream (file);
        this.wrappedOS = wrappedOS;
      }

      /** write event handler, passes through */
      public void write (int i) throws IOException {
        // Every byte goes to the temp file; nothing reaches the client before close().
        fileOS.write (i);
      }

      /**
       * Overridden close method, logic is contained here.
       * <ul>
       * <li>Closes the temp file stream</li>
       * <li>Sets the content length of the servlet response using the local file's length</li>
       * <li>Sets the servlet response's HTTP status code to "200, good"</li>
       * <li>Opens the local file as an input stream, clears out the input stream (all data)
       *     to the servlet output stream.</li>
       * </ul>
       */
      @Override
      public void close () throws IOException {
        // here we flush the full contents to the
        // servletoutputstream and then close
    	HttpServletResponse resp = (HttpServletResponse) getResponse();    
        // If the response is already committed, close does nothing: no length, no copy, no delete.
        if (!resp.isCommitted()) {
          // The file stream is closed before its length is read, so all written bytes are counted.
          fileOS.close();
          // The long length is cast to int. Lengths above Integer.MAX_VALUE do not fit.
          resp.setContentLength ((int) file.length());
          // This overrides any status set earlier on the response with 200.
          resp.setStatus (HttpServletResponse.SC_OK);
          
          FileInputStream fis = new FileInputStream (file);
          byte[] buffer = new byte[1024];
          int len;
          // read returns -1 at end of file. The loop copies in chunks of up to 1024 bytes.
          while ((len = fis.read (buffer)) >= 0)
            wrappedOS.write (buffer, 0, len);

          // cleanup
          fis.close ();
          // The wrapped stream is closed before the temp file is deleted. A second close() call
          // would find the response committed and do nothing.
          wrappedOS.close ();

          // remove the temp file
          file.delete ();

          resp.flushBuffer ();
        }
      }
    }
}
