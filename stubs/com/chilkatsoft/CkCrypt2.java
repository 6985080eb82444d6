/*
 * Stand-in for the Chilkat library's CkCrypt2 (a native component), handing the work on to the
 * JDK and BouncyCastle: AES in CBC or ECB mode with the key and IV set encoded (hex or base64),
 * padding scheme 0 (each pad byte the pad length) or 1 (random pad bytes, the last one the pad
 * length), whole or in chunks (FirstChunk/LastChunk), a key made from a password (its SHA-256
 * hash, cut to KeyLength), random bytes, and PBKDF2. It holds no licence or key of its own: it
 * unlocks only with a non-empty unlock code given by the caller.
 */
package com.chilkatsoft;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class CkCrypt2 {

	private static final SecureRandom RANDOM = new SecureRandom();

	private String charset = "utf-8";
	private String algorithm = "aes";
	private String cipherMode = "cbc";
	private int keyLength = 128;
	private int paddingScheme;
	private String encodingMode = "base64";
	private byte[] iv = new byte[16];
	private byte[] key;
	private boolean firstChunk = true;
	private boolean lastChunk = true;
	/** The cipher of a chunked operation under way, and the bytes short of a whole block. */
	private Cipher cipher;
	private byte[] held = new byte[0];

	public boolean UnlockComponent(String unlockCode) {
		return unlockCode != null && !unlockCode.isEmpty();
	}

	public void put_Charset(String charset) {
		this.charset = charset;
	}

	public void put_CryptAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void put_CipherMode(String cipherMode) {
		this.cipherMode = cipherMode;
	}

	public void put_KeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public void put_PaddingScheme(int paddingScheme) {
		this.paddingScheme = paddingScheme;
	}

	public void put_EncodingMode(String encodingMode) {
		this.encodingMode = encodingMode;
	}

	public void put_FirstChunk(boolean firstChunk) {
		this.firstChunk = firstChunk;
	}

	public void put_LastChunk(boolean lastChunk) {
		this.lastChunk = lastChunk;
	}

	public void SetEncodedIV(String ivText, String encoding) {
		iv = decode(ivText, encoding);
	}

	public void SetEncodedKey(String keyText, String encoding) {
		key = decode(keyText, encoding);
	}

	public String genEncodedSecretKey(String password, String encoding) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charset.forName(charset)));
			return encode(Arrays.copyOf(hash, Math.min(hash.length, keyLength / 8)), encoding);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	public String genRandomBytesENC(int count) {
		byte[] b = new byte[count];
		RANDOM.nextBytes(b);
		return encode(b, encodingMode);
	}

	public String encryptStringENC(String text) {
		byte[] r = crypt(true, text.getBytes(Charset.forName(charset)), true, true);
		return r != null ? encode(r, encodingMode) : null;
	}

	public String decryptStringENC(String encoded) {
		try {
			byte[] r = crypt(false, decode(encoded, encodingMode), true, true);
			return r != null ? new String(r, Charset.forName(charset)) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public boolean EncryptBytes(CkByteData in, CkByteData out) {
		byte[] r = crypt(true, in.toByteArray(), firstChunk, lastChunk);
		out.set(r != null ? r : new byte[0]);
		return r != null;
	}

	public boolean DecryptBytes(CkByteData in, CkByteData out) {
		byte[] r = crypt(false, in.toByteArray(), firstChunk, lastChunk);
		out.set(r != null ? r : new byte[0]);
		return r != null;
	}

	public String pbkdf2(String password, String passwordCharset, String hashAlg, String salt, int iterationCount, int outputKeyBitLen, String encoding) {
		String alg = hashAlg.toLowerCase().replace("-", "");
		Digest digest = alg.equals("sha1") ? new SHA1Digest() : alg.equals("sha384") ? new SHA384Digest()
				: alg.equals("sha512") ? new SHA512Digest() : new SHA256Digest();
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(digest);
		generator.init(password.getBytes(Charset.forName(passwordCharset)), decode(salt, encoding), iterationCount);
		return encode(((KeyParameter) generator.generateDerivedParameters(outputKeyBitLen)).getKey(), encoding);
	}

	/**
	 * Encrypts or decrypts one chunk: a first chunk starts a new operation, a chunk that is not the
	 * last gives the whole blocks so far, the last one pads or unpads. Null on failure.
	 */
	private byte[] crypt(boolean encrypt, byte[] input, boolean first, boolean last) {
		try {
			if (!first && cipher == null && input.length == 0) {
				return new byte[0];
			}
			if (first || cipher == null) {
				if (!algorithm.equalsIgnoreCase("aes") || key == null) {
					return null;
				}
				boolean ecb = cipherMode.equalsIgnoreCase("ecb");
				cipher = Cipher.getInstance(ecb ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
				int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
				if (ecb) {
					cipher.init(mode, new SecretKeySpec(key, "AES"));
				} else {
					cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				}
				held = new byte[0];
			}
			byte[] data = Arrays.copyOf(held, held.length + input.length);
			System.arraycopy(input, 0, data, held.length, input.length);
			if (!last) {
				int whole = data.length - data.length % 16;
				held = Arrays.copyOfRange(data, whole, data.length);
				byte[] r = cipher.update(data, 0, whole);
				return r != null ? r : new byte[0];
			}
			Cipher c = cipher;
			cipher = null;
			held = new byte[0];
			if (encrypt) {
				int pad = 16 - data.length % 16;
				byte[] padded = Arrays.copyOf(data, data.length + pad);
				if (paddingScheme == 1) {
					byte[] filler = new byte[pad - 1];
					RANDOM.nextBytes(filler);
					System.arraycopy(filler, 0, padded, data.length, pad - 1);
				} else {
					Arrays.fill(padded, data.length, padded.length, (byte) pad);
				}
				padded[padded.length - 1] = (byte) pad;
				return c.doFinal(padded);
			}
			byte[] plain = c.doFinal(data);
			int pad = plain.length > 0 ? plain[plain.length - 1] & 0xff : 0;
			return pad >= 1 && pad <= 16 && pad <= plain.length ? Arrays.copyOf(plain, plain.length - pad) : null;
		} catch (GeneralSecurityException | RuntimeException e) {
			cipher = null;
			return null;
		}
	}

	private static String encode(byte[] b, String encoding) {
		return encoding.equalsIgnoreCase("hex") ? HexFormat.of().withUpperCase().formatHex(b) : Base64.getEncoder().encodeToString(b);
	}

	private static byte[] decode(String s, String encoding) {
		return encoding.equalsIgnoreCase("hex") ? HexFormat.of().parseHex(s) : Base64.getDecoder().decode(s);
	}
}
