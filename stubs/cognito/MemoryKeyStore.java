/*
 * Stand-in for the device's Android keystore, which a JVM has not: a provider named
 * "AndroidKeyStore" that keeps keys in memory, with the KeyStore and the AES KeyGenerator that
 * the SDK's AWSKeyValueStore calls.
 */
package cognito;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MemoryKeyStore extends Provider
{
	private static final Map<String, Key> keys = new ConcurrentHashMap<>();

	public MemoryKeyStore()
	{
		super("AndroidKeyStore", "1.0", "Keys in memory");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	public static class Generator extends KeyGeneratorSpi
	{
		private String alias;

		protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
		{
			alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
		}

		protected SecretKey engineGenerateKey()
		{
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			keys.put(alias, key);
			return key;
		}

		protected void engineInit(SecureRandom random)
		{
		}

		protected void engineInit(int keySize, SecureRandom random)
		{
		}
	}

	public static class Store extends KeyStoreSpi
	{
		public void engineLoad(InputStream stream, char[] password)
		{
		}

		public boolean engineContainsAlias(String alias)
		{
			return keys.containsKey(alias);
		}

		public Key engineGetKey(String alias, char[] password)
		{
			return keys.get(alias);
		}

		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}

		public Date engineGetCreationDate(String alias)
		{
			return null;
		}

		/**
		 * Storing an entry is ignored, so only keys made by Generator are ever found, unlike a
		 * real KeyStore, which keeps stored entries.
		 */
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
		}

		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
		}

		/**
		 * Deleting does nothing here, so the key stays in memory, whereas the Android keystore
		 * removes the entry.
		 */
		public void engineDeleteEntry(String alias)
		{
		}

		public Enumeration<String> engineAliases()
		{
			return null;
		}

		public int engineSize()
		{
			return 0;
		}

		public boolean engineIsKeyEntry(String alias)
		{
			return false;
		}

		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}

		public void engineStore(OutputStream stream, char[] password)
		{
		}
	}
}
