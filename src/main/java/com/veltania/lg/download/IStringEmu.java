/*
 * Text-like view that can be searched and cut into strings, sub-views or byte copies.
 */
package com.veltania.lg.download;

public interface IStringEmu {
    int indexOf(char c, int start);
    String subString(int start, int end);
    IStringEmu subEmu(int start, int end);
    int getLength();
    byte[] subBytes(int start, int end);
}
