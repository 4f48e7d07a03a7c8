/*
 * Sends one adapter call to the server as a form submitted through a forked headless browser, then
 * turns the reply back into a Java value. invokeWebService resolves the method from its name and
 * arguments, flattens the arguments into string lists plus uploaded files, and posts them with the
 * method name and any open ticket. An XML reply's type attribute selects a ticket, progress, int,
 * boolean or error outcome. A file reply comes back as a stream, a file or a deserialized object,
 * depending on the method's declared return type. The openTickets map keeps a ticket per method
 * between successive calls to the same method.
 */
package com.lannobex.portalspy.adapter.client;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.browser.BrowserConnection;
import com.lannobex.portalspy.browser.BrowserHeadless;
import com.lannobex.portalspy.browser.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;

/**
 * Client-side implementation of PortalAdapter using a browser connection.
 *
 */
public class PortalBrowserAdapter extends PortalClientAdapter
{
   private static final Log LOG = LogFactory.getLog(PortalBrowserAdapter.class);

   /**
    * Constructor.
    *
    * @param connection The browser connection.
    */
   public PortalBrowserAdapter(final BrowserConnection connection)
   {
      // The connection must be a BrowserConnection, because invokeWebService casts it back to
      // reach the browser.
      super(connection);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected Object invokeWebService(final String methodName, final Object[] args) throws RemoteException 
   {
      LOG.debug("invokeWebService: " + methodName);
      // The thread is only logged, not refused: the call still goes ahead and blocks the event
      // dispatch thread until the server answers.
      if (SwingUtilities.isEventDispatchThread())
      {
         LOG.error("Web Service " + methodName + " invoked on Swing event dispatch thread!");
      }
      Object retval = null;
      Method method = findMethod(methodName, args);
      if (method == null)
      {
         throw new NullPointerException("web service method not found");
      }
      // A ticket found for this method is sent as the ticket parameter, so the request refers to
      // the earlier call that was told to wait.
      String ticket = findOpenTicket(method);

      List<String> argList = new ArrayList<String>();
      List<String> argTypeList = new ArrayList<String>();
      List<File> fileList = new ArrayList<File>();
      // Fills the three lists from args; files go into fileList and are uploaded with the form
      // instead of being put into the string lists.
      flattenParameters(argTypeList, argList, fileList, args);

      Map<String, List<String>> params = new HashMap<String, List<String>>();
      params.put("method", Collections.singletonList(methodName));
      if (ticket != null)
      {
         params.put("ticket", Collections.singletonList(ticket));
      }
      // argTypes and args are added only when non-empty, so a call without arguments sends just
      // method and possibly ticket.
      if (argTypeList.size() > 0)
      {
         List<String> vals = new ArrayList<String>();
         for (String type : argTypeList)
         {
            vals.add(type);
         }
         params.put("argTypes", vals);
      }
      if (argList.size() > 0)
      {
         List<String> vals = new ArrayList<String>();
         for (String arg : argList)
         {
            vals.add(arg);
         }
         params.put("args", vals);
      }

      // Each call forks its own browser, and the fork's index goes into the URL fragment; for
      // example, index 3 gives a URL ending in #3AdapterAction.
      BrowserHeadless browser = ((BrowserConnection) connection).getBrowser().fork();
      String url = connection.getWebServiceURL() + "#" + browser.getBrowserIndex() + "AdapterAction";
      BrowserHeadless.Response response;
      try
      {
         response = browser.submitForm(url, params, fileList);
         // Any code other than 200 drops the stored ticket, so the next call for this method
         // starts without one.
         if (response.getCode() != 200)
         {
            if (ticket != null)
            {
               openTickets.remove(method);
            }
            throw new RemoteException("Bad response code: " + response.getCode());
         }
         if (response.getDocument() != null)
         {
            Element xmlRoot = xmlBuilder.build(new StringReader(response.getDocumentAsString())).getRootElement();
            String responseType = xmlRoot.getAttributeValue("type");
            // A ticket reply stores the ticket under this method and throws InProgressException,
            // so a repeated call for the same method sends that ticket back.
            if ("ticket".equals(responseType))
            {
               String responseTicket = xmlRoot.getAttributeValue("value");
               openTickets.put(method, responseTicket);
               throw new InProgressException();
            }
            else if ("inProgress".equals(responseType))
            {
               String percentCompleteVal = xmlRoot.getAttributeValue("percentComplete");
               // -1 means unknown and stays when the attribute is absent or not a number: "42"
               // gives 42, but "abc" is logged and leaves -1.
               int percentComplete = -1;
               if (percentCompleteVal != null)
               {
                  try
                  {
                     percentComplete = Integer.parseInt(percentCompleteVal);
                  }
                  catch (Exception e)
                  {
                     LOG.error(e);
                  }
               }
               String message = xmlRoot.getText();
               throw new InProgressException(message, percentComplete);
            }
            else
            {
               // Every final outcome clears the ticket; a type other than int, boolean or error
               // leaves retval null.
               if (ticket != null)
               {
                  openTickets.remove(method);
               }
               if ("int".equals(responseType))
               {
                  retval = Integer.valueOf(xmlRoot.getAttributeValue("value"));
               }
               else if ("boolean".equals(responseType))
               {
                  retval = Boolean.valueOf(xmlRoot.getAttributeValue("value"));
               }
               else if ("error".equals(responseType))
               {
                  String errorText = xmlRoot.getText();
                  throw new RemoteException(errorText);
               }
            }
         }
         else if (response.getFile() != null)
         {
            if (ticket != null)
            {
               openTickets.remove(method);
            }
            // The declared return type of the resolved method decides how the downloaded file is
            // handed back.
            Class retType = method.getReturnType();
            File file = response.getFile();
            // The downloaded file is removed when the JVM exits, even when it is returned to the
            // caller as a File or read through a stream.
            file.deleteOnExit();
            if (InputStream.class.isAssignableFrom(retType))
            {
               retval = new FileInputStream(file);
            }
            else if (File.class.isAssignableFrom(retType))
            {
               retval = file;
            }
            else
            {
               // Any other return type means the file holds a serialized object, which is read
               // fully into memory and deserialized.
               byte[] blob = FileUtils.fileToBytes(file);
               retval = SerializationUtils.deserialize(blob);
            }
         }
         else
         {
            if (ticket != null) 
            {
               openTickets.remove(method);
            }       
            throw new RemoteException("Unexpected result while invoking " + methodName + ". " +
               "Response code: " + response.getCode());
         }
      }
      catch (RemoteException pe)
      {
         // A RemoteException passes through unchanged; any other exception, including XML parsing
         // or IO failures, is wrapped in one.
         throw pe;
      }
      catch (Exception e)
      {
         throw new RemoteException(e);
      }
      return retval;
   }


   /**
    * Standalone entry point that reads a serialized file from a fixed local path and prints the
    * deserialized object.
    */
   public static void main(String[] args) throws Exception
   {
      byte[] blob = FileUtils.fileToBytes(new File("/home/someuser/map.ser"));
      System.out.println(SerializationUtils.deserialize(blob));
   }
}
