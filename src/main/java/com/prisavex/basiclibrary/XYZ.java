/*
 * Declares XYZ as an EncoderDecoder subclass adding no members.
 */
package com.prisavex.basiclibrary;

public class XYZ extends EncoderDecoder {
}
