/*
 * Declares one method that writes an object's content to an OutputStream.
 */
package com.veltania.lg.app.tools;

import java.io.IOException;
import java.io.OutputStream;

public interface IWriteable
{
  void writeTo(OutputStream pOS) throws IOException;
}
