/*
 * Checks CertHelper.loadCert against a certificate file built from a fresh 1024-bit RSA key pair:
 * the file holds the public exponent, the modulus and a signature, and getSignKey must give back
 * the signed text.
 */
package com.valvario.frame.http.serv;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class CertHelperTest {

	@Test
	public void loadCertGivesTheSignedKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair kp = gen.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		BigInteger n = pub.getModulus();
		// The string's UTF-8 bytes, read as an integer, are raised to the private exponent mod n;
		// raising the result to the public exponent gives the same integer back, which loadCert
		// can turn into the text again.
		BigInteger sig = new BigInteger("a8Kq3ZpL0vW7".getBytes("UTF-8")).modPow(((RSAPrivateKey) kp.getPrivate()).getPrivateExponent(), n);
		File f = File.createTempFile("cert", ".dat");
		f.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		for (BigInteger b : new BigInteger[] { pub.getPublicExponent(), n, sig }) {
			byte[] x = b.toByteArray();
			// Each value is a four-byte big-endian length followed by the BigInteger.toByteArray
			// bytes, the layout loadCert is expected to read.
			out.writeInt(x.length);
			out.write(x);
		}
		out.close();
		CertHelper c = new CertHelper();
		c.loadCert(f.getPath());
		assertEquals("a8Kq3ZpL0vW7", c.getSignKey());
	}
}
