/*
 * Property task that replaces its value attribute with the local host name, keeping the given
 * value only if the lookup fails or is denied.
 */
package com.garnetor.build.ant;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.tools.ant.taskdefs.Property;

public class SetHostnameTask extends Property {
    public void setValue(String value) {
	String realHostname = null;
	try {
	    try {
		realHostname = InetAddress.getLocalHost().getHostName();
	    } catch(UnknownHostException e) {
		realHostname = value;
	    }
        } catch(SecurityException e) {
        	realHostname = value;
        }
	this.value = realHostname;
    }
}
