/*
 * Opens a CAR archive and turns its contents into a browsable tree. The archive is read through
 * the virtual file layer, so entries can be listed like directories. The component.xml entry
 * becomes the descriptor, other plain entries become a tree of AssetInfo and FileInfo nodes, and
 * root-level nested .car entries are extracted to scratch space and opened recursively as child
 * Cars. A Car without a descriptor counts as a truck: its title and type then come from a Sites or
 * Navigation Items/Menus child, or from the archive's file name.
 */
package com.lannobex.portalspy.car;

import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.ObjTypeComparator;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.ui.ProgressReceiver;

import de.schlichtherle.io.DefaultArchiveDetector;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.util.Temps;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class Car implements Serializable {

	public static final String CAR = "Car";
	public static final String CAR_ASSET = "CarAsset";
	private static final String TRUCK = "Truck";
	private static final String SITE_TRUCK = "SiteTruck";
	private static final String NAV_TRUCK = "NavTruck";
	private static final long serialVersionUID = 1L;

	static {
		// Makes every path ending in "car" open as a browsable archive, and keeps the library's
		// temporary files under the exploded directory; both are set once, when the class loads.
		File.setDefaultArchiveDetector(new DefaultArchiveDetector("car"));
		Temps.setDirectory(DirUtils.getExplodedDir());
	}

	private static final transient Log LOG = LogFactory.getLog(Car.class);
	private static final transient Comparator<String> OBJECT_TYPE_COMPARATOR = new ObjTypeComparator();
	/**
	 * Orders child cars by object type, then title, then name. Because childCars is a TreeSet
	 * built on this comparator, two children that tie on all three are treated as one, and only
	 * the first is kept.
	 */
	private static final transient Comparator<Car> CAR_COMPARATOR = (Car c1, Car c2) -> {
		int compVal = OBJECT_TYPE_COMPARATOR.compare(c1.getType(), c2.getType());
		if (compVal == 0) {
			compVal = c1.getTitle().compareTo(c2.getTitle());
		}
		if (compVal == 0) {
			compVal = c1.getName().compareTo(c2.getName());
		}
		return compVal;
	};

	/**
	 * AssetInfo nodes compare by title; any other node is cast to FileInfo and compares by name.
	 * Mixed lists sort on these two strings alike.
	 */
	public static final transient Comparator ASSET_COMPARATOR = (Object o1, Object o2) -> {
		final String s1 = o1 instanceof AssetInfo ? ((AssetInfo) o1).getTitle() : ((FileInfo) o1).getName();
		final String s2 = o2 instanceof AssetInfo ? ((AssetInfo) o2).getTitle() : ((FileInfo) o2).getName();
		return s1.compareTo(s2);
	};

	private final Set<Car> childCars = new TreeSet<Car>(CAR_COMPARATOR);
	private final AssetInfo assetRoot = new AssetInfo();
	private final String name;
	private final java.io.File realCar;
	private final File virtualCar;
	/**
	 * Stays null when the archive has no component.xml; isTruck relies on that.
	 */
	private CarDescriptor carDesc;

	public Car(java.io.File car) throws IOException {
		this(car, new File(car), car.getName(), null);
	}

	private Car(java.io.File realCar, File virtualCar) throws IOException {
		this(realCar, virtualCar, virtualCar.getName(), null);
	}

	public Car(java.io.File car, String name, ProgressReceiver progress) throws IOException {
		this(car, new File(car), name, progress);
	}

	private Car(java.io.File realCar, File virtualCar, String name, ProgressReceiver progress) throws IOException {

		// hang on to these for later
		this.name = name;
		this.realCar = realCar;
		this.virtualCar = virtualCar;

		// set the number of units of work (x2: once for files, once for child cars)
		if (progress != null) {
			// Each top-level entry counts twice, once in the file scan and once in the zip scan,
			// so the bar has room for both passes.
			progress.setMaxValueForPhase(virtualCar.list().length * 2);
		}

		// index files
		int counter = 0; // serves as "value"
		Map<String, File> childCarFiles = new HashMap<String, File>();
		// Only the archive's top level is scanned here; processFile descends into folders.
		for (File file : (File[]) virtualCar.listFiles()) {
			final String fileName = file.getName();
			if (fileName.equals(CarDescriptor.COMPONENTXML)) {
				// Whichever component.xml is seen last wins if more than one matches, though a
				// normal archive holds a single one.
				carDesc = new CarDescriptor(new FileInputStream(file), new LocalFileInfo(file));
			} else if (fileName.toLowerCase().endsWith(".car")) {
				// attach these to their respective real car...
				childCarFiles.put(fileName, file);
			} else if (!fileName.equals("META-INF")) {
				// META-INF is left out of the asset tree.
				processFile(file, assetRoot);
			}
			if (progress != null) {
				progress.update(++counter);
			}
		}

		// create some scratch space for exploded versions of the child cars...
		String explodedParentName = UniqueIDFactory.makeUID();
		// A unique folder per parent, so child archives with the same name from different parents
		// don't overwrite each other.
		java.io.File explodedParent = new File(DirUtils.getExplodedDir(), explodedParentName);
		explodedParent.mkdir();

		// spawn child cars
		try (ZipFile zf = new ZipFile(realCar)) {
			Enumeration e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				final String entryName = entry.getName();
				// Zip entries are walked in the real file because the child must be copied out as
				// a plain file before it can be opened as a Car in its own right.
				if (entryName.toLowerCase().endsWith(".car") && childCarFiles.containsKey(entryName)) {
					// pull out the child car to a temp file and open it up
					java.io.File tempCar = new java.io.File(explodedParent, entryName);
					// The entry name is joined to the scratch folder as it stands. A name such as
					// "../x.car" resolves outside that folder, so it is logged and skipped instead
					// of written.
					if (isWithin(explodedParent, tempCar)) {
						FileUtils.streamToFile(zf.getInputStream(entry), tempCar);
						// The child keeps both its extracted copy (for zip reading) and its
						// virtual entry (for edits and delete) and names itself after the virtual
						// entry.
						childCars.add(new Car(tempCar, childCarFiles.get(entryName)));
					} else {
						LOG.warn("Skipping child car outside of exploded directory: " + entryName);
					}
				}
				if (progress != null) {
					progress.update(++counter);
				}
			}
		}
	}

	private static boolean isWithin(java.io.File base, java.io.File target) throws IOException {
		// The separator is added so that a sibling folder sharing the prefix, such as base
		// "/tmp/ab" and target "/tmp/abc/x", is not counted as inside.
		String basePath = base.getCanonicalPath() + java.io.File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Directories become "folder" AssetInfo nodes and the method recurses into them; files become
	 * LocalFileInfo leaves under the given parent.
	 */
	private void processFile(File file, AssetInfo assetParent) {
		if (file.isDirectory()) {
			// spawn an asset folder, and recurse...
			AssetInfo assetFolder = new AssetInfo();
			assetFolder.setType("folder");
			assetFolder.setTitle(file.getName());
			assetParent.addChild(assetFolder);
			for (File f : (File[]) file.listFiles()) {
				processFile(f, assetFolder);
			}
		} else {
			// just add the file...
			LocalFileInfo fi = new LocalFileInfo(file);
			assetParent.addChild(fi);
		}
	}

	/**
	 * Title priority: the descriptor's title, falling back to its UID; for a truck, the title or
	 * UID of the first Sites or Navigation/Menus child; otherwise the file name minus its
	 * extension. For example, "Portlet.car" yields "Portlets".
	 */
	public String getTitle() {
		String title;
		if (!isTruck()) {
			title = carDesc.getTitle(); // title heirarchy
			if (title == null || title.length() == 0) {
				title = carDesc.getUID();
			}

		} else if (isSiteTruck()) {
			title = getChildSite().getCarDescriptor().getTitle();
			if (title == null || title.length() == 0) {
				title = getChildSite().getCarDescriptor().getUID();
			}

		} else if (isNavTruck()) {
			title = getChildMenu().getCarDescriptor().getTitle();
			if (title == null || title.length() == 0) {
				title = getChildMenu().getCarDescriptor().getUID();
			}

		} else {
			if (name.toLowerCase().endsWith(".car")) {
				title = name.substring(0, name.lastIndexOf('.'));
				if (title.equals("Portlet")) {
					title = "Portlets";
				}
			} else {
				title = name;
			}
		}

		// Applied after every branch, so a descriptor titled this way is renamed too.
		if (title.equals("Menuitem File Assets")) {
			title = "Navigation Images";
		}
		return title;
	}

	/**
	 * Matches getTitle's branching but yields fixed labels for trucks: only a truck named
	 * "Portlet.car" gets "portlets", and any other name gets "Truck".
	 */
	public String getType() {
		String type;
		if (!isTruck()) {
			type = carDesc.getType();
		} else {
			if (isSiteTruck()) {
				type = SITE_TRUCK;
			} else if (isNavTruck()) {
				type = NAV_TRUCK;
			} else {
				if (name.toLowerCase().endsWith(".car")) {
					type = name.substring(0, name.lastIndexOf('.'));
					if (type.equals("Portlet")) {
						type = "portlets";
					} else {
						type = TRUCK;
					}
				} else {
					type = TRUCK;
				}
			}
		}
		if (type.equals("Menuitem File Assets")) {
			type = "Navigation Images";
		}
		return type;
	}

	public void delete() {
		try {
			// Read before deletion because afterwards the entry no longer exists to be asked. It
			// decides whether the archive is nested, so that deleteAll is enough, or a top-level
			// file.
			boolean entry = virtualCar.isEntry();
			// this does it all, including virtualCar... it's like Vista!
			virtualCar.deleteAll();
			// umount to persist changes
			File.umount();
			if (!entry) {
				// need to nuke the file on the filesystem
				for (PortalCARResource car : (List<PortalCARResource>) (List) ResourceManager.getInstance()
						.listResources(PortalCARResource.class)) {
					if (car.getLocation().equals(realCar.getAbsolutePath())) {
						car.delete();
					}
				}
				realCar.delete();
			}
		} catch (Exception e) {
			// Every failure is only logged, so callers can't tell if the delete succeeded.
			LOG.error(e);
		}
	}

	public Set<Car> getChildCars() {
		return childCars;
	}

	public java.util.List getChildAssets() {
		return assetRoot.getChildren();
	}

	public CarDescriptor getCarDescriptor() {
		return carDesc;
	}

	String getName() {
		return name;
	}

	public java.io.File getFile() {
		return realCar;
	}

	public AssetInfo getAssetRoot() {
		return assetRoot;
	}

	/**
	 * Returns the first child of type "Sites" in sort order, or null; isSiteTruck uses the null
	 * result.
	 */
	private Car getChildSite() {
		Car childSite = null;
		for (Car child : getChildCars()) {
			if (child.getType().equals("Sites")) {
				childSite = child;
				break;
			}
		}
		return childSite;
	}

	private Car getChildMenu() {
		Car childMenu = null;
		for (Car child : getChildCars()) {
			String childType = child.getType();
			if (childType.equals("Navigation Items") || childType.equals("Menus")) {
				childMenu = child;
				break;
			}
		}
		return childMenu;
	}

	/**
	 * A Car is a truck exactly when no component.xml was found.
	 */
	private boolean isTruck() {
		return (carDesc == null);
	}

	/**
	 * A truck with a Sites child and a menu child counts as a site truck in getTitle and getType,
	 * because the site check comes first.
	 */
	private boolean isNavTruck() {
		return (isTruck() && (getChildMenu() != null));
	}

	private boolean isSiteTruck() {
		return (isTruck() && (getChildSite() != null));
	}

	/**
	 * Prints the child car names and the top-level assets of one archive.
	 */
	public static void main(String[] args) throws Exception {
		Car car = new Car(new java.io.File("/home/jdoe/Desktop/new.car"));

		System.out.println("Child cars:");
		for (Car childCar : car.getChildCars()) {
			System.out.println("\t" + childCar.getName());
		}

		System.out.println("Child assets:");
		for (Object child : car.getChildAssets()) {
			System.out.println("\t" + child);
		}
	}
}
