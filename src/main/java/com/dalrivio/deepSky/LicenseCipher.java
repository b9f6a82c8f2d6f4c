package com.dalrivio.deepSky;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts one line of the licence file with the key it is given: AES in CBC mode,
 * with the AES key derived from the key text by PBKDF2. The line is Base64 text of the random salt,
 * the random IV and the cipher text. Without a key an InvalidKeyException is thrown, and a line
 * that does not decrypt with the key gives a BadPaddingException.
 */
public class LicenseCipher
{
	private static final String transformation = "AES/CBC/PKCS5Padding";
	private static final int saltLength = 16;
	private static final int ivLength = 16;

	public String encrypt(String key, String text) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException
	{
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[saltLength];
		byte[] iv = new byte[ivLength];
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key, salt), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] line = new byte[saltLength + ivLength + encrypted.length];
		System.arraycopy(salt, 0, line, 0, saltLength);
		System.arraycopy(iv, 0, line, saltLength, ivLength);
		System.arraycopy(encrypted, 0, line, saltLength + ivLength, encrypted.length);
		return Base64.getEncoder().encodeToString(line);
	}

	public String decrypt(String key, String line) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] data;
		try
		{
			data = Base64.getDecoder().decode(line.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new BadPaddingException("the licence line is not Base64 text");
		}
		if (data.length < saltLength + ivLength + 16)
			throw new BadPaddingException("the licence line is too short");
		byte[] salt = new byte[saltLength];
		System.arraycopy(data, 0, salt, 0, saltLength);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key, salt), new IvParameterSpec(data, saltLength, ivLength));
		byte[] plain = cipher.doFinal(data, saltLength + ivLength, data.length - saltLength - ivLength);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec secretKey(String key, byte[] salt) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		if (key == null)
			throw new InvalidKeyException("no licence key");
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] aesKey = factory.generateSecret(new PBEKeySpec(key.toCharArray(), salt, 65536, 256)).getEncoded();
		return new SecretKeySpec(aesKey, "AES");
	}
}
