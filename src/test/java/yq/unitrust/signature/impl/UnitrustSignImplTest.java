/*
 * Exercises each signing operation of UnitrustSignImpl on one three-page PDF, using a signer whose
 * certificate comes from a local TsaServer. Each output is read back to check that signatures
 * verify with timestamps, fields sit on the expected page and box, the white stamp keeps its
 * colour and opacity matches. Failures are checked by StampException code. The signer and the
 * document are built once and shared by all tests.
 */
package yq.unitrust.signature.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static yq.unitrust.TestSupport.PIN;
import static yq.unitrust.TestSupport.alphas;
import static yq.unitrust.TestSupport.assertCentredOn;
import static yq.unitrust.TestSupport.centre;
import static yq.unitrust.TestSupport.colours;
import static yq.unitrust.TestSupport.corners;
import static yq.unitrust.TestSupport.drawn;
import static yq.unitrust.TestSupport.inTwoParts;
import static yq.unitrust.TestSupport.pdf;
import static yq.unitrust.TestSupport.png;
import static yq.unitrust.TestSupport.verifiedSignatures;
import static yq.unitrust.TestSupport.widget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfStamper;

import standin.TsaServer;
import yq.unitrust.TestSupport;
import yq.unitrust.exception.StampException;
import yq.unitrust.signature.SignInfo;

public class UnitrustSignImplTest {

	private static TsaServer server;

	/**
	 * Shared across tests, which may run in any order; the PIN test unlocks it again with the
	 * right PIN after trying a wrong one.
	 */
	private static UnitrustSignImpl sign;

	/** Three pages; "Signer" on page 2, line 1, drawn glyph by glyph, and on page 3, line 0. */
	private static byte[] document;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		server = new TsaServer(0);
		sign = TestSupport.signer(server, "signer@example.org");
		document = pdf("Contract", "Terms\nS|i|g|n|e|r: one", "Signer: two");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static ByteArrayInputStream in(byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}

	@Test
	public void getCAcertFetchesAStoreThatThePinOpens() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(in(sign.getPfxLength()), PIN.toCharArray());
		String alias = store.aliases().nextElement();
		// A chain of two: the signer's certificate, whose subject names the email, and the one
		// above it.
		assertEquals(2, store.getCertificateChain(alias).length);
		assertEquals("CN=signer@example.org", ((X509Certificate) store.getCertificate(alias)).getSubjectX500Principal().getName());
		try {
			// A wrong PIN must fail as a StampException with code "7", not as a keystore error.
			sign.initCAcertKey("wrong");
			fail();
		} catch (StampException e) {
			assertEquals("7", e.getCode());
		}
		// Restores a usable key for the other tests that share sign.
		sign.initCAcertKey(PIN);
	}

	@Test
	public void CAcertSignAddsAnInvisibleTimestampedSignature() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A zero-size box gives a signature with no visible area; its widget width of 0 is checked
		// below.
		assertEquals(0, sign.CAcertSign(in(document), out, new SignPosition(0, 0, 0, 0)));
		String name = verifiedSignatures(out.toByteArray()).get(0);
		assertEquals(0, widget(out.toByteArray(), name).position.getWidth(), 0);
	}

	@Test
	public void stampSignPutsTheStampInTheBoxOnThePage() throws Exception {
		SignPosition position = new SignPosition(100, 200, 250, 300);
		position.setPage(3);
		position.setSignAreaName("stamp");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// inTwoParts delivers only half the PNG at first, so stampSign must keep reading the image
		// to the end of the stream.
		assertEquals(0, sign.stampSign(in(document), out, inTwoParts(png()), position));
		assertEquals(Collections.singletonList("stamp"), verifiedSignatures(out.toByteArray()));
		// The white stamp must be the only RGB colour in any image, so no pixel may be recoloured
		// or blended.
		assertEquals(Collections.singleton(0xFFFFFF), colours(out.toByteArray()));
		AcroFields.FieldPosition widget = widget(out.toByteArray(), "stamp");
		assertEquals(3, widget.page);
		assertEquals(Arrays.asList(100f, 200f, 250f, 300f), corners(widget.position));
		// Page 0 and page 4 fall just outside pages 1..3 of the document, and both must fail with
		// code "4".
		for (int page : new int[] { 0, 4 }) {
			position.setPage(page);
			try {
				sign.stampSign(in(document), new ByteArrayOutputStream(), in(png()), position);
				fail("page " + page);
			} catch (StampException e) {
				assertEquals("4", e.getCode());
			}
		}
	}

	@Test
	public void stampSignSetAlphaFadesTheStampToLevel2() throws Exception {
		SignPosition position = new SignPosition(100, 200, 250, 300);
		position.setPage(1);
		position.setSignAreaName("faded");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, sign.stampSignSetAlpha(in(document), out, inTwoParts(png()), position));
		assertEquals(Collections.singletonList("faded"), verifiedSignatures(out.toByteArray()));
		assertEquals(Collections.singleton(0xFFFFFF), colours(out.toByteArray()));
		// Level 2 of 10 gives alpha 2 * 255 / 10 = 51 in integer arithmetic, the same for every
		// mask byte.
		assertEquals(Collections.singleton(2 * 255 / 10), alphas(out.toByteArray()));
	}

	@Test
	public void stampSignByKeywordCentresTheBoxOnTheFirstHit() throws Exception {
		SignInfo info = new SignInfo();
		info.setStamp(inTwoParts(png()));
		info.setKeyword("Signer");
		// An explicit 120 x 80 box replaces SignInfo's default size.
		info.setWidth(120);
		info.setHeight(80);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, sign.stampSignByKeyword(in(document), out, info));
		AcroFields.FieldPosition widget = widget(out.toByteArray(), verifiedSignatures(out.toByteArray()).get(0));
		assertEquals(2, widget.page);
		assertCentredOn(centre("Signer", 1), widget.position);
		assertEquals(120, widget.position.getWidth(), 0);
		assertEquals(80, widget.position.getHeight(), 0);
		assertEquals(Collections.singleton(0xFFFFFF), colours(out.toByteArray()));
		try {
			// The overload that takes a stream and a keyword string must fail with code "8" when
			// the keyword appears nowhere.
			sign.stampSignByKeyword(in(document), new ByteArrayOutputStream(), in(png()), "Nobody");
			fail();
		} catch (StampException e) {
			assertEquals("8", e.getCode());
		}
	}

	@Test
	public void stampSignByKeywordSetAlphaCentresAFadedStampOnTheKeyword() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, sign.stampSignByKeywordSetAlpha(in(document), out, in(png()), "Signer"));
		AcroFields.FieldPosition widget = widget(out.toByteArray(), verifiedSignatures(out.toByteArray()).get(0));
		assertEquals(2, widget.page);
		assertCentredOn(centre("Signer", 1), widget.position);
		// No size is given to this variant, so the box comes out 200 wide; its alpha is 5 * 255 /
		// 10 = 127.
		assertEquals(200, widget.position.getWidth(), 0);
		assertEquals(Collections.singleton(5 * 255 / 10), alphas(out.toByteArray()));
	}

	@Test
	public void stampSignByAllKeywordSignsEveryHit() throws Exception {
		File signed = new File(folder.getRoot(), "signed.pdf");
		// Output goes to a file path, and each of the two hits, on pages 2 and 3, gets its own
		// signature.
		assertEquals(0, sign.stampSignByAllKeyword(in(document), signed.getPath(), inTwoParts(png()), true, 60, 40, "Signer"));
		byte[] out = Files.readAllBytes(signed.toPath());
		assertEquals(Collections.singleton(0xFFFFFF), colours(out));
		List<String> names = verifiedSignatures(out);
		assertEquals(2, names.size());
		assertEquals(2, widget(out, names.get(0)).page);
		assertEquals(3, widget(out, names.get(1)).page);
		assertCentredOn(centre("Signer", 0), widget(out, names.get(1)).position);
		// With no hit this method returns 1 instead of throwing, unlike stampSignByKeyword.
		assertEquals(1, sign.stampSignByAllKeyword(in(document), signed.getPath(), in(png()), true, 60, 40, "Nobody"));
	}

	@Test
	public void watermarkAllPageDrawsTheImageUnderEveryPageAtHalfOpacity() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 300 px wide image placed at x 50 must end at 350 on every page, so it is drawn at
		// one point per pixel.
		assertEquals(0, sign.watermarkAllPage(in(document), out, in(png()), 50, 60));
		PdfReader reader = new PdfReader(out.toByteArray());
		for (int page = 1; page <= 3; page++) {
			// The image must be the first thing drawn, so it lies under the page's own text.
			assertEquals("image to 350.0", drawn(reader, page).get(0));
			PdfDictionary states = reader.getPageResources(page).getAsDict(PdfName.EXTGSTATE);
			// The page's first graphics state must set the fill opacity ca to exactly 0.5.
			assertEquals(0.5f, states.getAsDict(states.getKeys().iterator().next()).getAsNumber(PdfName.ca).floatValue(), 0);
		}
	}

	@Test
	public void qifengzhangPutsAStripOnPages2ToNAndSignsPage1() throws Exception {
		// A 600 px seal on three pages, the third one wider: 200 px strips on each page's right edge.
		PdfReader wide = new PdfReader(document);
		// Page 3 becomes 842 wide, so the strip must follow each page's own right edge.
		wide.getPageN(3).put(PdfName.MEDIABOX, new PdfRectangle(842, 595));
		ByteArrayOutputStream mixed = new ByteArrayOutputStream();
		// Writes the changed media box back into the bytes passed on.
		new PdfStamper(wide, mixed).close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream src = in(mixed.toByteArray());
		assertEquals(0, sign.qifengzhang(src, out, in(png(600))));
		// The method must leave no intermediate file behind, here one named after the source
		// stream's text form plus ".pdf".
		assertFalse("intermediate file left", new File(src + ".pdf").exists());
		assertEquals(Collections.singletonList("qifengzhang"), verifiedSignatures(out.toByteArray()));
		AcroFields.FieldPosition widget = widget(out.toByteArray(), "qifengzhang");
		assertEquals(1, widget.page);
		// The 200 x 300 box sits on page 1's right edge: 595 - 200 = 395 across, and 100 to 400
		// up.
		assertEquals(Arrays.asList(395f, 100f, 595f, 400f), corners(widget.position));
		PdfReader reader = new PdfReader(out.toByteArray());
		// Page 1's content still holds only its text, so the seal there is not drawn into the
		// page.
		assertEquals(Collections.singletonList("Contract"), drawn(reader, 1));
		// Strips end at each page's own width: 595 on page 2, then 842 on the wider page 3.
		assertEquals("image to 595.0", drawn(reader, 2).get(0));
		assertEquals("image to 842.0", drawn(reader, 3).get(0));
	}
}
