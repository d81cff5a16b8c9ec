/*
 * Provides the length-prefixed Java object serialization that Preferences uses.
 * getBufferElementSize reads a 4-byte big-endian int from a file stream, toBytes turns an object
 * into ObjectOutputStream bytes, and fromBytes turns such bytes back into an object. Errors are
 * logged, not thrown: fromBytes then returns null, and a length read that throws returns 0.
 */
package se.dalnetro.mymmxtc.base;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public class Serializer {
	protected static int getBufferElementSize(FileInputStream in) {
        byte[] intBuffer = new byte[4];
        
		try {
			in.read(intBuffer);
		}
		catch (IOException e) {
			Log.d("myMMXtc", "failed to read buffer element size", e);
		}
        
        return ByteBuffer.wrap(intBuffer).getInt();
	}
	
	protected static Object fromBytes(byte[] data) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
	    Object obj = null;
	    
		try {
			ObjectInputStream ois = new ObjectInputStream(bis);
			obj = ois.readObject();
		} catch (Exception e) {
			Log.d("myMMXtc", "Serializer, fromBytes error", e);
		}
	  
	    return obj;
	}
	
	protected static byte[] toBytes(Object object)  {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
		} catch (IOException e) {
			Log.d("myMMXtc", "Serializer, getBytes error", e);
		}
		
		return bos.toByteArray();
	}
}
