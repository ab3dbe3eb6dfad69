/*
 * Runs an HTTP service on localhost whose two handlers share one CA key and one serial counter.
 * The field initializers run in order: first the counter, then the CA key, then the CA
 * certificate, which issue signs with that key. Only after that does the constructor build the
 * timestamping certificate and the token generator, then bind and start the server, so a
 * constructed instance is already serving. Certificate serials and timestamp serials come from the
 * same counter, which starts at the start time in milliseconds. Each handler answers through
 * reply; when a handler fails, it sends the exception text with status 500 or 400.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import yq.unitrust.signature.SystemParam;

/**
 * Stand-in for the maker's certificate and timestamp server, which can't be had. On localhost it
 * makes a CA and a timestamping certificate when it starts, then answers
 * POST /getCert (form fields pin, sd, email, each Base64 then URL-encoded) with the Base64 text of
 * a PKCS12 store holding a new signer key and its [signer, CA] chain, protected by the pin, and
 * POST /getToken (an RFC 3161 timestamp request) with a granted timestamp response.
 * Start: java standin.TsaServer [port]; the default port is the one of tsa.URL in config.properties.
 */
public class TsaServer {

	private static final X500Name CA = new X500Name("CN=Stand-in CA");

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	private final KeyPair caKeys = newKeyPair();

	private final X509Certificate caCert = issue(CA, caKeys.getPublic(),
			new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));

	private final TimeStampTokenGenerator tokens;

	private final HttpServer server;

	public TsaServer(int port) throws Exception {
		KeyPair tsaKeys = newKeyPair();
		X509Certificate tsaCert = issue(new X500Name("CN=Stand-in TSA"), tsaKeys.getPublic(), new Extension(
				Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
		tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/getCert", this::getCert);
		server.createContext("/getToken", this::getToken);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		} else {
			SystemParam.init();
			port = new URL(SystemParam.url).getPort();
		}
		System.out.println("stand-in server on http://localhost:" + new TsaServer(port).getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void getCert(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> form = new HashMap<String, String>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				if (pair.length == 2) {
					form.put(pair[0], new String(Base64.getDecoder().decode(URLDecoder.decode(pair[1], "UTF-8")),
							StandardCharsets.UTF_8));
				}
			}
			if (form.get("pin") == null) {
				reply(exchange, 400, "text/plain", "pin missing".getBytes(StandardCharsets.UTF_8));
				return;
			}
			char[] pin = form.get("pin").toCharArray();
			String email = form.get("email");
			KeyPair keys = newKeyPair();
			X509Certificate cert = issue(new X500NameBuilder().addRDN(BCStyle.CN, email == null ? "Stand-in signer" : email)
					.build(), keys.getPublic());
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry("signer", keys.getPrivate(), pin, new Certificate[] { cert, caCert });
			ByteArrayOutputStream pfx = new ByteArrayOutputStream();
			store.store(pfx, pin);
			reply(exchange, 200, "text/plain", Base64.getEncoder().encode(pfx.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void getToken(HttpExchange exchange) throws IOException {
		try {
			TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody());
			byte[] response = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
					.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
			reply(exchange, 200, "application/timestamp-reply", response);
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate for the subject's key, signed by the CA, valid for a year. */
	private X509Certificate issue(X500Name subject, PublicKey key, Extension... extensions) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(serial.incrementAndGet()),
				new Date(now - 60000L), new Date(now + 365L * 24 * 3600 * 1000), subject, key);
		for (Extension extension : extensions) {
			builder.addExtension(extension);
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}
}
