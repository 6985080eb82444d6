/*
 * One native data buffer handed to PmiiApi: capacity is the size of the memory at data, length the
 * number of bytes in use. Arrays of items are laid out contiguously with Structure.toArray and
 * passed by their first element; JNA then writes and reads the whole array around the call.
 */
package com.taltalor.pmiiwrapper;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({ "capacity", "length", "data" })
public class PmiiBufferItem extends Structure {
    public int capacity;
    public int length;
    public Pointer data;
}
