package com.garnetor.build.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileUtils;

/**
 * Converts files in place from US-ASCII to EBCDIC code page Cp500, going through a temporary file
 * next to each source.
 */
public class ConvertToEBCDICTask extends Task {

    protected File file = null;
    protected Vector filesets = new Vector();
    private FileUtils fileUtils = FileUtils.newFileUtils();

    /**
     * Set the source file.
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     *  Set the filesets.
     */
    public void addFileset(FileSet set) {
        filesets.addElement(set);
    }

    /**
     *  Called by the project to let the task do it's work. This method may be
     *  called more than once, if the task is invoked more than once. For
     *  example, if target1 and target2 both depend on target3, then running
     *  <em>ant target1 target2 </em> in the same project would cause
     *  the "target3" task to be run twice.
     * 
     *  @exception  BuildException if the task dies due to an expected
     *              reason. */
    public void execute() throws BuildException {
        // Checks run before any file is touched, so a bad configuration never leaves a
        // half-converted set of files.
        validateAttributes();

        if (file != null) {
            // The file is checked for existence here because validateAttributes allows a missing
            // file and only rejects directories.
            if (!file.exists()) {
                String message = "Could not find file " + file.getAbsolutePath() + " to convert.";
                log(message);
                throw new BuildException(message);
            } else {
                convertFile(file);
            }
        }

        for (int i=0;i<filesets.size();i++) {
            FileSet fs = (FileSet)filesets.elementAt(i);
            DirectoryScanner ds = fs.getDirectoryScanner(project);
            // Scanner results are relative to the fileset directory, so each name has to be
            // resolved against fromDir.
            File fromDir = fs.getDir(project);

            String[] listOfFiles = ds.getIncludedFiles();
            for(int j = 0; j < listOfFiles.length; j++){
                convertFile(new File(fromDir, listOfFiles[j]));
            }
        }
    }

    /**
     * Validate attributes provided for this task.
     *
     * @throws BuildException In case of any invalid attributes
     */
    protected void validateAttributes() throws BuildException {
        if (file == null && filesets.size() == 0) {
            throw new BuildException("Specify at least one source - a file or a fileset.");
        }
        if (file != null && file.exists() && file.isDirectory()) {
            throw new BuildException("Use a fileset to convert whole directories.");
        }
    }

    protected void convertFile(File convertedFile) throws BuildException {
        try {
            FileInputStream inStream = new FileInputStream(convertedFile);
            String absPath = convertedFile.getAbsolutePath();
            // The temporary file sits beside the source, e.g. "a.txt" uses "a.txt.ant.tmp.idx", so
            // it is on the same file system; an existing file with that name is overwritten.
            String tempPath = absPath + ".ant.tmp" + ".idx";
            File tempFile = new File(tempPath);

            FileOutputStream outStream = new FileOutputStream(tempFile);

            EncodingConverter.convert(inStream, "US-ASCII", outStream, "Cp500");
            
            // The converted bytes are copied back over the original with overwrite forced, then
            // the temporary file is removed.
            fileUtils.copyFile(tempFile, convertedFile, null, true, false);
            tempFile.delete();
        } catch(FileNotFoundException e) {
            String message = "Could not find file " + convertedFile.getAbsolutePath() + " to convert.";
            log(message);
            throw new BuildException(message);
        } catch(IOException e) {
            String message = "Cannot convert file: "+e.toString();
            log(message);
            throw new BuildException(message);
        }
    }
    
}
