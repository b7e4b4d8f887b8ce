package com.garnetor.build.ant;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class DisplayTask extends Task {
    private String fileName;
        
    public void execute() throws BuildException {
        int i = 0;
        try {
            // Lines go to the error log level so they show even when Ant runs quietly; output
            // stops for Enter after line 23 and then after every 22 more lines.
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String line = in.readLine();
            while (line != null)
                {
                    log(line, Project.MSG_ERR);
                    line = in.readLine();
                    if (((i % 22) == 0) && (i != 0)) {
                        log( "-- press Enter to continue --", Project.MSG_ERR);
                        br.readLine();
                    }
                    
                    i++;
                }
                
            in.close();
        }
        catch (IOException e) {
            // Read errors, including a missing file, are only printed and never fail the build.
            System.err.println(e);
        }
    }
        
    public void setFile(String fileName) {
        this.fileName = fileName;
    }
}
