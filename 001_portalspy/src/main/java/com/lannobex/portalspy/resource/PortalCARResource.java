/*
 * Wraps a Car archive file at a stored path. open parses the file once into a transient Car,
 * passing any progress receiver set beforehand; close drops it. Each of the two fires the matching
 * notification. save persists the resource and broadcasts RESOURCE_INSERT. delete removes the file
 * from disk only when it sits directly in the library directory, then delegates to the base
 * delete.
 */
package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.car.Car;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.ui.ProgressReceiver;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalCARResource extends PortalResource<Car> {

	private static final long serialVersionUID = 1L;

	private static final transient Log LOG = LogFactory.getLog(PortalCARResource.class);

    // The location of the resource
    private String location;

    // Loaded Car file \\
    private transient Car car;
    /**
     * Must be set before open to have any effect, because it is passed only when the Car is built.
     */
    private transient ProgressReceiver progressReceiver;

    public PortalCARResource() {
        // Location stays null here and must be set with setLocation before open or delete, both of
        // which build a File from it.
        this(null);
    }

    public PortalCARResource(String displayName) {
        super(displayName);
    }

    public PortalCARResource(String displayName, String location) {
        super(displayName);
        this.location = location;
    }

    public Car open() throws ResourceException {
        // Loads only once. On an IOException the error is logged and wrapped, and car stays null,
        // so a later open tries again.
        if (car == null) {
            try {
                car = new Car(new File(location), getDisplayName(), progressReceiver);
            } catch (IOException e) {
                LOG.error(e);
                throw new ResourceException(e);
            }

            open =true;
            openNotify();
        }

        return car;
    }

    public void delete() throws ResourceException {
        File carFile = new File(location);
        // Files outside the library directory are left on disk; super.delete still removes the
        // resource entry.
        if (carFile.exists() && DirUtils.getLibraryDir().equals(carFile.getParentFile())) {
            carFile.delete();
        }

        super.delete();
    }

    public void close() {
        if (car != null) {
            car = null;
            open = false;
            closeNotify();
        }
    }

    public void save(String indexUID) throws ResourceException {
        // The save happens before the insert event is sent. A null indexUID leaves the uid
        // argument out of the event.
        save(false);

        BusEvent event = new BusEvent(BusEvent.Type.RESOURCE_INSERT);
        event.setArg("portalResourceType", getClass());
        if (indexUID != null) event.setArg("uid", indexUID);
        event.setArg("portalResource", this);
        Bus.getInstance().sendEvent(event);
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setProgressReceiver(ProgressReceiver progressReceiver) {
        this.progressReceiver = progressReceiver;
    }

    /**
     * @return String
     * @see PortalResource#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("File location: ").append(getLocation()).append("\n");

        return sb.toString();
    }


}
