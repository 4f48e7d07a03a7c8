/*
 * Base interface for the adapter family: it declares server, configuration, webapp and dependency
 * queries, asset duplication, file reads and writes, paged log access, checksums and script
 * execution. It also holds string constants shared by callers and implementations. ArgTypes and
 * ResponseTypes only hold string tags; no method here refers to them, so their meaning is fixed
 * only by the code that reads them.
 */
package com.lannobex.portalspy.adapter.shared.copied;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface WSAdapter
{
    public static final String METHOD_KEY = "method";
    public static final String ARG_KEY = "args";
    public static final String ARG_TYPE_KEY = "argTypes";
    
    public static final String ADAPTER_HEADER =  "AdapterAction";

    public static final String WEBAPP_INFO = "siterise.webappinfo";

    public static final String TICKET_KEY = "ticket";

    public static final String CANCEL_TICKET_KEY = "cancelTicket";
    
    /**
     * Ends in a newline so text appended after it starts on its own line; it declares UTF-8, which
     * any content written after it has to match.
     */
    public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    
    public static final String LOG_LEVEL_KEY = "portalspy.loglevel";
    
    /**
     * ArgTypes.STRING and ResponseTypes.STRING, like the two INT and the two BOOLEAN pairs, have
     * the same values, so a tag string alone doesn't say which table it came from.
     */
    public static final class ArgTypes 
    { 
        public static final String STRING = "string";
        public static final String STRING_ARRAY = "stringArray";
        public static final String UID_ARRAY = "uidArray";
        public static final String INT = "int";
        public static final String INT_ARRAY = "intArray";
        public static final String FILE = "file";
        public static final String DATE = "date";
        public static final String BYTES = "bytes";
        public static final String BOOLEAN = "boolean";
        public static final String NULL = "null";
    }
    
    public static final class ResponseTypes {
        public static final String STRING = "string";
        public static final String INT = "int";
        public static final String ERROR = "error";
        public static final String INPROGRESS = "inProgress";
        public static final String VOID = "void";
        public static final String BOOLEAN = "boolean";
        public static final String TICKET = "ticket";
    }

    public Map getServerInfo() throws Exception;
    public Map getConfigInfo() throws Exception;
    public List getWebappInfo() throws Exception;
    /**
     * The second form adds a context and a noCache flag to the no-argument query.
     */
    public List getWebappInfo(String context, boolean noCache) throws Exception;
    public List getDependencyInfo() throws Exception;
    public List getDependencyInfo(String objectID, boolean recurse) throws Exception;
    public AssetInfo duplicate(String objectID) throws Exception;
    public File getFile(String filePath) throws Exception;
    public String getTextFile(String filePath) throws Exception;
    public void setTextFile(String filePath, String data) throws Exception;
    public String getLogPage(int page, int filesPerPage) throws Exception;
    public long[] getChecksums(String[] filePaths) throws Exception;
    
    public void executeScript(String script) throws Exception;
}
