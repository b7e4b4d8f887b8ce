/*
 * Console prompt that makes the user pick one of a comma-separated list of choices and stores the
 * pick in a project property. setTokens splits the list. getPossibilities builds the prompt text,
 * putting the default in brackets. findIndex checks an answer against the tokens. execute repeats
 * the prompt until findIndex accepts an answer.
 */
package com.garnetor.build.ant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class InteractiveChoice extends Task {
    private String message;
    private String property;
    private String[] tokens;
    private String defaultChoice;
        
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setProperty(String property) {
        this.property = property;
    }
        
    public void setTokens(String choice )  throws Exception{
        int i = 0;
        // Only the whole string is trimmed, so "yes, no" yields the tokens "yes" and " no" with a
        // leading space. An empty or all-comma list yields no tokens and throws.
        StringTokenizer st = new StringTokenizer(choice.trim(), ",");
        int c = st.countTokens();
        if (c != 0){
            tokens = new String[c];
            while (st.hasMoreTokens()){                            
                tokens[i++] = st.nextToken();
            }
        }
        else{
            throw new Exception("Number of choices is 0.");
        }
    }
    
    public void setDefault(String s){
        defaultChoice = s;
    }
    
    // Returns the 1-based position of the matching token, or 0 if none matches
    private int findIndex(String s){
        boolean bFound = false;
        int i = 0;
        int retV = 0;
        for (i = 0; (i < tokens.length) && !bFound; i++){
            // Equal length plus containment amounts to an exact, case-sensitive match.
            if ((tokens[i].length() == s.length()) &&
                (tokens[i].indexOf(s) != -1))
                bFound = true;
        }
        // The loop increments i once more after a match, so i is already the 1-based position, and
        // a match at index 0 returns 1.
        if (bFound)
            retV = i;
        return retV;
    }
                
    private String getPossibilities(){
        String retV = "";
        if (tokens.length != 0){
            String fmtS = "";
            String delS = "";
            for (int i = 0; i < tokens.length; i++){
                fmtS = tokens[i];
                if ((defaultChoice != null) && (defaultChoice.length() == tokens[i].length()) && (defaultChoice.indexOf(tokens[i]) != -1)){
                    fmtS = "[" + tokens[i] + "]";
                }
                // The last two tokens are joined by " or " and all others by ", ". Tokens {y,n,q}
                // with default n give "y, [n] or q" once the trailing delimiter is cut.
                if ((i+2) == tokens.length)
                    delS = " or ";
                else
                    delS = ", ";
                retV = retV + fmtS + delS;
            }
            // This removes the delimiter added after the last token, which is always ", ".
            retV = retV.substring(0, retV.length()-delS.length());
        }
        return retV;
    }
        
    public void execute() throws BuildException {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String out = "";
        int idx = 0;
        boolean bChosen = false;
        try {
            // Asks again until the answer is one of the choices; an empty answer, or the end of
            // input, takes the default when one is set. End of input with no valid default fails.
            while (!bChosen){
                log( message + " (" + getPossibilities() + "):", Project.MSG_ERR);
                out = br.readLine();
                // The default must itself be a token. Otherwise repeated null reads would never
                // end the loop.
                if ( (out == null) && ((defaultChoice == null) || (findIndex(defaultChoice) == 0)) )
                    throw new BuildException("End of input before a choice was made");
                if ( ((out == null) || (out.length() == 0)) && (defaultChoice != null) )
                    out = defaultChoice;
                idx = findIndex(out);
                if (idx != 0)
                    bChosen = true;
            }
                                
        }
        catch(IOException e) {
            throw new BuildException("Cannot read user input", e);
        }
        if (out.length() != 0)
            project.setProperty(property, out);
    }
}
