package com.draralin.knime.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 *
 * This class adds a readLineDoNotBlock() method that reads a line only
 * when the reader reports that it is ready; otherwise null is returned.
 **/

public class NonBlockingBufferedReader  extends 
                                    BufferedReader {
   public NonBlockingBufferedReader(Reader in) {
          super(in);
   }

   public NonBlockingBufferedReader(Reader in, int bufferSize) {
          super(in, bufferSize);
   }

/**
 * @return String, a sequence representing a line if the reader is ready,
 *         null otherwise
 */
    public String readLineDoNotBlock() throws IOException {
          // null comes both when nothing is ready and, through readLine, at end of stream, so
          // callers cannot tell the two apart.
          if (this.ready() == true) {
             return this.readLine();
          } else {
             return null;
          }
    }
}
