/*
 * Prints a message and reads one line from standard input into the named project property.
 */
package com.garnetor.build.ant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class InteractiveParam extends Task {
    private String message;
    private String property;
        
    public void setMessage(String message) {
        this.message = message;
    }
        
    public void setProperty(String property) {
        this.property = property;
    }
        
    public void execute() throws BuildException {
        // The message is logged at the error level so it still shows when Ant runs with reduced
        // output.
        log( message, Project.MSG_ERR);
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String out;
        try {
            out = br.readLine();
        }
        
        catch(IOException e) {
            throw new BuildException("Cannot read user input", e);
        }
        
        // An empty line or end of input leaves the property untouched so a value set earlier stays in effect.
        if ((out != null) && (out.length() != 0))
            project.setProperty(property, out);
    }
}
