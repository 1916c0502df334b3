package com.vmware.vsphere.eclipse.view;

import com.vmware.vsphere.eclipse.util.EclipseUtil;
import com.vmware.vsphere.eclipse.util.FileUtil;
import com.vmware.vsphere.eclipse.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * Creates an .mxml view from a template and a matching .as mediator beside it, then registers both
 * in ModuleClasses.as under the source folder.
 */
public class NewViewWizard extends Wizard implements INewWizard {

	private WizardNewFileCreationPage _creationPage;
	private IStructuredSelection _selection;

	private static final String VIEW_FILE_URI = "scripts/resources/NewView.mxml";
	private static final String MEDIATOR_FILE_URI = "scripts/resources/NewViewMediator.as";
	private static final String MODULE_CLASSES_NAME = "ModuleClasses.as";
	private static final String TAB = "   ";
	private static final String LINE_FEED = System.getProperty("line.separator");

	// Tokens which should be replaced in file templates
	private static final String PACKAGE_TOKEN = "@packageName@";
	private static final String VIEW_NAME_TOKEN = "@viewName@";
	private static final String MEDIATOR_NAME_TOKEN = "@mediatorName@";

	private IFile _viewFile;
	private String _viewName;
	private String _mediatorName;
	private String _packageName;

	public NewViewWizard() {

		this.setWindowTitle("New view and mediator");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		_selection = selection;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	@Override
	public void addPages() {

		super.addPages();

		// The page creates the empty view file itself; performFinish only fills it with template
		// content.
		this._creationPage = new WizardNewFileCreationPage("NewViewCreationPage", this._selection);
		this._creationPage.setTitle("New View");
		this._creationPage.setDescription("Create a view and mediator.");
		this._creationPage.setFileExtension("mxml");
		this.addPage(this._creationPage);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@Override
	public boolean performFinish() {

		try {
			this._viewFile = this._creationPage.createNewFile();

			// Returning false keeps the wizard open.
			if (this._viewFile == null) { // file was not created
				return false;
			}

			final IPath viewPath = this._viewFile.getFullPath();

			// All three names must be set before any template is read, because replaceTokens
			// substitutes them.
			this._packageName = EclipseUtil.getPackage(viewPath);
			this._viewName = FileUtil.removeFileExtension(this._viewFile.getName());
			this._mediatorName = this._viewName + "Mediator";

			// Order matters: the mediator path is derived from the view file. ModuleClasses.as is
			// updated last, so if it fails, both files already exist, the error is shown and false
			// is returned.
			this.createViewFile();
			EclipseUtil.openFileEditor(this._viewFile);

			final IFile mediatorFile = this.createMediatorFile();
			EclipseUtil.openFileEditor(mediatorFile);

			this.updateModuleClasses();

			return true;
		} catch (final Exception e) {
			MessageDialog.openError(this.getShell(), "Error", e.getMessage());
		}

		return false;
	}

	/**
	 * Create file for new view and init it with template.
	 */
	private void createViewFile() throws Exception {
		final String viewContent = this.getFileContent(VIEW_FILE_URI);
		// Overwrites the page-created file with force set and without keeping local history.
		this._viewFile.setContents(new ByteArrayInputStream(viewContent.getBytes()), true, false, null);
	}

	/**
	 * Create file for new mediator and init it with template.
	 */
	private IFile createMediatorFile() throws Exception {
		final IPath viewPath = this._viewFile.getProjectRelativePath();
		IPath targetPath = viewPath.removeLastSegments(1);
		targetPath = targetPath.append(this._mediatorName + ".as");
		final IFile mediatorFile = this._viewFile.getProject().getFile(targetPath);

		final String mediatorContent = this.getFileContent(MEDIATOR_FILE_URI);
		// create fails if the mediator already exists, which aborts the finish after the view was
		// written.
		mediatorFile.create(new ByteArrayInputStream(mediatorContent.getBytes()), true, null);

		return mediatorFile;
	}

	/**
	 * Add new mediator to ModuleClasses.as file.
	 */
	private void updateModuleClasses() throws Exception {
		final IPath viewPath = this._viewFile.getProjectRelativePath();
		// Cuts the path before the first "com" segment, e.g. src/com/a/V.mxml gives
		// src/ModuleClasses.as. Without "com", the view's own folder is used.
		IPath classesPath = viewPath.removeLastSegments(1);

		// a path relative to a source container
		for (int i = 0; i < classesPath.segmentCount(); ++i) {
			if (classesPath.segment(i).equals("com")) {
				classesPath = classesPath.removeLastSegments(classesPath.segmentCount() - i);
				break;
			}
		}

		classesPath = classesPath.append(MODULE_CLASSES_NAME);

		final IFile classesFile = this._viewFile.getProject().getFile(classesPath);

		if (!classesFile.exists()) {
			throw new Exception(MODULE_CLASSES_NAME + " was not found at " + classesPath);
		}

		// Make the class file editable
		if (classesFile.isReadOnly()) {
			final IStatus status = classesFile.getWorkspace().validateEdit(new IFile[] { classesFile },
					PlatformUI.getWorkbench().getDisplay().getActiveShell());
			// If the edit is refused, the file is left unchanged and the finish still reports
			// success.
			if (!status.isOK()) {
				return;
			}
		}

		// Get the current content of the file
		String oldContent;

		final InputStream content = classesFile.getContents();
		try {
			oldContent = StringUtil.fromStream(content);
		} finally {
			content.close();
		}

		// Append our mediator
		String newContent = this.appendMediatorClass(oldContent);

		//Save file with modifications
		classesFile.setContents(new ByteArrayInputStream(newContent.getBytes()),
				// write even if the file is out of sync with the file system
				true,
				// keep the previous content in the local history
				true,
				// progress monitor
				null);
	}

	/**
	 * Get file template as a string.
	 */
	private String getFileContent(final String templPath) throws IOException {

		final IPath path = EclipseUtil.getFilePath(templPath);

		final File file = path.toFile();
		String res = FileUtil.readTextFile(file);

		res = this.replaceTokens(res);

		return res;
	}

	/**
	 * Replace tokens in file template to real values.
	 */
	private String replaceTokens(String text) {
		text = text.replaceAll(PACKAGE_TOKEN, this._packageName);
		text = text.replaceAll(VIEW_NAME_TOKEN, this._viewName);
		text = text.replaceAll(MEDIATOR_NAME_TOKEN, this._mediatorName);

		return text;
	}

	/**
	 * Add an import of the view package after the first '{' and a reference to the
	 * mediator before the second-to-last '}'.
	 */
	private String 	appendMediatorClass(String content) {
		// With no '{', nothing is changed. The import is placed right after the first '{', only
		// once, and never for an empty package.
		int pos = content.indexOf('{');
		if (pos < 0) {
			return content;
		}

		if (this._packageName.length() > 0) {
			final String packageString = "import " + this._packageName + ".*;";
			if (content.indexOf(packageString, pos) < 0) {
				content = StringUtil.replaceRange(content, pos + 1, 0, LINE_FEED + packageString);
			}
		}

		// The mediator line goes before the second-to-last '}', e.g. "package{class C{}}" gets it
		// before the inner '}'. With fewer than two braces, only the import, if any, is added.
		pos = content.lastIndexOf('}');
		if (pos <= 0)
			return content;
		pos = content.lastIndexOf('}', pos - 1);
		if (pos < 0)
			return content;

		content = StringUtil.replaceRange(content, pos, 0, TAB + this._mediatorName + ";" + LINE_FEED);

		return content;
	}
}
