/*
 * Moves tree components and plain files between the local file system, the resource library,
 * portal instances and Car archives. The asynchronous entry points wrap the work in a
 * ProgressBarSwingWorker so it runs off the Swing event thread. Most flows first stage components
 * into fresh temp subfolders through stage, which writes local Car items directly and fetches
 * server items in parallel. They then hand the staged files to a copy, upload or library
 * registration step. Name clashes are settled through option dialogs, and the answers reach stage
 * as a map from component to chosen filename, with CANCEL_FILE marking skipped items.
 */
package com.lannobex.portalspy.xfer;

import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;
import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.copied.WSAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.PropSetFileInfo;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;
import com.lannobex.portalspy.browser.PortalAssociatedSiteException;
import com.lannobex.portalspy.browser.PortalVersionConflictException;
import com.lannobex.portalspy.car.Car;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.framework.ThreadSafeDateFormat;
import com.lannobex.portalspy.framework.foldertargets.FolderTarget;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.ui.CompletionListener;
import com.lannobex.portalspy.ui.ProgressBarSwingWorker;
import com.lannobex.portalspy.ui.ProgressReceiver;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides transfer support
 */
public class TransferSupport {

	private static final Log LOG = LogFactory.getLog(TransferSupport.class);
	/**
	 * Shared formatter for the 14-digit yyyyMMddHHmmss stamp that getBundleFilename puts into
	 * bundle names.
	 */
	private static final DateFormat TIMESTAMP_FORMAT = new ThreadSafeDateFormat("yyyyMMddHHmmss");
	/**
	 * Marker stored as a component's chosen filename by checkFileNames when the user cancels that
	 * component; stage compares each name against it and skips matches. It is generated once per
	 * class load by UniqueIDFactory.
	 */
	private static final String CANCEL_FILE = UniqueIDFactory.makeUID();

	/**
	 * Set by the constructor from the user.home system property.
	 */
	private File homeDir;
	/**
	 * Resolved in the constructor: a home directory entry named desktop in any letter case, or the
	 * home directory itself when no entry matches and creating a Desktop folder also fails.
	 */
	private File desktopDir;
	/**
	 * Optional explicit bar; when null, getProgressBar falls back to the launcher's main progress
	 * bar.
	 */
	private JProgressBar progressBar;
	/**
	 * When false, the workers leave the progress bar's visibility and value untouched at start and
	 * finish.
	 */
	private boolean progressBarEnabled = true;

	public TransferSupport() {
		this(null);
	}

	public TransferSupport(JProgressBar progressBar) {
		this.progressBar = progressBar;
		homeDir = new File(System.getProperty("user.home"));
		// Matches the desktop folder case-insensitively, so Desktop and DESKTOP are both found;
		// the first match wins.
		for (String filename : homeDir.list()) {
			if (filename.toLowerCase().equals("desktop")) {
				desktopDir = new File(homeDir, filename);
				break;
			}
		}
		// The && short-circuits, so mkdir is tried only when no entry matched, and the home
		// directory fallback applies only when that mkdir also fails.
		if (desktopDir == null && !new File(homeDir, "Desktop").mkdir()) {
			LOG.warn("Could not find or create user desktop directory. Setting desktop target to user home dir.");
			desktopDir = homeDir;
		}
	}

	public boolean isProgressBarEnabled() {
		return progressBarEnabled;
	}

	public void setProgressBarEnabled(boolean progressBarEnabled) {
		this.progressBarEnabled = progressBarEnabled;
	}

	public JProgressBar getProgressBar() {
		return progressBar == null ? Launcher.getMainProgBar() : progressBar;
	}

	public void setProgressBar(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Transfers an arbitrary list of files to the library as Library
	 * Resources.
	 *
	 * @param files list of files to transfer
	 * @param resourceIndexUID resource index into which the resources are saved
	 */
	public void transferFilesToLibrary(final List<File> files, final String resourceIndexUID) throws TransferException {
		// The background work runs both phases of performTransferToLibrary: checking the files,
		// then registering them as library resources.
		ProgressBarSwingWorker worker = new ProgressBarSwingWorker<List>(getProgressBar(), 2) {

			@Override
			protected List doInBackground() throws Exception {
				// LOGO_ON is sent from the worker thread here, unlike the other transfers, which
				// send it before execute; done sends the matching LOGO_OFF in every case.
				Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
				performTransferToLibrary(files, resourceIndexUID, this);
				completeAllProgress();
				return null;
			}

			@Override
			protected void done() {
				super.done();
				// get rethrows anything thrown in doInBackground, wrapped in an
				// ExecutionException, so failures are logged here instead of reaching the caller.
				try {
					get();
				} catch (Exception e) {
					LOG.error(e);
				} finally {
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
		};
		worker.execute();
	}

	/**
	 * Runs in two progress phases on the caller's worker thread. Phase one drops files that
	 * duplicate an existing Car resource path or whose title clash the user cancels. Phase two
	 * creates and saves a PortalCARResource for each remaining file under resourceIndexUID.
	 */
	private void performTransferToLibrary(List<File> files, String resourceIndexUID, ProgressReceiver progress) throws TransferException {
		List<File> validFiles = new ArrayList<File>();
		Window mainframe = Launcher.getMainFrame().getFrame();
		// If the temp dir cannot be resolved, tempPath stays null. Every file then goes through
		// the duplicate-path check, and none is copied into the library.
		String tempDirPath = null;
		try {
			tempDirPath = DirUtils.getTempDir().getCanonicalPath();
		} catch (IOException e) {
			LOG.warn(e);
		}

		final String tempPath = tempDirPath;

		// Phase one counts every input file.
		progress.setMaxValueForPhase(files.size());
		int counter = 0;
		for_files: for (File file : files) {
			try {
				String path = file.getCanonicalPath();
				// Files under the temp directory are staged copies that get their own library file
				// in phase two, so only files outside it are compared by location with existing
				// Car resources. A match shows an alert and skips the file.
				if (tempPath == null || !path.startsWith(tempPath)) {
					for (PortalCARResource carResource : (List<PortalCARResource>) (List) ResourceManager.getInstance().listResources(PortalCARResource.class)) {
						if (carResource.getLocation().equals(path)) {
							String message = "<html>CAR resource <b>" + carResource.getDisplayName() + "</b>\nwith the same path already exists. \n";
							message += "Duplicate resource not created.";
							showDialog(mainframe, message, "Alert", JOptionPane.WARNING_MESSAGE, null);
							continue for_files;
						}
					}
				}
				Car car = new Car(file);

				boolean titleMatchCancel = false;
				// Title clashes are looked up among both Car resources and portal instance
				// resources.
				PortalResource titleMatch = ResourceManager.getInstance().firstResourceByTitle(car.getTitle(), PortalCARResource.class, PortalInstanceResource.class);
				if (titleMatch != null) {
					String[] options = {"Replace", "Keep Both", "Cancel"};
					String message = "<html>A resource named <b>" + car.getTitle() + "</b> has already been defined.";
					// Answer 0 deletes the existing resource before the new one is added. Answer 1
					// (Keep Both) and a closed dialog (-1) fall through and keep the file; only
					// answer 2 drops it.
					switch (showDialog(mainframe, message, "Warning", JOptionPane.WARNING_MESSAGE, options)) {
						case 0:
							titleMatch.delete();
							break;
						case 2:
							titleMatchCancel = true;
					}
				}
				if (!titleMatchCancel) {
					validFiles.add(file);
				}
			} catch (Exception e) {
				LOG.error(e);
			}
			counter++;
			progress.update(counter);
		}

		if (validFiles.size() > 0) {
			final List<PortalCARResource> newcars = new ArrayList<PortalCARResource>();
			counter = 0;
			// Phase two counts only the files kept by phase one.
			progress.beginNextPhase();
			progress.setMaxValueForPhase(validFiles.size());
			for (File file : validFiles) {
				try {
					String path = file.getCanonicalPath();
					File targetFile = file;
					// Temp-dir files are copied to a unique name in the library directory, and the
					// resource points at that copy. Other files are registered at their current
					// location.
					if (tempPath != null && path.startsWith(tempPath)) {
						targetFile = FileUtils.getUniqueFile(new File(DirUtils.getLibraryDir(), file.getName()));
						LOG.debug("moving temp file to resource library...");
						FileUtils.copyFile(path, targetFile.getCanonicalPath());
					}

					Car car = new Car(targetFile);
					PortalCARResource pcr = new PortalCARResource(car.getTitle(), targetFile.getCanonicalPath());
					pcr.save(resourceIndexUID);
					newcars.add(pcr);
				} catch (IOException e) {
					LOG.error("Could not read or copy file.", e);
				} catch (ResourceException e) {
					LOG.error("Could not write to library.", e);
				}
				counter++;
				progress.update(counter);
			}
			final List<PortalCARResource> cars = newcars;

			// The new resource is opened only when exactly one was created. The open is posted to
			// the event thread because this method runs on a worker thread.
			if (cars != null && cars.size() == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Builds a launcher command of the form doOpen("uid") from the new
						// resource's UID.
						Launcher.executeCommand(TransferSupport.this, "doOpen(\"" + cars.get(0).getUID() + "\")");
					}
				});
			}
		}
	}

	private File targetDestToDir(FolderTarget td) {
		return new File(td.getPath());
	}

	/**
	 * Shows a message dialog when options is null, else an option dialog, always on the event
	 * thread: directly when already there, otherwise through invokeAndWait, which blocks the
	 * calling worker until the user answers. Returns the chosen option index, or CLOSED_OPTION
	 * (-1) for message dialogs and dismissed dialogs. The one-element array lets the Runnable hand
	 * the answer back.
	 */
	private int showDialog(final Window parent, final String message, final String title, final int messageType, final Object[] options) throws Exception {
		final int[] choice = {JOptionPane.CLOSED_OPTION};
		Runnable dialog = new Runnable() {
			@Override
			public void run() {
				if (options == null) {
					JOptionPane.showMessageDialog(parent, message, title, messageType);
				} else {
					choice[0] = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null, options, options[0]);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.run();
		} else {
			SwingUtilities.invokeAndWait(dialog);
		}
		return choice[0];
	}
	
	/**
	 * Stages the given components and copies the staged files into the
	 * target folder. Failures are logged.
	 */
	public void transfer(List<TreeType> components, FolderTarget target, boolean validate) throws TransferException {
		// Holds each transferable component's chosen filename; it stays empty when validate is
		// false.
		Map<TreeType, String> checkedFiles = new HashMap<>();
		File targetDir = targetDestToDir(target);
		
		// Conflict dialogs are shown here on the calling thread, before the worker starts.
		if (validate) {
			List<TreeType> transferables = transferableTypes(components);
			checkedFiles.putAll(checkFileNames(transferables, targetDir));
			for (TreeType it : transferables) {
				// Components without a clash get a null name, which stage reads as the default
				// filename, so they are still staged.
				checkedFiles.putIfAbsent(it, null);
			}
		}

		ProgressBarSwingWorker worker = new ProgressBarSwingWorker<List<File>>(getProgressBar(), 2) {
			@Override
			protected List<File> doInBackground() throws Exception {
				setMaxValueForPhase(components.size());
				// A non-empty map means validation ran and already filtered the types, so stage
				// skips type checking. Otherwise the components are staged with validate as given.
				List<File> stagedFiles = checkedFiles.size() > 0 ?
				        stage(checkedFiles, false, this) :
				        stage(components, validate, this);

				beginNextPhase();
				setMaxValueForPhase(stagedFiles.size());
				// The staged temp files are copied into the folder without a second overwrite
				// prompt, because the clashes were settled before the worker started.
				transfer(stagedFiles, targetDestToDir(target), false, this);
				completeAllProgress();
				return stagedFiles;
			}

			@Override
			protected void done() {
				super.done();
				try {
					get();
				} catch (Exception e) {
					LOG.error(e);
				} finally {
					// Reset only when this instance manages the bar, mirroring the setup done
					// before execute.
					if (progressBarEnabled) {
						getProgressBar().setVisible(false);
						getProgressBar().setValue(0);
					}
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
		};
		if (progressBarEnabled) {
			getProgressBar().setVisible(true);
			getProgressBar().setString(null);
		}
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		worker.execute();
	}
	
	public void transferToLibrary(List<TreeType> components, final String resourceIndexUID) throws TransferException {
		// Staging and library registration share one worker. performTransferToLibrary treats the
		// staged temp files as copies to place into the library directory.
		ProgressBarSwingWorker worker = new ProgressBarSwingWorker<List<File>>(getProgressBar(), 3) {
			@Override
			protected List<File> doInBackground() throws Exception {
				// Staging is unvalidated here, so every component is attempted.
				List<File> stagedFiles = stage(components, false, this);
				beginNextPhase();
				performTransferToLibrary(stagedFiles, resourceIndexUID, this);
				completeAllProgress();
				return stagedFiles;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					LOG.error(e);
				} finally {
					if (progressBarEnabled) {
						getProgressBar().setVisible(false);
						getProgressBar().setValue(0);
					}
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
		};
		if (progressBarEnabled) {
			getProgressBar().setVisible(true);
			getProgressBar().setString(null);
		}
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		worker.execute();
	}
	
	/**
	 * For each component whose expected filename already exists in targetDir, asks Replace, Keep
	 * Both or Cancel and records the outcome. Components with no derivable name or no clash are
	 * left out of the map. Replace keeps the name so the copy overwrites, Keep Both stores a free
	 * name from FileUtils.getUniqueFile, and Cancel or a closed dialog stores CANCEL_FILE. An
	 * invalid targetDir yields an empty map.
	 */
	private Map<TreeType, String> checkFileNames(List<TreeType> iconTypes, File targetDir) {
		Map<TreeType, String> retval = new HashMap<>();
		if (targetDir != null && targetDir.exists() && targetDir.isDirectory()) {
			// -1 means no remembered answer. Once Apply to All is ticked, the answer given is
			// reused for every later clash without asking; ticking it while closing the dialog
			// stores -1, so asking goes on.
			int applyall = -1;
			for (TreeType it : iconTypes) {
				String filename = null;
				// The expected name depends on the kind of item: a Car title made URI-safe with
				// .car, a Car asset's own name, or for server items the asset title plus .car or
				// the file's name.
				if (it.getProperty("Car") != null) {
					Car car = (Car) it.getProperty("Car");
					filename = FileUtils.safeURIName(car.getTitle() + ".car");
				} else if (it.getProperty("CarAsset") != null) {
					LocalFileInfo cfi = (LocalFileInfo) it.getProperty("fileInfo");
					filename = cfi.getName();
				} else if (it.getProperty("uid") != null) {
					if (it.getProperty("assetInfo") != null) {
						AssetInfo pai = (AssetInfo) it.getProperty("assetInfo");
						filename = FileUtils.safeURIName(pai.getTitle()) + ".car";
					} else if (it.getProperty("fileInfo") != null) {
						FileInfo fi = (FileInfo) it.getProperty("fileInfo");
						filename = fi.getName();
					}
				}
				if (filename != null) {
					File check = new File(targetDir, filename);
					if (check.exists()) {
						int choice = applyall;
						if (choice == -1) {
							JCheckBox applyToAll = new JCheckBox("Apply to All", null, false);
							// The Apply to All checkbox is offered only when more than one
							// component is being checked.
							Object[] options = iconTypes.size() > 1 ? new Object[]{"Replace", "Keep Both", "Cancel", applyToAll} : new Object[]{"Replace", "Keep Both", "Cancel"};
							String message = "<html><b>" + filename + "</b> already exists.";
							choice = JOptionPane.showOptionDialog(Launcher.getMainFrame().getFrame(), message, "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
							if (applyToAll.isSelected()) {
								applyall = choice;
							}
						}
						switch (choice) {
							case 0:
								retval.put(it, filename);
								break;
							case 1:
								try {
									// If no unique name can be found, the error is logged and the
									// original name is kept.
									filename = FileUtils.getUniqueFile(check).getName();
								} catch (IOException e) {
									LOG.error(e);
								}
								retval.put(it, filename);
								break;
							case 2:
								LOG.warn("Cancelling transfer for file " + filename);
								retval.put(it, CANCEL_FILE);
								break;
							// Closing the dialog returns CLOSED_OPTION (-1), which is treated like
							// Cancel.
							default:
								retval.put(it, CANCEL_FILE);
								break;
						}
					}
				}
			}
		} else {
			LOG.warn("Invalid target directory " + targetDir);
		}
		return retval;
    }

	/**
	 * Transfers the specified list of files to the target directory. No type
	 * checking is performed. Copy failures are logged and the last one is
	 * rethrown as a TransferException.
	 */
	public void transfer(List<File> files, File targetDir, boolean validateFiles, ProgressReceiver progress) throws TransferException {
		// Without validation the caller's list is used as is.
		List<File> validFiles = files;
		if (validateFiles) {
			validFiles = new ArrayList<File>();
			for (File file : files) {
				File targetFile = new File(targetDir, file.getName());
				if (targetFile.exists()) {
					JCheckBox applyToAll = new JCheckBox("Apply to all?");
					Object[] options = {"Replace", "Keep Both", "Cancel", applyToAll};
					String message = "<html><b>" + targetFile.getName() + "</b> already exists.";
					// Only answer 2 drops the file. Every other answer keeps it, and the copy
					// below then writes to the existing target of the same name.
					if (JOptionPane.showOptionDialog(Launcher.getMainFrame().getFrame(), message, "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]) == 2) {
						continue;
					}
				}
				validFiles.add(file);
			}
		}
		int size = validFiles.size();
		progress.setMaxValueForPhase(size);
		// Each copy failure is logged and the loop goes on. After all files are tried, the last
		// failure, if any, is thrown wrapped in a TransferException; an empty list throws nothing.
		Exception lastException = null;
		if (size > 0) {
			int counter = 0;
			for (File f : validFiles) {
				try {
					File target = new File(targetDir, f.getName());
					FileUtils.copyFile(f.getCanonicalPath(), target.getCanonicalPath());
				} catch (IOException e) {
					LOG.error(e);
					lastException = e;
				}
				counter++;
				progress.update(counter);
			}
			if (lastException != null) {
				throw new TransferException(lastException);
			}
		}
	}

	public void transfer(List<TreeType> components, PortalInstanceResource portal, boolean validateTypes) throws TransferException {
		// Same as the listener variant, with no listener.
		transfer(components, portal, validateTypes, null);
	}

	public void transfer(List<TreeType> components, PortalResource resource, boolean validateTypes, CompletionListener cl) throws TransferException {
		// Other resource kinds are ignored without notifying the listener.
		if (resource instanceof PortalInstanceResource) {
			transfer(components, (PortalInstanceResource) resource, validateTypes, cl);
		}
	}

	public void transfer(final List<TreeType> components, final PortalInstanceResource portal, final boolean validateTypes, final CompletionListener cl) throws TransferException {
		// Two phases: staging the components into temp files, then uploading them to the portal.
		ProgressBarSwingWorker worker = new ProgressBarSwingWorker<List<File>>(getProgressBar(), 2) {
			@Override
			protected List<File> doInBackground() throws Exception {
				setMaxValueForPhase(components.size());
				List<File> stagedFiles = stage(components, validateTypes, this);
				beginNextPhase();
				setMaxValueForPhase(stagedFiles.size());
				// Uploads without the .car filter; any type filtering happened during staging.
				transfer(stagedFiles, false, portal, this);
				completeAllProgress();
				return stagedFiles;
			}

			@Override
			protected void done() {
				try {
					get();
					// The listener hears of success only if get returns normally. Any exception
					// from either phase goes to failedCompletion instead.
					if (cl != null) {
						cl.successfulCompletion(null);
					}
				} catch (Exception e) {
					LOG.error(e);
					if (cl != null) {
						cl.failedCompletion(e, null);
					}
				} finally {
					if (progressBarEnabled) {
						getProgressBar().setVisible(false);
						getProgressBar().setValue(0);
					}
					// Sent in finally, so the asset refresh for this portal follows success and
					// failure alike.
					Bus.getInstance().sendEvent(BusEvent.Type.ASSETS_REFRESH, "portalResource", portal);
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
		};
		if (progressBarEnabled) {
			getProgressBar().setVisible(true);
			getProgressBar().setString(null);
		}
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		worker.execute();
	}

	/**
	 * Transfers the specified list of files to specified portal resource
	 * and requests an asset refresh when done.
	 */
	public void transfer(final List<File> stagedFiles, final boolean validateFiles, final PortalInstanceResource portal) throws TransferException {
		// A single-phase worker around the synchronous upload method below.
		ProgressBarSwingWorker worker = new ProgressBarSwingWorker<List<File>>(getProgressBar(), 1) {
			@Override
			protected List<File> doInBackground() throws Exception {
				setMaxValueForPhase(stagedFiles.size());
				transfer(stagedFiles, validateFiles, portal, this);
				completeAllProgress();
				return stagedFiles;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					LOG.error(e);
				} finally {
					if (progressBarEnabled) {
						getProgressBar().setVisible(false);
						getProgressBar().setValue(0);
					}
					Bus.getInstance().sendEvent(BusEvent.Type.ASSETS_REFRESH, "portalResource", portal);
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
		};
		if (progressBarEnabled) {
			getProgressBar().setVisible(true);
			getProgressBar().setString(null);
		}
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		worker.execute();
	}

	/**
	 * Uploads the specified list of files to the specified portal resource,
	 * optionally keeping only CAR files.
	 */
	public void transfer(List<File> stagedFiles, boolean validateFiles, PortalInstanceResource portal, ProgressReceiver progress) throws TransferException {
		// When validateFiles is set, carFiles drops and logs every non-.car file.
		List<File> transferables = validateFiles ? carFiles(stagedFiles) : stagedFiles;
		// progress may be null, in which case no counts are reported.
		if (progress != null) {
			progress.setMaxValueForPhase(transferables.size());
		}
		int counter = 0;
		for (File stagedFile : transferables) {
			try {
				new BufferedInputStream(new FileInputStream(stagedFile));
				LOG.debug("Transfering file to portal: " + stagedFile.getAbsolutePath());
				// Each file is uploaded through the portal opened for this call, so a failure
				// affects only that file.
				portal.open().uploadComponent(stagedFile);
			} catch (PortalVersionConflictException pvce) {
				// Expects the conflict message to hold two values separated by '|', which become
				// the two arguments to Events.versionConflict.
				String[] versions = pvce.getMessage().split("\\|");
				Events.versionConflict(versions[0], versions[1]);
			} catch (PortalAssociatedSiteException pase) {
				Events.siteMissingError();
			} catch (Exception e) {
				LOG.error(e);
			}
			if (progress != null) {
				counter++;
				progress.update(counter);
			}
		}
	}

	/**
	 * Keeps files whose name ends in .car in any letter case, so Bundle.CAR passes while
	 * notes.car.txt is rejected and logged; input order is kept.
	 */
	public List<File> carFiles(List<File> files) {
		List<File> cars = new ArrayList<File>();
		for (File file : files) {
			if (file.getName().toLowerCase().endsWith(".car")) {
				cars.add(file);
			} else {
				LOG.error("Rejecting transfer. " + file.getName() + " not a valid CAR file.");
			}
		}
		return cars;
	}

	/**
	 * Filters out types that cannot be transferred as icons.
	 */
	public static List<TreeType> transferableTypes(Collection<TreeType> components) {
		List<TreeType> transferables = new ArrayList<TreeType>();
		for (TreeType component : components) {
			AssetInfo pai = (AssetInfo) component.getProperty("assetInfo");
			FileInfo fi = (FileInfo) component.getProperty("fileInfo");
			if (    component.getProperty("Car") != null // CAR
					||
					(pai != null && pai.isExportable()) // server component
			 		||
					(fi != null && !(fi instanceof PropSetFileInfo)) // not asset, not propset
					) {
				transferables.add(component);
			}
		}
		return transferables;
	}

	/**
	 * Stages the list of components as files in temp dir with temp valid
	 * names for the target filesystem, so they can then be copied over.
	 */
	public List<File> stage(List<TreeType> components, boolean validateTypes, ProgressReceiver progress) throws TransferException {
		Map<TreeType, String> uncheckedTypes = new HashMap<>();
		for (TreeType it : components) {
			uncheckedTypes.put(it, null);
		}
		return stage(uncheckedTypes, validateTypes, progress);
	}

	/**
	 * Stages the list of components as files in temp dir with temp valid
	 * names for the target filesystem, so they can then be copied over.
	 */
	public List<File> stage(Map<TreeType, String> checkedTypes, boolean validateTypes, ProgressReceiver progress) throws TransferException {
		List<File> stagedFiles = new ArrayList<File>();
		Set<TreeType> components = checkedTypes.keySet();
		// Iteration follows the map's key set, not the caller's list order.
		Collection<TreeType> transferables = validateTypes ? transferableTypes(components) : components;
		int size = transferables.size();
		LOG.debug("EDT: " + SwingUtilities.isEventDispatchThread());
		if (progress != null) {
			progress.setMaxValueForPhase(size);
		}
		if (size > 0) {
			int counter = 0;
			Map<WSAdapter, List<AssetInfo>> assetInfos = new HashMap<WSAdapter, List<AssetInfo>>();
			Map<WSAdapter, List<FileInfo>> fileInfos = new HashMap<WSAdapter, List<FileInfo>>();
			for (TreeType iconType : transferables) {
				// Items marked as cancelled by checkFileNames are skipped before any work.
				if (CANCEL_FILE.equals(checkedTypes.get(iconType))) {
					continue;
				}
				if (iconType.getProperty("Car") != null) {
					Car car = (Car) iconType.getProperty("Car");
					File tempDir = new File(DirUtils.getTempDir(), UniqueIDFactory.makeUID());
					// If the subfolder cannot be created, the item is skipped without a log entry.
					if (tempDir.mkdir()) {
						// A null chosen name falls back to the URI-safe Car title plus .car; for
						// example, title Sales Kit with no chosen name gives safeURIName("Sales
						// Kit") + ".car".
						String filename = checkedTypes.get(iconType) == null ?
								FileUtils.safeURIName(car.getTitle()) + ".car" :
								checkedTypes.get(iconType);
						File tempFile = new File(tempDir, filename);
						// Both the staged file and its subfolder are registered for deletion when
						// the JVM exits.
						tempFile.deleteOnExit();
						tempDir.deleteOnExit();
						try {
							FileUtils.copyFile(car.getFile().getCanonicalPath(), tempFile.getCanonicalPath());
							stagedFiles.add(tempFile);
							if (progress != null) {
								counter++;
								progress.update(counter);
							}
						} catch (Throwable t) {
							LOG.error(t);
						}
					}
				} else if (iconType.getProperty("CarAsset") != null) {
					LocalFileInfo cfi = (LocalFileInfo) iconType.getProperty("fileInfo");
					File tempDir = new File(DirUtils.getTempDir(), UniqueIDFactory.makeUID());
					if (tempDir.mkdir()) {
						String filename = checkedTypes.get(iconType) == null ?
								cfi.getName() :
								checkedTypes.get(iconType);
						File tempFile = new File(tempDir, filename);
						tempFile.deleteOnExit();
						tempDir.deleteOnExit();
						try {
							// Car assets are streamed from the LocalFileInfo rather than copied
							// from a path.
							FileUtils.streamToFile(cfi.getInputStream(), tempFile);
							stagedFiles.add(tempFile);
							if (progress != null) {
								counter++;
								progress.update(counter);
							}
						} catch (IOException e) {
							LOG.error(e);
						}
					}
				} else {
					// Remaining items are treated as server items keyed by the uid property. A
					// missing or unknown resource leaves the item unstaged.
					String portalUID = (String) iconType.getProperty("uid");
					ServerResource sr = null;
					try {
						sr = (ServerResource) ResourceManager.getInstance().getResource(portalUID);
					} catch (ResourceException pre) {
						LOG.error(pre);
					}
					if (sr != null) {
						WSAdapter adapter = sr.getAdapter();
						if (iconType.getProperty("assetInfo") != null) {
							AssetInfo pai = (AssetInfo) iconType.getProperty("assetInfo");
							if (pai.isExportable()) {
								// Exportable assets are grouped by adapter, so each adapter gets a
								// single export request covering all of them; non-exportable
								// assets are dropped.
								List<AssetInfo> pais = assetInfos.get(adapter);
								if (pais == null) {
									pais = new ArrayList<AssetInfo>();
								}
								pais.add(pai);
								assetInfos.put(adapter, pais);
							}
						} else if (iconType.getProperty("fileInfo") != null) {
							FileInfo fi = (FileInfo) iconType.getProperty("fileInfo");
							// Files are grouped by adapter too, but each one is later fetched by
							// its own task.
							List<FileInfo> fis = fileInfos.get(adapter);
							if (fis == null) {
								fis = new ArrayList<FileInfo>();
							}
							fis.add(fi);
							fileInfos.put(adapter, fis);
						}
					}
				}
			}

			List<Callable<File>> callables = new ArrayList<Callable<File>>();
			if (assetInfos.size() > 0) {
				for (Map.Entry<WSAdapter, List<AssetInfo>> entry : assetInfos.entrySet()) {
					final WSAdapter adapter = entry.getKey();
					// Only PortalAdapter groups are exported; asset groups under other adapter
					// kinds produce no task.
					if (adapter instanceof PortalAdapter) {
						List<AssetInfo> pais = entry.getValue();
						final UniquelyIdentifiable[] uids = pais.toArray(new UniquelyIdentifiable[pais.size()]);
						// A single asset is named after its title; several go into one bundle
						// named by getBundleFilename.
						final String filename = pais.size() == 1 ?
								FileUtils.safeURIName(pais.get(0).getTitle()) + ".car" :
								getBundleFilename();

						Callable<File> fetchFile = new Callable<File>() {
							@Override
							public File call() throws Exception {
								File tempDir = new File(DirUtils.getTempDir(), UniqueIDFactory.makeUID());
								if (tempDir.mkdir()) {
									File tempFile = new File(tempDir, filename);
									tempFile.deleteOnExit();
									tempDir.deleteOnExit();
									// The export of all grouped uids is streamed into the temp
									// file on the pool thread.
									FileUtils.streamToFile(((PortalAdapter) adapter).export(uids), tempFile);
									return tempFile;
								} else {
									throw new IOException("Could not write temp directory.");
								}
							}
						};
						callables.add(fetchFile);
					}
				}
			}
			if (fileInfos.size() > 0) {
				for (Map.Entry<WSAdapter, List<FileInfo>> entry : fileInfos.entrySet()) {
					final WSAdapter adapter = entry.getKey();
					for (final FileInfo fi : entry.getValue()) {
						Callable<File> fetchFile = new Callable<File>() {
							@Override
							public File call() throws Exception {
								// Each remote file is its own task; the adapter decides where the
								// returned file lives.
								return adapter.getFile(fi.getPath());
							}
						};
						callables.add(fetchFile);
					}
				}
			}
			if (callables.size() > 0) {
				// All tasks run concurrently on a cached pool behind a completion service.
				ExecutorService threadPool = Executors.newCachedThreadPool();
				ExecutorCompletionService<File> ecs = new ExecutorCompletionService<File>(threadPool);
				for (Callable<File> c : callables) {
					ecs.submit(c);
				}
				// One take per task: results arrive in completion order, so remote files are
				// appended in the order they finish, and a failed task is logged and omitted.
				for (Callable<File> callable : callables) {
					try {
						File f = ecs.take().get();
						stagedFiles.add(f);
						if (progress != null) {
							counter++;
							progress.update(counter);
						}
					} catch (Exception e) {
						LOG.error(e);
					}
				}
				// Shut down only after one result per task has been taken, so no task is still
				// pending.
				threadPool.shutdown();
			}
		}
		LOG.debug("Total files staged: " + stagedFiles.size());
		return stagedFiles;
	}

	/**
	 * Produces export-bundle-, the current time as yyyyMMddHHmmss, then .car, so bundles made in
	 * different seconds get different names.
	 */
	public static String getBundleFilename() {
		return "export-bundle-" + TIMESTAMP_FORMAT.format(new Date()) + ".car";
	}

	/**
	 * Dispatches by destination kind; other kinds do nothing and the listener is not called.
	 */
	public void transferFiles(Map<TreeType, TreeType> files, PortalResource destinationResource, CompletionListener cl) throws TransferException {
		if (destinationResource instanceof PortalInstanceResource) {
			transferFiles(files, (PortalInstanceResource) destinationResource, cl);
		} else if (destinationResource instanceof PortalCARResource) {
			transferFiles(files, (PortalCARResource) destinationResource, cl);
		}
	}

	/**
	 * Stages each source item on its own and uploads it to the path that item's FileInfo holds at
	 * the source.
	 */
	public void transferFiles(final Map<TreeType, TreeType> files, final PortalInstanceResource destinationPortal, final CompletionListener cl) throws TransferException {
		AtomicReference<ProgressBarSwingWorker> worker = new AtomicReference<ProgressBarSwingWorker>(new ProgressBarSwingWorker<List<File>>(getProgressBar(), 2) {

			@Override
			protected List<File> doInBackground() throws Exception {
				List<TreeType> toBeStaged = new ArrayList<TreeType>(files.size());
				Map<File, String> toBeTransfered = new HashMap<File, String>(files.size());

				toBeStaged.addAll(files.keySet());

				List<File> stagedFiles = new ArrayList<File>();
				setMaxValueForPhase(toBeStaged.size());
				for (int i = 0; i < toBeStaged.size(); i++) {
					// Staging one item at a time with no progress receiver pairs every staged file
					// with its source item. An item that stages to anything other than one file is
					// left out.
					List<File> staged = stage(Collections.singletonList(toBeStaged.get(i)), false, null);
					if (staged.size() == 1) {
						FileInfo fileInfo = (FileInfo) toBeStaged.get(i).getProperty("fileInfo");
						toBeTransfered.put(staged.get(0), fileInfo.getPath());
						stagedFiles.add(staged.get(0));
					}
					// Progress counts each item, whether it staged or not.
					update(i + 1);
				}

				beginNextPhase();
				// The second phase uploads everything in one call, with no per-file progress.
				performFileTransfer(toBeTransfered, destinationPortal);
				completeAllProgress();
				return stagedFiles;
			}

			@Override
			protected void done() {
				try {
					get();
					if (cl != null) {
						cl.successfulCompletion(null);
					}
				} catch (Exception e) {
					LOG.error(e);
					if (cl != null) {
						cl.failedCompletion(e, null);
					}
				} finally {
					if (progressBarEnabled) {
						getProgressBar().setVisible(false);
						getProgressBar().setValue(0);
					}
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
		});
		if (progressBarEnabled) {
			getProgressBar().setVisible(true);
			getProgressBar().setString(null);
		}

		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		worker.get().execute();
	}

	/**
	 * Copies the contents of each local source file into the destination Car tree, either adding a
	 * new entry under the mapped parent node or overwriting the existing child with the same
	 * unique path name.
	 */
	public void transferFiles(final Map<TreeType, TreeType> files, PortalCARResource destinationCar, final CompletionListener cl) throws TransferException {
		ProgressBarSwingWorker worker;
		// Created with one phase per map entry; beginNextPhase is called after each entry, skipped
		// or not.
		worker = new ProgressBarSwingWorker<List<File>>(getProgressBar(), files.size()) {

			@Override
			protected List<File> doInBackground() throws Exception {
				for (TreeType sourceIT : files.keySet()) {
					FileInfo sourceFI = (FileInfo) sourceIT.getProperty("fileInfo");
					// Only LocalFileInfo sources with a mapped destination parent are copied;
					// others are skipped without error.
					if (sourceFI != null && sourceFI instanceof LocalFileInfo) {
						String sourceEntryName = sourceFI.getName();
						TreeType destParentIT = files.get(sourceIT);
						if (destParentIT != null) {
							TreeType destIT = destParentIT.getChildForPathname(sourceIT.getUniquePathName());
							if (destIT == null) {
								AssetInfo destParentPAI;
								// A parent node holding a Car adds to that Car's asset root.
								// Otherwise the parent's own AssetInfo is used, and the Car comes
								// from opening destinationCar.
								Car destCar = (Car) destParentIT.getProperty("Car");
								if (destCar != null) {
									destParentPAI = destCar.getAssetRoot();
								} else {
									destParentPAI = (AssetInfo) destParentIT.getProperty("assetInfo");
									destCar = destinationCar.open();
								}
								LocalFileInfo fi = new LocalFileInfo(destCar.getFile(), sourceEntryName);
								fi.setContents(((LocalFileInfo) sourceFI).getContents());
								destParentPAI.addChild(fi);
								// The new tree node is a clone of the source node, pointed at the
								// new LocalFileInfo and then attached under the destination
								// parent.
								destIT = (TreeType) sourceIT.clone();
								destIT.setProperty("fileInfo", fi);
								destParentIT.add(destIT);
							} else {
								LocalFileInfo destFI = (LocalFileInfo) destIT.getProperty("fileInfo");
								// An existing entry is overwritten in place.
								destFI.setContents(((LocalFileInfo) sourceFI).getContents());
							}
						}
					}
					beginNextPhase();
				}
				completeAllProgress();
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
					if (cl != null) {
						cl.successfulCompletion(null);
					}
				} catch (Exception e) {
					LOG.error(e);
					if (cl != null) {
						cl.failedCompletion(e, null);
					}
				} finally {
					if (progressBarEnabled) {
						getProgressBar().setVisible(false);
						getProgressBar().setValue(0);
					}
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
		};
		if (progressBarEnabled) {
			getProgressBar().setVisible(true);
			getProgressBar().setString(null);
		}

		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		worker.execute();
	}

	/**
	 * Uploads each staged file to its mapped destination path through the portal adapter, but only
	 * after Events.lockCheck passes; otherwise nothing is sent and no error is raised. The first
	 * failure stops the remaining uploads and is rethrown as a TransferException with a fixed
	 * message, and its cause is only logged.
	 */
	private void performFileTransfer(final Map<File, String> stagedFiles, final PortalInstanceResource destinationPortal) throws TransferException {
		if (Events.lockCheck(destinationPortal)) {
			try {
				for (File stagedFile : stagedFiles.keySet()) {
					String destinationPath = stagedFiles.get(stagedFile);
					LOG.debug("Attempting file transfer of file " + stagedFile + " of size " + stagedFile.length() + " to destination path " + destinationPath + " on destination portal " + destinationPortal);
					destinationPortal.getAdapter().setFile(destinationPath, stagedFile);
				}
			} catch (Exception e) {
				LOG.error(e);
				throw new TransferException("could not transfer files to portal.");
			}
		}
	}
}
