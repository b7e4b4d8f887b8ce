package com.garnetor.build.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * This is a tool for replacement. You must specify input and output files
 * and set of couples (findWhat, replaceWith).
 * Single-pass replacement of several strings using a prefix tree of the search strings.
 */
public class StreamReplace {
    public static final String replacePropertyPrefix = "replace.";

    protected static final boolean debug = true;

    /**
     * Copies in to out, replacing each findWhat with its replaceWith.
     * @param in - input reader
     * @param out - output writer
     * @param table set of couples {{f1, r1}, .... {fi, ri}, ...}, where fi - findWhat, ri - replaceWith
     * @throws IOException 
     */
    public void replace(Reader in, Writer out, String[][] table) throws IOException {
        
        FindNode startNode = prepareTable(table);
        FindNode currentNode = startNode;
        FindNode nextNode = null;
        
        int maxLength = getMaxLength(table);
        // Holds the partly matched text, which is never longer than the longest search string.
        int[] buffer = new int[maxLength + 1]; 
        int bufferRider = 0;
        int c = in.read();
        while (c != -1) {
            // Is it transition from current node with character = c
            nextNode = currentNode.getChild(c);
            // On a mismatch the partly matched text is written unchanged and matching restarts at
            // the root, where the breaking character is tried as the start of a new match, so with
            // "ab" in the table, input "aab" becomes "a" and the replacement.
            if (nextNode == null) {
                writeBuffer(out, buffer, bufferRider);
                bufferRider = 0;
                currentNode = startNode;
                nextNode = startNode.getChild(c);
            }
            if (nextNode == null) {
                out.write(c);
            } else {
                //Store reached char
                currentNode = nextNode;
                buffer[bufferRider++] = c;
            }
            
            String newString = currentNode.getReplaceWith();
            // A replacement is written as soon as its search string ends, so when one search
            // string is a prefix of another the shorter one wins.
            if (newString != null) {
                out.write(newString);
                currentNode = startNode;
                bufferRider = 0;
            }
            
            // Read next char
            c = in.read();
        } 
        // Writes out a partial match left pending at end of input.
        writeBuffer(out, buffer, bufferRider);
    }
    
    private int getMaxLength(String[][] table) {
        int maxLength = 0;
        
        for (int i=0; i<table.length; i++) {
            int length = table[i][0].length();
            if (length > maxLength) {
                maxLength = length;
            }
        }
        
        return maxLength;
    }

    /**
     * Write buffer[0], buffer[1], ... buffer[bufferRider-1] into out
     * @param out
     * @param buffer
     * @param bufferRider
     * @throws IOException
     */
    protected void writeBuffer(Writer out, int[] buffer, int bufferRider) throws IOException {
        for (int i=0; i<bufferRider; i++) {
            out.write(buffer[i]);
        }
    }

    /**
     * prepareTable
     * @param table findWhat[i][0] -> replaceWhat[i][1]
     * @return the start FindNode
     */
    protected FindNode prepareTable(String[][] table) {
        FindNode startFindNode = new FindNode(0);
        
        for (int i=0; i<table.length; i++) {
            
            // An empty search string puts its replacement on the root, which is then written after
            // every input character; a duplicate search string keeps the value added last.
            String oldString = table[i][0];
            String newString = table[i][1];
            
            FindNode currentFindNode = startFindNode;
            for (int j=0; j<oldString.length(); j++) {
                int c = oldString.charAt(j);
                FindNode nextFindNode = currentFindNode.getChild(c);
                if (nextFindNode == null) {
                    nextFindNode = new FindNode(c);
                    currentFindNode.addChild(nextFindNode);
                }
                currentFindNode = nextFindNode;
            }
            currentFindNode.setReplaceWith(newString);
        }
        return startFindNode;        
    }

    protected String[][] parseParameters() {
        Vector resultVector = new Vector();
        Properties props = System.getProperties();
        Enumeration propEnumeration = props.keys();
        
        print("  parseParameters()");
        while (propEnumeration.hasMoreElements()) {
            String key = (String)propEnumeration.nextElement();
            // Every system property named "replace.<findWhat>" gives one pair, e.g.
            // -Dreplace.foo=bar replaces "foo" with "bar"; the order follows the property table.
            if (key.startsWith(replacePropertyPrefix)) {
                String value = props.getProperty(key);
                resultVector.add(new String[]{key.substring(replacePropertyPrefix.length()), value});
                print("    "+key+" --> \t"+value);
            }
        }
        
        String[][] result = (String[][])resultVector.toArray(new String[0][0]);
        return result;
    }

    protected void print(String s) {
        System.out.println(s);
    }

    protected void printUsage() {
        String className = getClass().getName();
        print("\n This is a tool for replacement. You must specify input and output files "+
                "and set of couples (findWhat, replaceWith).");
        print("\nUsage:");
        print("\n  java -Dinput=<filename> -Doutput=<filename> [-Dencoding=<encoding>] ");
        print("        [-Dreplace.<findWhat>=<replaceWith> ...] "+className);
        print("");
    }
    
    public static void main(String[] args) {
        StreamReplace r = new StreamReplace();

        try {
            String      inputString  = System.getProperty("input");
            String      outputString = System.getProperty("output");
            String      encoding     = System.getProperty("encoding", "UTF-8");

            // Without an input and output file the usage is printed and the program exits with
            // status 2.
            if ((inputString == null) || (outputString == null)) {
                r.printUsage();
                System.exit(2);
            }
            
            // Open streams
            Reader in = new BufferedReader(
                            new InputStreamReader(
                                new FileInputStream(inputString), encoding));
            
            Writer out = new BufferedWriter(
                            new OutputStreamWriter(
                                new FileOutputStream(outputString), encoding));

            // Modify
            String[][] table = r.parseParameters();
            r.replace(in, out, table);
            // Closing the writer flushes the buffer; the input reader is left for the process exit
            // to close.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and exits with status 1.
            System.exit(1);
        }
        
    }
    
    /**
     * FindNode represents the node in the graph which contains one input char with code character.
     * There are two ways: 1) go to the child and 2) find child by character read 
     */
    public class FindNode {
        private int character;
        private HashMap children = new HashMap();
        private String replaceWith = null;
        
        public FindNode(int character) {
            this.character = character;
        }
        
        /**
         * Getter for property character.
         * @return Value of property character.
         */
        public int getCharacter() {
            return this.character;
        }
        
        /**
         * Setter for property character.
         * @param character New value of property character.
         */
        public void setCharacter(int character) {
            this.character = character;
        }
       
        public void addChild(FindNode child) {
            // Children are keyed by character, so a child with the same character replaces the one
            // already there.
            children.put(new Integer(child.getCharacter()), child);
        }
        
        public Collection getChildren() {
            return children.values();
        }
        
        public FindNode getChild(int c) {
            return (FindNode)children.get(new Integer(c));
        }

        /**
         * Getter for property replaceWith.
         * @return Value of property replaceWith.
         */
        public String getReplaceWith() {
            return this.replaceWith;
        }
        
        /**
         * Setter for property replaceWith.
         * @param replaceWith New value of property replaceWith.
         */
        public void setReplaceWith(String replaceWith) {
            this.replaceWith = replaceWith;
        }
        
    }

}
