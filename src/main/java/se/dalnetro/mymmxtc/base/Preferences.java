/*
 * Keeps app-wide settings as strings in one static map and persists that map to a private app
 * file. The typed get and put overloads convert booleans and integers to and from text, so every
 * value is stored as a string. save writes a 4-byte entry count, then for each entry a key and a
 * value, each as a 4-byte length followed by Java-serialized bytes, and finally one trailing int.
 * load reads the count and that many pairs back into the map. Both use the context that
 * myMMXtcApplication.init stores, so they work only after init has run.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

public class Preferences extends Serializer {
	/**
	 * Shared by every caller; load adds to it without clearing it, so entries that are not in the
	 * file stay.
	 */
	static HashMap<String, String> values = new HashMap<String, String>();
	
	public static String get(String key, String defaultValue) {
		String value = values.get(key);
		return value != null ? value : defaultValue; 
	}
	
	public static boolean get(String key, boolean defaultValue) {
		String value = values.get(key);
		// Only the exact text "true" reads as true, so "TRUE" or "1" give false; the default is
		// used only when the key is absent.
		return value != null ? value.equals("true") : defaultValue; 
	}
	
	/**
	 * defaultValue is unboxed to int, so it must be non-null whenever the key is missing or
	 * unparsable; for example a stored "42" returns 42, while "abc" or "null" falls back to the
	 * default.
	 */
	public static int get(String key, Integer defaultValue) {
		String value = values.get(key);
		int number;
		
		if (value == null) {
			number = defaultValue;
		}
		else {
			try {
				number = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				number = defaultValue;
			}
		}
		
		return number;
	}
	
	public static void put(String key, String value) {
		values.put(key, value);
	}
	
	public static void put(String key, boolean value) {
		values.put(key, value ? "true" : "false");
	}
	
	public static void put(String key, Integer value) {
		values.put(key, value + "");
	}
	
	private static String readString(FileInputStream in) throws IOException {
		// Reads the 4-byte length prefix that writeString puts first, then that many bytes.
		byte[] data = new byte[getBufferElementSize(in)];
		in.read(data);
		return (String)fromBytes(data);
	}
	
	private static void writeString(FileOutputStream out, String str) throws IOException {
		byte[] data = toBytes(str);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(data);
	}
	
	static void load() {
		FileInputStream in = null;
		
		try {
			Context context = myMMXtcApplication.getContext();
  
			if (context.getFilesDir().exists()) {
				in = context.openFileInput("myMMXtcPreferences");
					
				int size = getBufferElementSize(in);
				
				Log.d("myMMXtc", "preferences loading " + size + " items");
				
                for (int i = 0; i < size; i++) {
                	String key = readString(in);
					String value = readString(in);					
					put(key, value);
                }
			}
		}
		catch (FileNotFoundException fne) {
			Log.d("myMMXtc", "file not found: " + fne);
		}
		catch (Exception e) {
        	Log.d("myMMXtc", "failed to load data", e);
        }
        finally {
			if (in != null) { try { in.close(); } catch (IOException e) {} }
        }
	}
	
	public static void save() {
		FileOutputStream out = null;
		
		try {
			Set<String> keys = values.keySet();
			out = myMMXtcApplication.getContext().openFileOutput("myMMXtcPreferences", Context.MODE_PRIVATE);
			
			out.write(ByteBuffer.allocate(4).putInt(keys.size()).array());
			
			for (String key : keys) {
				writeString(out, key);
				writeString(out, values.get(key));
			}
			
			// Written after the pairs; load stops after the counted pairs and does not read it.
			out.write(ByteBuffer.allocate(4).putInt(404).array());
		}
		catch (Exception e) {
			Log.d("myMMXtc", "failed to save data: " + e.getMessage());
		}
		finally {
            if (out != null) { try { out.flush(); out.close(); } catch (IOException e) {} }
		}
	}
	
}
