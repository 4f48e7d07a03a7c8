/*
 * Static helpers for moving bytes and text between files, streams, strings and byte arrays, plus
 * file naming, checksums and directory handling. Text reads go through streamToString, which joins
 * lines with LINE_SEPARATOR; writes encode as UTF-8 except streamToTextFile, which uses the
 * platform charset. generateChecksum leaves its stream open and unzipFile leaves the ZipFile open
 * for the caller.
 */
package com.lannobex.portalspy.adapter.shared.static015;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils
{
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    
    public static void copyFile(String from, String to)
        throws IOException
    {
        // Copies with a single transferFrom call, starting at position 0 of the target and sized
        // to the whole source.
        FileChannel srcChannel = new FileInputStream(from).getChannel();
        FileChannel dstChannel = new FileOutputStream(to).getChannel();
        
        // Copy file contents from source to destination
        long bytesTransferred = dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

        // Close the channels
        srcChannel.close();
        dstChannel.close();
        
        // A zero-byte result from a non-empty source becomes an IOException reporting whether the
        // source could be read and the target written; an empty source copies without error.
        if (bytesTransferred == 0 && new File(from).length() != 0) {
          File fromFile = new File(from);
          File toFile = new File(to);
          throw new IOException("No bytes transferred from " + from + " (can read: " + fromFile.canRead() + ")\nto " + to + " (can write: " + toFile.canWrite() + ")");
        }
    }
    
    public static void moveFile(String from, String to)
        throws IOException
    {
        // The source is deleted only after copyFile returns, so a failed copy leaves it in place;
        // the result of delete is not checked.
        copyFile(from, to);
        File oldFile = new File(from);
        oldFile.delete();
        
    }
    
    /**
     * Example: ' My File (2).txt' trims to 'My File (2).txt', becomes 'My-File-(2).txt', and
     * dropping the parentheses gives 'My-File-2.txt'.
     */
    public static String safeURIName(String unsafe) {
        String safe = unsafe.trim();
        safe = safe.replace(' ', '-');
        safe = safe.replaceAll("[^A-Za-z0-9-._]", "");
        return safe;
    }
    
    public static String textFileHeadToString(File file, int numbytes) 
        throws IOException
    {
        String retval = "";
        FileInputStream fis = new FileInputStream(file);
        // A negative numbytes returns an empty string; otherwise at most min(available(),
        // numbytes) bytes are read in one call, so a 100-byte request on a 40-byte file yields 40
        // bytes, decoded as UTF-8.
        if (numbytes >= 0) {
            byte[] fileHead = new byte[Math.min(fis.available(), numbytes)];
            fis.read(fileHead);
            fis.close();
            retval = new String(fileHead, "UTF-8");
        }
        
        return retval;
    }

    public static String textFileToString(File file) 
        throws IOException
    {
        return streamToString(new FileInputStream(file));
    }
    
    public static String textFileToString(String filePath) 
        throws IOException
    {
        return streamToString(new FileInputStream(filePath));
    }
    
    public static String resourceFileToString(String resourcePath) throws IOException {
        return streamToString(FileUtils.class.getClassLoader().getResourceAsStream(resourcePath));
    }
    
    public static String streamToString(InputStream is) 
        throws IOException
    {
        // SmartEncodingInputStream is built with 0x1000 and UTF-8, and the text is read through
        // the Reader it supplies.
        SmartEncodingInputStream smartIS = new SmartEncodingInputStream(is, 0x1000, Charset.forName("UTF-8"));
        Reader reader = smartIS.getReader();
        
        BufferedReader in = new BufferedReader(reader);

        StringBuffer buffer = new StringBuffer("");
        
        // The first line is appended bare and each later one after LINE_SEPARATOR, so 'a\r\nb\n'
        // becomes 'a', separator, 'b': line endings take the platform form and a final newline is
        // dropped; an empty stream gives ''.
        String line = in.readLine();
        if(line != null) {
            buffer.append(line);
            while ((line = in.readLine()) != null) {
                buffer.append(LINE_SEPARATOR).append(line);
            }
        }
        in.close();
        is.close();
        
        return buffer.toString();
    }
    
    public static byte[] streamToBytes(InputStream is) 
        throws IOException
    {
        // Sizes the array from available() and fills it with a single read, then closes the
        // stream.
        byte[] b = new byte[is.available()];
        is.read(b);
        is.close();
        return b;
    }


    public static void stringToTextFile(String path, String contents) 
        throws IOException
    {
        FileOutputStream fos = new FileOutputStream(path);
        fos.write(contents.getBytes("UTF-8"));
        fos.close();
    }
    
    public static void streamToTextFile(InputStream is, File target) 
        throws Exception
    {
        String line;
        // InputStreamReader without a charset decodes with the platform default; each line is
        // followed by newLine, so the output ends with a line break whenever the input had any
        // line.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target)));
        while ((line = in.readLine()) != null)
        {
            out.write(line.replaceAll("[\\r\\n]", ""));
            out.newLine();
        }

        in.close();
        out.close();
    }
    
    public static void stringToFile(String contents, File target) 
        throws IOException
    {
        bytesToFile(contents.getBytes("UTF-8"), target);
    }

    public static void bytesToFile(byte[] contents, File target) 
        throws IOException
    {
        FileOutputStream fos = new FileOutputStream(target);
        fos.write(contents);
        fos.close();
    }
    
    public static byte[] fileToBytes(File file)
        throws IOException
    {
        return streamToBytes(new FileInputStream(file));
    }
    
    public static String getFileName(String path)
    {
        // Looks for '\' only when there is no '/'; with neither, index stays -1 and the whole path
        // is returned, and 'a/b\c' gives 'b\c'.
        int index = path.lastIndexOf("/");
        if (index == -1) {
            index = path.lastIndexOf("\\");
        }
        
        return path.substring(index+1);
    }
    
    public static boolean canExecute(String path) 
    {
        return new File(path).canExecute();
    }

    public static File getUniqueFile(File file) 
        throws IOException
    {
        // A missing file is returned unchanged; an existing one is renamed and the new name
        // checked again by recursion until an unused name is found.
        if (file.exists()) {
            String fileName = file.getName();
            int extidx = fileName.lastIndexOf('.');
            if (extidx == -1) {
                // no extension
                extidx = fileName.length();
            }
            String rawName = fileName.substring(0, extidx);
            String extension = fileName.substring(extidx);
            // Text after the last '-' is treated as a counter: 'report.txt' becomes
            // 'report-1.txt', 'report-2.txt' becomes 'report-3.txt', and a non-numeric tail is
            // replaced, so 'my-file.txt' becomes 'my-1.txt'.
            int numidx = rawName.lastIndexOf('-');
            String newName;
            if (numidx == -1) {
                newName = rawName + "-1" + extension;
                file = getUniqueFile(new File(file.getParentFile(), newName));
            }
            else {
                String numName = rawName.substring(numidx + 1);
                rawName = rawName.substring(0, numidx);
                int num = -1; 
                try {
                    num = Integer.parseInt(numName);
                } 
                catch (NumberFormatException e) { }
                
                if (num == -1) {
                    rawName = rawName + "-1";
                }
                else {
                    rawName = rawName + "-" + ++num;
                }
                newName = rawName + extension;
                file = getUniqueFile(new File(file.getParentFile(), newName));
            }
        }

        return file;

    }

    public static void streamToFile(InputStream stream, File file) throws IOException {
        byte[] buffer = new byte[1024];
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        int len;
        // Copies in 1024-byte chunks until read returns -1, then closes both the source stream and
        // the file.
        while ((len = stream.read(buffer)) >= 0) {
            os.write(buffer, 0, len);
        }
        stream.close();
        os.close();
    }
    
    /** Transforms a uri-list into a list of Files.
     * @param data a "uri-list" as defined in RFC 2483
     * @return the files; comment lines and entries that are not valid file URIs are skipped
     */    
    public static List textURIListToFileList(String data) {
    	
    	List list = new ArrayList();
    	
    	// CR and LF both act as delimiters, so CRLF pairs and blank lines produce no empty
    	// entries.
    	StringTokenizer st = new StringTokenizer(data,"\r\n");
    	while (st.hasMoreTokens()) {
    		String s = st.nextToken();
    		if (s.startsWith("#")) {
    			continue;//comment, don't care
    		}
    		try {
 				URI uri = new URI(s);
				File file = new File(uri);
				list.add(file);
    		}
    		// entries that can't be turned into a file are ignored
    		catch (URISyntaxException e) {}
    		catch (IllegalArgumentException e) {}
    	}
    	return list;
    }
    
    public static long generateChecksum( InputStream in ) 
        throws IOException
    {
        
        // Reads byte by byte through a buffer and returns the CRC32 value, from 0 to 2^32-1; the
        // stream is left open for the caller.
        Checksum crc = new CRC32();
        BufferedInputStream bis = new BufferedInputStream( in );
        int b;
        while ( (b = bis.read()) > -1 ) {
            // skip carriage returns so Windows and Unix line endings give the same checksum
            if( b != 13 ){
                crc.update( b );
            }
            
            
        }
            
        return crc.getValue();
    }
    
    /**
     * Deletes contents depth first and returns only the result of deleting path itself; a child
     * that can't be removed leaves the directory non-empty, so the result is false, as it is for a
     * path that doesn't exist.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
          File[] files = path.listFiles();
          if (files != null) {
            for( int i = 0; i < files.length; i++) {
               if( files[i].isDirectory() ) {
                 deleteDirectory( files[i] );
             }
             else {
               files[i].delete();
             }
            }
          }
        }

        return( path.delete() );
    }
    public static void unzipFile(ZipFile zipfile, File targetdir)
        throws IOException
    {
      // The canonical target path gives the containment check a resolved form to compare against;
      // every entry, file or directory, is checked before anything is created.
      String targetpath = targetdir.getCanonicalPath();

      Enumeration e = zipfile.entries();
      ZipEntry entry;
      File dir;

      while (e.hasMoreElements())
      {
        entry = (ZipEntry) e.nextElement();
        if (entry.isDirectory()) {
          dir = new File(targetpath + File.separator + entry.getName());
          checkInsideTarget(dir, targetpath, entry);
          if (!dir.exists()) {
            dir.mkdirs();
          }
        }
        else {
          File targetfile = new File(targetpath + File.separator + entry.getName());
          checkInsideTarget(targetfile, targetpath, entry);
          // Parent directories are created because a file entry may come before, or without, an
          // entry for its directory; streamToFile closes the entry stream.
          targetfile.getParentFile().mkdirs();
          FileUtils.streamToFile(zipfile.getInputStream(entry), targetfile);
        }
      }
    }

    // rejects entries whose names would resolve outside the target directory
    private static void checkInsideTarget(File file, String targetpath, ZipEntry entry)
        throws IOException
    {
      // Appending the separator means '/tmp/outx/f' doesn't pass for target '/tmp/out', and an
      // entry resolving to the target directory itself is rejected too.
      if (!file.getCanonicalPath().startsWith(targetpath + File.separator)) {
        throw new IOException("Zip entry outside target directory: " + entry.getName());
      }
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println(streamToString(new FileInputStream(new File("/usr/local/vignette/prod74/ant/examples/portletpackagetool/myportlet/repackage_portlet.xml"))));
    }
}
