package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Base contract for every adapter service. Its constants form the request and response wire format
 * shared with clients.
 */
public interface WSAdapter {

   // These constants help enforce the adapter service signature
   public final static String METHOD_KEY = "method";
   /**
    * Together with METHOD_KEY, these keys name the invoked method, its arguments and their
    * declared types in a request.
    */
   public final static String ARG_KEY = "args";
   public final static String ARG_TYPE_KEY = "argTypes";
   public final static String ADAPTER_HEADER = "AdapterAction";

   public final static String WEBAPP_INFO = "siterise.webappinfo";

   /**
    * Ticket keys identify long-running calls; INPROGRESS and TICKET responses refer to them.
    */
   public final static String TICKET_KEY = "ticket";
   public final static String CANCEL_TICKET_KEY = "cancelTicket";
   /**
    * Ends with a newline so that content can be appended directly.
    */
   public final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

   // used by the server to set the default log level
   public final static String LOG_LEVEL_KEY = "portalspy.loglevel";


   // available Classes
   public final static class ArgTypes {
      /**
       * These strings are the values allowed under ARG_TYPE_KEY. Both ends must use identical
       * spellings.
       */
      public final static String STRING = "string";
      public final static String STRING_ARRAY = "stringArray";
      public final static String UID_ARRAY = "uidArray";
      public final static String INT = "int";
      public final static String INT_ARRAY = "intArray";
      public final static String FILE = "file";
      public final static String DATE = "date";
      public final static String BYTES = "bytes";
      public final static String BOOLEAN = "boolean";
      public final static String NULL = "null";
   }

   // available Classes
   public final static class ResponseTypes {
      /**
       * These strings label response payloads. ERROR marks a failed call.
       */
      public final static String STRING = "string";
      public final static String INT = "int";
      public final static String ERROR = "error";
      public final static String INPROGRESS = "inProgress";
      public final static String VOID = "void";
      public final static String BOOLEAN = "boolean";
      public final static String TICKET = "ticket";

   }

   // returns a map of name=value pairs for key information about the
   // environment in which the adapter is running
   public Map getServerInfo() throws Exception;

   public Map getConfigInfo() throws Exception;

   // returns a List of assets of type Webapp in the configuration
   public List getWebappInfo() throws Exception;

   // returns a List of webapp information for the named asset
   public List getWebappInfo(String assetName, boolean detailed) throws Exception;

   // returns a List of dependency information
   public List getDependencyInfo() throws Exception;

   // returns a List of dependency information for the named asset
   public List getDependencyInfo(String assetName, boolean detailed) throws Exception;


   // duplicates the asset described by the given XML
   public AssetInfo duplicate(String assetInfoXML) throws Exception;

   // return an <code>File</code> object representing the given path
   public File getFile(String filePath) throws Exception;

   // returns a text file as a String.
   // WARNING: NOT FOR BINARY FILES
   public String getTextFile(String filePath) throws Exception;

   // sets the value of a text file on the server.
   public void setTextFile(String filePath, String data) throws Exception;

   // gets a page of lines from the log
   public String getLogPage(int lineCount, int numLines) throws Exception;

   // gets the checksum of the folder or file
   public long[] getChecksums(String[] filePath) throws Exception;


   // executes the given script on the server. Use cautiously
   public void executeScript(String script) throws Exception;

}
