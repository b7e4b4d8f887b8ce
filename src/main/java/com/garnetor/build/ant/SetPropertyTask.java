package com.garnetor.build.ant;

import org.apache.tools.ant.taskdefs.Property;

public class SetPropertyTask extends Property {
    /** Add one property to the project properties list. */
    protected void addProperty(String n, String v) {
        // Stored as a user property, which can replace a value already set, unlike an ordinary
        // property.
        project.setUserProperty(n, v);
    }
}
