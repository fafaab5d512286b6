/*
 * Provides two file helpers: reading a whole asset file into a string, and creating an empty,
 * uniquely named JPEG file in the shared Pictures directory to hold a camera image.
 */
package com.zenvavan.scantoweb.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class fileManager {

    // Read Asset String
    public static String readAssetsContent(Context context, String name) {
        BufferedReader reader = null;
        try {
            // Lines are joined with '\n' and get no trailing newline, since readLine drops each
            // line's terminator; a file "a\r\nb\n" yields "a\nb".
            StringBuilder buf=new StringBuilder();
            InputStream stream= context.getAssets().open(name);
            reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            boolean bFirst = true;

            while ( (line=reader.readLine()) != null ) {
                if (bFirst)
                    bFirst = false;
                else
                    buf.append('\n');

                buf.append(line);
            }
            return(buf.toString());
        }
        catch (IOException e) {
            Log.e("error", "Error opening asset " + name);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    Log.e("error", "Error closing asset " + name);
                }
            }
        }

        // Reached only when opening or reading fails, so callers get null rather than an
        // exception.
        return null;
    }

    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";

        Log.i("scantoweb","---- createImageFile " + imageFileName);

        // createTempFile inserts random digits between prefix and suffix, giving names like
        // img_<yyyyMMdd_HHmmss>_<digits>.jpg, so two calls in the same second still get distinct
        // files; it throws IOException if the file cannot be created there.
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)      /* directory */
        );
    }


}
