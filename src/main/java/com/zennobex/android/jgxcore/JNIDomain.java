/*
 * Keeps a table of named string values with expiry times, loaded from and saved to one file, and
 * builds a key=value string from them with percent-encoded values. The constructor reads the file
 * once and drops entries already expired; every setCookie rewrites the whole file. An expiry of 0
 * means the entry never expires. Entries marked local are kept and returned by getCookie but left
 * out of getCookieURI. The file holds an int count followed by each entry in Cookie's own format.
 */
package com.zennobex.android.jgxcore;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class JNIDomain {
	
	private File mFile = null;
	private Hashtable<String, Cookie> htCookies = new Hashtable<String, Cookie>();
	
	public JNIDomain(File file) {
		mFile = file;
		DataInputStream indata = null;
		FileInputStream fin = null;
		int i;
		
		try {
			// A missing or unreadable file leaves the table empty; a read error part way keeps the
			// entries already loaded.
			if (mFile.canRead()) {
				fin = new FileInputStream(mFile);
				indata = new DataInputStream(fin);
			}
			
			if (indata != null) {
				long curtime = System.currentTimeMillis();
				int count = indata.readInt();
				Cookie cookie;
				for (i = 0; i < count; i++) {
					cookie = new Cookie();
					cookie.read(indata);
					// Expiry is compared with System.currentTimeMillis, so it is an absolute time
					// in milliseconds.
					if (cookie.iExpire > curtime || cookie.iExpire == 0)
						htCookies.put(cookie.sKey, cookie);
				}
			}
		} catch (Exception e) {
		} finally {
			if (indata != null)
				try {
					indata.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (fin != null)
				try {
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	
	public void saveCookie() {
		FileOutputStream fout = null;
		DataOutputStream outdata = null;
		try {
			fout = new FileOutputStream(mFile);
			outdata = new DataOutputStream(fout);
			// The count covers every entry, including ones whose value is null; those are written
			// as an empty key alone and read back as key "" with no value and no expiry.
			outdata.writeInt(htCookies.size());
			Enumeration<String> emu = htCookies.keys();
			String key;
			Cookie ck;
			while (emu.hasMoreElements()) {
				key = emu.nextElement();
				ck = htCookies.get(key);
				ck.write(outdata);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fout != null)
				try {
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (outdata != null)
				try {
					outdata.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	
	public String getCookie(String key) {
		Cookie ck = htCookies.get(key);
		// Expiry is checked again here because an entry may have lapsed since loading.
		return ck != null && (ck.iExpire > System.currentTimeMillis() || ck.iExpire == 0) ? ck.sVal : null;
	}
	
	/**
	 * Existing entries are updated in place; either way the file is rewritten at once.
	 */
	public void setCookie(String key, String val, long expire, boolean local) {
		Cookie ck = htCookies.get(key);
		if (ck != null) {
			ck.sVal = val;
			ck.iExpire = expire;
			ck.bLocal = local;
			saveCookie();
		} else {
			ck = new Cookie();
			ck.sKey = key;
			ck.sVal = val;
			ck.iExpire = expire;
			ck.bLocal = local;
			htCookies.put(key, ck);
			saveCookie();
		}
	}
	
	/**
	 * Clears only the in-memory table; the file keeps its contents until the next saveCookie.
	 */
	public void clearCookies() {
		htCookies.clear();
	}
	
	/**
	 * Entries with a null or empty value are skipped, as well as expired and local ones. Example
	 * with mk ";": entries a=1 and b="x y" give "a=1;b=x%20y", in table order.
	 */
	public String getCookieURI(String mk) {
		long cur = System.currentTimeMillis();
		Enumeration<Cookie> e = htCookies.elements();
		StringBuffer tmp = new StringBuffer();
		Cookie ck;
		while (e.hasMoreElements()) {
			ck = e.nextElement();
			if (ck.sVal != null && ck.sVal.length() > 0) {
				if ((ck.iExpire > cur || ck.iExpire == 0) && !ck.bLocal) {
					tmp.append(ck.sKey);
					tmp.append("=");
					tmp.append(encode(ck.sVal, false));
					tmp.append(mk);
				}
			}
		}
		
		// Removes the last character, which is the whole trailing separator when mk is one
		// character long; an empty table yields "".
		if (tmp.length() > 1)
			tmp.deleteCharAt(tmp.length() - 1);
		
		return tmp.toString();
	}
	
	/**
	 * Percent-encodes str as UTF-8. Letters, digits and -_.!~*'() stay as they are, and so do
	 * ;/?:@&=+$,# when fullUri is true. The buffer is created only at the first character that
	 * needs escaping, so a string with none is returned as it is.
	 */
	private String encode(String str, boolean fullUri) {
		
		StringBuffer sb = null;
        byte[] utf8buf = null;
        int length = str.length();
        for (int k = 0; k != length; k++) {
            char C = str.charAt(k);
            if (encodeUnescaped(C, fullUri)) {
                if (sb != null) {
                    sb.append(C);
                }
            } else {
                if (sb == null) {
                    sb = new StringBuffer(length + 3);
                    // Copies the whole string and then cuts it to k, keeping the unescaped prefix
                    // already passed.
                    sb.append(str);
                    sb.setLength(k);
                    utf8buf = new byte[6];
                }
                int ucs4;
                // A high surrogate is joined with the next char into one code point; e.g. D83D
                // DE00 gives (0x3D << 10) + 0x200 + 0x10000 = 0x1F600. An unpaired surrogate
                // becomes '?', as the file's UTF-8 bytes store it.
                if (0xD800 <= C && C <= 0xDBFF && k + 1 < length && Character.isLowSurrogate(str.charAt(k + 1))) {
                    int kh = C;
                    int kl = str.charAt(++k);
                    ucs4 = ((kh - 0xD800) << 10) + (kl - 0xDC00) + 0x10000;
                } else {
                    ucs4 = Character.isSurrogate(C) ? '?' : C;
                }
                int Lu = oneUcs4ToUtf8Char(utf8buf, ucs4);
                for (int j = 0; j < Lu; j++) {
                    int u = 0xFF & utf8buf[j];
                    sb.append('%');
                    sb.append(toHexChar(u >>> 4));
                    // Hex digits come out lower case, so é becomes %c3%a9.
                    sb.append(toHexChar(u & 0xf));
                }
            }
        }
        return sb == null ? str : sb.toString();
	}
	
	private boolean encodeUnescaped(char c, boolean fullUri) {
		boolean result = true;
		
		if ((('A' <= c) && (c <= 'Z'))
                || (('a' <= c) && (c <= 'z'))
                || (('0' <= c) && (c <= '9')))
        {
            result = true;
        } else if ("-_.!~*'()".indexOf(c) >= 0) {
            result = true;
        } else if (fullUri) {
            result = (";/?:@&=+$,#".indexOf(c) >= 0);
        } else {
            result = false;
        }
		
        return result;
	}
	
	private final String URI_DECODE_RESERVED = ";/?:@&=+$,#";

	/**
	 * Writes the UTF-8 bytes of one code point into utf8Buffer and returns how many there are. The
	 * length starts at 2 and grows by one for each further 5 bits above bit 11. For 0xE9, a is 0
	 * and the length is 2; the loop sets byte 1 to 0xA9 and leaves 3, and byte 0 becomes 0x100 -
	 * 0x40 + 3 = 0xC3.
	 */
	private int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char) {
        int utf8Length = 1;

        if ((ucs4Char & ~0x7f) == 0) {
            utf8Buffer[0] = (byte) ucs4Char;
        } else {
            int i;
            int a = ucs4Char >>> 11;
            utf8Length = 2;
            while (a != 0) {
                a >>>= 5;
                utf8Length++;
            }
            i = utf8Length;
            while (--i > 0) {
                utf8Buffer[i] = (byte) ((ucs4Char & 0x3f) | 0x80);
                ucs4Char >>>= 6;
            }
            // The lead byte has utf8Length one-bits on top followed by a zero, then the remaining
            // high bits of the code point.
            utf8Buffer[0] = (byte) (0x100 - (1 << (8 - utf8Length)) + ucs4Char);
        }
        return utf8Length;
    }
	
    private char toHexChar(int i) {
        return (char) ((i < 10) ? (i + '0') : (i - 10 + 'a'));
    }

	public class Cookie {
		
		public String sKey;
		public String sVal;
		public long iExpire = 0;
		public boolean bLocal = false;
		
		/**
		 * An empty key is the marker written for entries without a value, so nothing more is read
		 * for it. On an IOException the fields read so far stay and iExpire is reset to 0.
		 */
		public void read(DataInputStream buf) {
			try {
				sKey = readUTF(buf);
				if (sKey.length() <= 0) {
					sVal = null;
					iExpire = 0;
					bLocal = true;
				} else {
					sVal = readUTF(buf);
					iExpire = buf.readLong();
					bLocal = buf.readBoolean();
				}
			} catch (IOException e) {
				e.printStackTrace();
				iExpire = 0;
			}
		}
		
		public void write(DataOutputStream buf) {
			try {
				if (sVal == null || sKey == null) {
					writeUTF(buf, "");
				} else {
					writeUTF(buf, sKey);
					writeUTF(buf, sVal);
					
					buf.writeLong(iExpire);
					buf.writeBoolean(bLocal);
				}
			} catch (IOException e) {
				e.printStackTrace();
				iExpire = 0;
			}
		}
		
		/**
		 * Strings are stored as an int byte length followed by UTF-8 bytes; a length of 0 or less,
		 * or any error, gives "".
		 */
		private String readUTF(DataInputStream buf) {
	        String value = "";
	        try {
	            int len = buf.readInt();
	            if (len > 0) {
	                byte buffer[] = new byte[len];
	                buf.read(buffer);
	                value = new String(buffer, "UTF-8");
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return value;
	    }

	    private void writeUTF(DataOutputStream buf, String value) {
	        try {
	            // Null and empty strings both store length 0, so both read back as "".
	            if (TextUtils.isEmpty(value)) {
	                buf.writeInt(0);
	            } else {
	                byte buffer[] = value.getBytes("UTF-8");
	                if(buffer != null) {
	                    buf.writeInt(buffer.length);
	                    buf.write(buffer);
	                } else {
	                    buf.writeInt(0);
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
}
