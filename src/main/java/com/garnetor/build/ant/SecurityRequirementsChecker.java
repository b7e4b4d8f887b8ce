/*
 * Checks that the Java Cryptography Extension is present and that the needed algorithms are
 * available. Any failure ends the build with a BuildException. Cipher and SecretKeyFactory are
 * looked up by name through reflection, so a missing extension shows up as ClassNotFoundException
 * and gets its own message. After that, each required algorithm is requested in turn: a DESede
 * cipher, X.509 certificates, RSA key pairs, DES and DESede secret keys, and MD5 and SHA1 RSA
 * signatures. Every error message puts the cause first, then a blank line, then the text from
 * setErrorMessage.
 */
package com.garnetor.build.ant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class SecurityRequirementsChecker extends Task {
    private String message;

    public void setErrorMessage(String message) {
        this.message = message;
    }
        
    public void execute() throws BuildException {
        //
        // The following checks the security requirements of Wasp
        //
        log( "trying presence of Java(tm) Cryptography Extension");
        Class cipherClass;
        Class secretKeyFactoryClass;
        Method cipherGetInstance;
        Method secretKeyFactoryGetInstance;
        try {
            cipherClass = Class.forName("javax.crypto.Cipher");
            secretKeyFactoryClass = Class.forName("javax.crypto.SecretKeyFactory");
            // This is the parameter list of the getInstance(String) factory methods.
            Class[] params = new Class[1];
            params[0] = String.class;
            try {
                // look up the getInstance(String) factory methods
                cipherGetInstance = cipherClass.getMethod("getInstance", params);
                secretKeyFactoryGetInstance = secretKeyFactoryClass.getMethod("getInstance", params);
            } catch (NoSuchMethodException e) {
                throw new BuildException("\n"+e.getMessage()+"\n\n"+message);
            } catch (SecurityException e) {
                throw new BuildException("\n"+e.getMessage()+"\n\n"+message);
            }
        } catch (java.lang.ClassNotFoundException e) {
            throw new BuildException("\nJava(tm) Cryptography Extension is not installed\n\n"+message);
        }
        try {
            Object[] reflectParam = new Object[1];
            log("trying Cipher.getInstance(\"DESede/ECB/PKCS5Padding\")", Project.MSG_DEBUG);
            reflectParam[0] = "DESede/ECB/PKCS5Padding";
            // The target is null because getInstance is static. The returned instance is
            // discarded, since only the lookup's success matters.
            cipherGetInstance.invoke(null, reflectParam);
            log("trying CertificateFactory.getInstance(\"X.509\")", Project.MSG_DEBUG);
            CertificateFactory.getInstance("X.509");
            log("trying KeyPairGenerator.getInstance(\"RSA\")", Project.MSG_DEBUG);
            KeyPairGenerator.getInstance("RSA");
            log("trying SecretKeyFactory.getInstance(\"DES\");", Project.MSG_DEBUG);
            reflectParam[0] = "DES";
            secretKeyFactoryGetInstance.invoke(null, reflectParam);
            log("trying SecretKeyFactory.getInstance(\"DESede\");", Project.MSG_DEBUG);
            reflectParam[0] = "DESede";
            secretKeyFactoryGetInstance.invoke(null, reflectParam);
            log("trying Signature.getInstance(\"MD5withRSA\")", Project.MSG_DEBUG);
            Signature.getInstance("MD5withRSA");
            log("trying Signature.getInstance(\"SHA1withRSA\")", Project.MSG_DEBUG);
            Signature.getInstance("SHA1withRSA");
        } catch (IllegalAccessException e) {
            throw new BuildException("\n"+e.getMessage()+"\n\n"+message);
        } catch (java.lang.IllegalArgumentException e) {
            throw new BuildException("\n"+e.getMessage()+"\n\n"+message);
        } catch (InvocationTargetException e) {
            // The reflective call wraps whatever getInstance threw, such as
            // NoSuchAlgorithmException. The wrapped exception's message is reported instead of the
            // wrapper's.
            Throwable targetException = e.getTargetException();
            throw new BuildException("\n"+targetException.getMessage()+"\n\n"+message);
        } catch (GeneralSecurityException e) {
            throw new BuildException("\n"+e.getMessage()+"\n\n"+message);
        }
        log("OK, satisfied with available security algorithms", Project.MSG_DEBUG);
    }
}
