/*
 * Encrypts bytes with DES in ECB mode with PKCS5 padding under a new key for every call, and
 * stores that key's 8 bytes interleaved with the ciphertext so decode can recover the key from the
 * data alone. String and XML helpers turn the result into hex text and back. The file helpers
 * read, transform and write whole files. The cipher and current key are instance fields that every
 * call on the same instance reuses.
 */
package com.prisavex.basiclibrary;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncoderDecoder extends Files implements Serializable {
	private Cipher cipher = null;
	private KeyGenerator keyGen = null;
	private SecretKey key = null;

	/** The Constructor. */
	public EncoderDecoder() {
		try {
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			keyGen = KeyGenerator.getInstance("DES");
			keyGen.init(56);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private byte[] getKey() {
		return key.getEncoded();
	}

	public String encodeXML(XML xml){
		String text = xml.toString();
		byte [] enc = encode( text.getBytes());
		return byteToHex(enc);	
	}
	
	public XML decodeXML(String text){
		String xmltext = decodeString(text);
		return Texts.parseXML(xmltext);
	}
	
	public String encodeString(String text){
		byte [] enc = encode( text.getBytes());
		return byteToHex(enc);						
	}
        
	public String decodeString(String hex){
		byte [] enc = hexToByte(hex);
		byte [] b = decode(enc);
		return new String(b);						
	}	

	public byte[] encode(byte[] org) {
		if (org == null) {
			return null;
		}
		try {

			// a fresh key per message, interleaved with the ciphertext
			key = keyGen.generateKey(); 
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] enc = cipher.doFinal(org);

			byte[] k = key.getEncoded();
			
			return mix(k,enc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] decode(byte[] org) {
		if (org == null) {
			return null;
		}
		try {
			// 8 is the length of an encoded DES key.
			byte[] k = mixa(org, 8);
			key = new SecretKeySpec(k, "DES");
                     
			org = mixb(org, k.length);
			// Decode and decrypt
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(org);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String toString(byte[] org) {
		org = decode(org);	
		return new String(org);
	}
	
	//FILES

	public void encodeFile(String from, String to){
		byte [] b = readFile(from);
		b = encode(b);
		writeFile(to,b);
	}
        
        public byte [] decodeFile(String from) {
            byte [] b = readFile(from);
            b = decode(b);
            return b;
        }
        
	public void decodeFile(String from, String to){
            byte [] b = decodeFile(from);
            writeFile(to,b);
	}
        
        
	public void test(String s){
		for(int i = 0; i < 20; i++) {
                    long d = System.currentTimeMillis();
                    byte[] b = s.getBytes();
                    b = encode(b);
                    trace(new String(b));
                    b = decode(b);
                    trace(new String(b));
                    d = System.currentTimeMillis() - d;
                    trace("delay " + d);
		}
	}	
  
	/**
	 * Alternates bytes from a and b, then copies the rest of the longer array; an 8-byte key and
	 * 16-byte ciphertext give k0 e0 k1 e1 ... k7 e7 e8 ... e15, 24 bytes.
	 */
	public static byte[] mix(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		int i = 0;
		int j = 0;
		int k = 0;
		while(i< c.length) {
			if (j < a.length) {
				c[i++] = a[j++];
			}
			if (k < b.length) {
				c[i++] = b[k++]; 
			}
		}
		return c;
	}

	/**
	 * i advances twice per byte, so this takes the bytes at even positions 0, 2, 4 and so on until
	 * l are collected, matching mix's layout while the ciphertext is at least as long as the key.
	 */
	public static byte[] mixa(byte[] c, int l) {
		byte[] a = new byte[l];
		int j = 0;
		for (int i = 0; (i < c.length && j < a.length); i++) {
			a[j++] = c[i++];
		}
		return a;
	}

	/**
	 * Skips one byte and keeps the next for the first l pairs, then keeps every byte, giving back
	 * the second array passed to mix.
	 */
	public static byte[] mixb(byte[] c, int l) {
		byte[] b = new byte[c.length - l];
		int i = 0;
		int j = 0;
		int k = 0;
		while(i< c.length)  {
			if (j < l) {
				j++;
				i++;
			}
			b[k++] = c[i++];
		}
		return b;
	}
	
	public static void main(String[] arg) {
		if (arg[0].equals("test")){
			new EncoderDecoder().test(arg[1]);
		}
		if (arg[0].equals("encode")){
			new EncoderDecoder().encodeFile(arg[1],arg[2]);
		} 
		if (arg[0].equals("decode")){
			new EncoderDecoder().decodeFile(arg[1],arg[2]);
		}
	}
}
