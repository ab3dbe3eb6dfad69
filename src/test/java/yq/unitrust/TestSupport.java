package yq.unitrust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import standin.TsaServer;
import yq.unitrust.signature.impl.UnitrustSignImpl;

/**
 * Test files and checks: PDFs with text at known places, a stamp, and what the signed PDF holds.
 */
public class TestSupport {

	/**
	 * This opens the stores the server hands out. config and signer both use it.
	 */
	public static final String PIN = "123456";

	private static final BaseFont FONT = font();

	/** The settings of SystemParam for a stand-in server. */
	public static String config(TsaServer server) {
		// These are the four keys SystemParam.init reads. If any one of them is empty, all four
		// fields end up null.
		return "tsa.URL=http://localhost:" + server.getPort() + "\ntsa.PIN=" + PIN + "\ntsa.SD=sd\ntsa.tmp_path=/tmp\n";
	}

	/** A signer holding a certificate of the stand-in server, as a caller sets it up. */
	public static UnitrustSignImpl signer(TsaServer server, String email) throws Exception {
		UnitrustSignImpl sign = new UnitrustSignImpl();
		sign.setPin(PIN);
		sign.setSd("sd");
		sign.getCAcert("http://localhost:" + server.getPort(), email);
		sign.initCAcertKey(PIN);
		return sign;
	}

	/**
	 * One page per argument. Line k of a page starts at (72, 700 - 20k) in Helvetica 12; a '|'
	 * splits a line into chunks drawn each by itself.
	 */
	public static byte[] pdf(String... pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, out);
		document.open();
		for (String page : pages) {
			PdfContentByte canvas = writer.getDirectContent();
			String[] lines = page.split("\n");
			for (int line = 0; line < lines.length; line++) {
				float x = 72;
				for (String chunk : lines[line].split("\\|")) {
					canvas.beginText();
					canvas.setFontAndSize(FONT, 12);
					canvas.setTextMatrix(x, 700 - 20 * line);
					canvas.showText(chunk);
					canvas.endText();
					// x moves on by each chunk's width, so a split line draws its glyphs where the
					// unsplit line would. In "S|ig|ner", "ig" starts at 72 plus the width of "S".
					x += FONT.getWidthPoint(chunk, 12);
				}
			}
			// There is one page per argument; the tests rely on page 4 of a three-page PDF being
			// out of range.
			document.newPage();
		}
		document.close();
		return out.toByteArray();
	}

	/** The centre of the text of a keyword that starts line k. */
	public static float[] centre(String keyword, int line) {
		return new float[] { 72 + FONT.getWidthPoint(keyword, 12) / 2,
				700 - 20 * line + (FONT.getFontDescriptor(BaseFont.ASCENT, 12) + FONT.getFontDescriptor(BaseFont.DESCENT, 12)) / 2 };
	}

	public static void assertCentredOn(float[] centre, Rectangle box) {
		// A tolerance of 1 point covers WordPosition rounding to whole points.
		assertEquals(centre[0], (box.getLeft() + box.getRight()) / 2, 1);
		assertEquals(centre[1], (box.getBottom() + box.getTop()) / 2, 1);
	}

	/** left, bottom, right, top */
	public static List<Float> corners(Rectangle box) {
		return Arrays.asList(box.getLeft(), box.getBottom(), box.getRight(), box.getTop());
	}

	/** An opaque white 300 x 300 stamp. */
	public static byte[] png() throws IOException {
		// 300 x 300 is larger than any box the tests use, so the stamp always has to be scaled.
		return png(300);
	}

	/** An opaque white stamp, 300 high. */
	public static byte[] png(int width) throws IOException {
		// TYPE_INT_RGB has no alpha, so any soft mask in the output comes from the signing call,
		// not from the image.
		BufferedImage image = new BufferedImage(width, 300, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, 300);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A stream that, as one from a network, has only its first half available at first. */
	public static InputStream inTwoParts(byte[] bytes) {
		// Code that takes one read as the whole stream gets only the first half: 7 bytes come as
		// 3, then 4.
		return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, bytes.length / 2),
				new ByteArrayInputStream(bytes, bytes.length / 2, bytes.length - bytes.length / 2));
	}

	/** The signature names, in signing order, each checked to verify and to hold its timestamp. */
	public static List<String> verifiedSignatures(byte[] pdf) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		for (String name : fields.getSignatureNames()) {
			PdfPKCS7 pkcs7 = fields.verifySignature(name);
			assertTrue(name, pkcs7.verify());
			assertTrue(name + " timestamp", pkcs7.verifyTimestampImprint());
		}
		return fields.getSignatureNames();
	}

	public static AcroFields.FieldPosition widget(byte[] pdf, String name) throws Exception {
		// This takes the first widget; each field signed here has one.
		return new PdfReader(pdf).getAcroFields().getFieldPositions(name).get(0);
	}

	/** The alpha values of the soft masks (image transparency) in the PDF. */
	public static Set<Integer> alphas(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		Set<Integer> alphas = new TreeSet<Integer>();
		// Object numbers start at 1, because object 0 is the head of the free list.
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PRStream && ((PRStream) object).get(PdfName.SMASK) != null) {
				// The decoded mask is read as one alpha byte per pixel, 0 to 255.
				for (byte alpha : PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(((PRStream) object).get(PdfName.SMASK)))) {
					alphas.add(alpha & 0xFF);
				}
			}
		}
		return alphas;
	}

	/** The colours of the pixels of the PDF's RGB images (soft masks are grey). */
	public static Set<Integer> colours(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		Set<Integer> colours = new TreeSet<Integer>();
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			// Only DeviceRGB streams are read, so the grey soft masks are skipped.
			if (object instanceof PRStream && PdfName.DEVICERGB.equals(((PRStream) object).get(PdfName.COLORSPACE))) {
				BufferedImage image = new PdfImageObject((PRStream) object).getBufferedImage();
				for (int pixel : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
					// The alpha byte getRGB adds is dropped, so white reads 0xFFFFFF.
					colours.add(pixel & 0xFFFFFF);
				}
			}
		}
		return colours;
	}

	/** What the page's content draws, in order: "image to" its right edge, or the text of each chunk. */
	public static List<String> drawn(PdfReader reader, int page) throws Exception {
		final List<String> drawn = new ArrayList<String>();
		new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
			public void renderText(TextRenderInfo info) {
				drawn.add(info.getText());
			}

			public void renderImage(ImageRenderInfo info) {
				// I31 is the x offset and I11 the x scale, so an unrotated image at x 50, 300
				// wide, gives 350.0.
				drawn.add("image to " + (info.getImageCTM().get(Matrix.I31) + info.getImageCTM().get(Matrix.I11)));
			}

			public void beginTextBlock() {
			}

			public void endTextBlock() {
			}
		});
		return drawn;
	}

	private static BaseFont font() {
		try {
			return BaseFont.createFont();
		} catch (Exception e) {
			// Failing here fails at class load, before any test runs.
			throw new IllegalStateException(e);
		}
	}

	/** A temporary working directory: user.dir, where SystemParam looks first, points at it during a test. */
	public static class WorkingDirectory extends TemporaryFolder {

		/**
		 * This is captured when the rule is built and restored in after.
		 */
		private final String userDir = System.getProperty("user.dir");

		@Override
		protected void before() throws Throwable {
			super.before();
			// This is set only after super.before, so the root it points at exists.
			System.setProperty("user.dir", getRoot().getPath());
		}

		@Override
		protected void after() {
			// user.dir is restored before the folder is deleted.
			System.setProperty("user.dir", userDir);
			super.after();
		}

		public File write(String name, byte[] content) throws IOException {
			return Files.write(new File(getRoot(), name).toPath(), content).toFile();
		}

		public File write(String name, String content) throws IOException {
			return write(name, content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
