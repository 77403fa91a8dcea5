/*
 * Text helpers for operation labels and for reading a whole stream into one string.
 */
package com.mirivo.touch;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Strings
{
	public static String getActionLabel(Context context, int mode) {
		String message = null;
   	 	// Modes 2 and 3 share the rename label, and mode 5 is a fixed English string rather than a
   	 	// resource. Any other mode yields null.
   	 	switch (mode) {
   	 		case 1:
   	 			message = context.getString(R.string.copy);
   	 			break;
   	 		case 0:
   	 			message = context.getString(R.string.move);
   	 			break;
   	 		case 4:
   	 			message = context.getString(R.string.delete);
   	 			break;
   	 		case 2:
   	 		case 3:
   	 			message = context.getString(R.string.rename);
   	 			break;
   	 		case 5:
   	 			message = "Share";
   	 			break;
   	 	}
   	 	return message;
	}

	public static String readStream(InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder(2048);
        String line = null;
        while ((line = reader.readLine()) != null) {
            // readLine strips line endings and none are added back, so "a\nb" comes back as "ab".
            // Bytes are decoded with the platform default charset.
            stringBuilder.append(line);
        }
        reader.close();
        return stringBuilder.toString();
	}
}
