/*
 * Writes a list to an app-private file as length-prefixed records and reads it back, turning each
 * element into bytes and back through toBytes and fromBytes inherited from Serializer. save writes
 * a four-byte element count, then for each element a four-byte length followed by its bytes, then
 * one more four-byte value. load reads the count and then exactly that many length-prefixed
 * records, so that final value is never read. Neither method throws: failures are logged, and load
 * returns whatever it decoded before the failure.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ArraySerializer<T> extends Serializer
{
    /**
     * Overwrites the file on each call, since openFileOutput is used without append mode; an
     * exception partway leaves a shorter file that still begins with the full count.
     */
    public void save(final String fileName, List<T> data)
    {
        Log.d("myMMXtc","ArraySerializer saving " + data.size() + " items");

        FileOutputStream fos = null;
        try
        {
            fos = myMMXtcApplication.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            // ByteBuffer is big-endian by default, so the count is written high byte first.
            fos.write(ByteBuffer.allocate(4).putInt(data.size()).array());

            for(T t : data)
            {
                byte[] bytes = toBytes(t);
                fos.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
                fos.write(bytes);
            }
            // trailing marker after the last element
            fos.write(ByteBuffer.allocate(4).putInt(404).array());
        } catch (Exception e) {
            Log.d("myMMXtc","failed to save data: " + e.getMessage());
        } finally {
            if (fos != null)
            {
                try
                {
                    fos.flush();
                    fos.close();
                }
                catch (IOException e) { }
            }
        }
    }

    public List<T> load(final String fileName) {
        List<T> outData = new ArrayList<T>();

        FileInputStream fis = null;
        try {
            Context ctx = myMMXtcApplication.getContext();
            if(ctx.getFilesDir().exists())
            {
                try
                {
                    fis = ctx.openFileInput(fileName);
                    int size = getBufferElementSize(fis);
                    Log.d("myMMXtc","ArraySerializer loading " + size + " items");

                    for (int i = 0; i < size; ++i)
                    {
                        // Each record's length is read before its body, in the order save wrote
                        // them; elements for which fromBytes yields null are dropped, so the
                        // result can be shorter than the stored count.
                        byte[] buffer = new byte[getBufferElementSize(fis)];
                        fis.read(buffer);
                        T object = (T) fromBytes(buffer);
                        if(object!=null) outData.add(object);
                    }

                } catch (FileNotFoundException fne)
                {
                    Log.d("myMMXtc","file not found: " + fne);
                }
            }
        } catch (Exception e) {
            Log.d("myMMXtc","failed to load data", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) { }
            }
        }
        return outData;
    }
}
