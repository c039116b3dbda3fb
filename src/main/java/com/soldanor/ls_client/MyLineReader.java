/*
 * Wraps a BufferedReader and turns every failure of readLine into PushConnException, so callers
 * handle one exception type. A stream, a Reader or, for subclasses, nothing can back it.
 */
package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Internal line reader.<BR>
 * Supports multiple Reader implementations, as well as a simple mocking constructor.
 */
class MyLineReader {

    private final BufferedReader impl;

    /**
     * Leaves impl null, so subclasses using this constructor must override readLine and close.
     */
    protected MyLineReader() {
        this.impl = null;
    }
    
    public MyLineReader(InputStream stream, int suggestedBufferSize) {
        this.impl = new BufferedReader(new InputStreamReader(stream), suggestedBufferSize);
    }
    
    public MyLineReader(Reader reader, int suggestedBufferSize) {
        this.impl = new BufferedReader(reader, suggestedBufferSize);
    }

    /**
     * Returns null at end of stream, as BufferedReader does.
     */
    public String readLine() throws PushConnException {
        String vmName= null;
        try {
            return impl.readLine();
        } catch (IOException e) {
            throw new PushConnException(e);
        } catch (NumberFormatException nfe) {
            try {
                // A security manager may deny the property; vmName then stays null and the generic
                // message is used.
                vmName = System.getProperty("java.vm.name");
            } catch (SecurityException se) {
                // vmName stays null
            }
            if (vmName != null && vmName.equals("Dalvik")) {
                throw new PushConnException("Connection end (NFE, Dalvik bug?)");
            } else {
                throw new PushConnException("Unexpected error while reading", nfe);
            }
        } catch(Throwable t) {
            throw new PushConnException("Unexpected error while reading", t);
        }                
    }

    public void close() throws Throwable {
        impl.close();
    }

}
