/*
 * Ant task container that runs its nested tasks once for each file in the referenced filesets.
 * Before each round it sets a project property to that file's absolute path. execute first
 * collects the files from every fileset, in the order they were added. It then loops over the
 * collected paths, setting the property and performing each nested task in declaration order.
 * checkConfiguration requires at least one fileset, one nested task and a property name, and fails
 * the build otherwise.
 */
package com.garnetor.build.ant;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Reference;

public class ForEachTask
    extends Task
    implements TaskContainer
{
    private Vector nestedTasks = new Vector();
    private Vector filesets = new Vector();
    private String property = null;
    
    public void setProperty(String p) {
        property = p;
    }
    
    public void addTask(Task nestedTask) {
        nestedTasks.addElement(nestedTask);
    }
    
    public void setFilesetRef(Reference ref) {
        // The referenced object must be a FileSet, because execute casts every entry to that type.
        filesets.addElement(ref.getReferencedObject(project));
    }
    
    protected void checkConfiguration() {
        if (filesets.size() == 0) {
            throw new BuildException("no filesets specified",
                location);
        }
        if (nestedTasks.size() == 0) {
            throw new BuildException("no nested tasks specified",
                location);
        }
        if (property == null) {
            throw new BuildException("property name not set up",
                location);
        }
    }
    
    public void execute() throws BuildException {
        checkConfiguration();
        
        Vector fileNames = new Vector();
        for (int i=0;i<filesets.size();i++) {
            FileSet fs = (FileSet)filesets.elementAt(i);
            File baseDir = fs.getDir(project);
            DirectoryScanner ds = fs.getDirectoryScanner(project);
            String[] s = ds.getIncludedFiles();
            for (int j=0;j<s.length;j++) {
                // Relative names are joined to the fileset's base directory, so base /src with
                // "a/B.java" gives /src/a/B.java.
                if (!s[j].startsWith(File.separator)) {
                    s[j] = (new File(baseDir, s[j])).getAbsolutePath();
                }
                fileNames.addElement(s[j]);
            }
        }
	String[] s = new String[fileNames.size()];
        fileNames.copyInto(s);
        
        for (int j=0;j<s.length;j++) {
            log("Processing "+s[j]);
            // The property is set again before each file, so the nested tasks see only the current
            // path.
            getProject().setProperty(property, s[j]);
            Enumeration e = nestedTasks.elements();
            while (e.hasMoreElements()) {
                Task nestedTask = (Task)e.nextElement();
                // The same nested Task objects are performed again for every file.
                nestedTask.perform();
            }
        }
    }
}
