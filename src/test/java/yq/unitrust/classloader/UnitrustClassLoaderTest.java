/*
 * Builds an encrypted copy of EncryptedHello and checks that UnitrustClassLoader loads it. A fresh
 * RSA key pair signs a self-signed certificate, which is written under the test classes root. The
 * compiled class is then encrypted block by block with the private key into a .uni file beside it.
 * Two loads must give a working instance of one shared class.
 */
package yq.unitrust.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.function.Supplier;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class UnitrustClassLoaderTest {

	private static final String NAME = "yq.unitrust.classloader.EncryptedHello";

	@Test
	public void unitrustLoadClassDecryptsAndDefinesTheClassThenTakesTheLoadedOne() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=test");
		// Self-signed: issuer and subject are the same name, and the pair's own private key signs
		// it.
		byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		// Root of the compiled test classes, so files written here are reachable as classpath
		// resources.
		File classes = new File(getClass().getResource("/").toURI());
		new File(classes, "yq/certificate").mkdirs();
		Files.write(new File(classes, "yq/certificate/unitrust.cer").toPath(), certificate);

		// blocks of one marker byte and up to 254 bytes of the class, raw RSA with the private key
		byte[] code = getClass().getResourceAsStream("/" + NAME.replace(".", "/") + ".class").readAllBytes();
		Cipher cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
		cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
		ByteArrayOutputStream uni = new ByteArrayOutputStream();
		for (int i = 0; i < code.length; i += 254) {
			// With a 2048-bit key each plain block is at most 255 bytes, one under the 256-byte
			// modulus. A 600-byte class gives blocks of 254, 254 and 92 bytes plus the marker,
			// which makes three 256-byte cipher blocks.
			byte[] block = new byte[1 + Math.min(254, code.length - i)];
			// A nonzero first byte keeps leading zero bytes of the class data from vanishing when
			// the block is treated as an RSA integer.
			block[0] = 1;
			System.arraycopy(code, i, block, 1, block.length - 1);
			uni.write(cipher.doFinal(block));
		}
		Files.write(new File(classes, NAME.replace(".", "/") + ".uni").toPath(), uni.toByteArray());

		Object first = new UnitrustClassLoader().unitrustLoadClass(NAME);
		assertEquals("hello", ((Supplier<?>) first).get());
		// A second loader instance must hand back the class already defined rather than define it
		// again.
		assertSame(first.getClass(), new UnitrustClassLoader().unitrustLoadClass(NAME).getClass());
	}
}
