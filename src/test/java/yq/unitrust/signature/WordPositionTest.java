package yq.unitrust.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yq.unitrust.TestSupport.centre;
import static yq.unitrust.TestSupport.pdf;

import java.util.List;

import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;

public class WordPositionTest {

	@Test
	public void getKeyWordsFindsEachHitOfAPageInOrderAndNothingForAnEmptyKeyword() throws Exception {
		// The trailing "Sig" is only a partial match and must not count as a third hit.
		PdfReader reader = new PdfReader(pdf("Signer one\nS|ig|ner two, Sig"));
		WordPosition words = new WordPosition();
		List<int[]> hits = words.getKeyWords(reader, "Signer");
		assertEquals(2, hits.size());
		for (int line = 0; line < 2; line++) {
			float[] centre = centre("Signer", line);
			// Hits are whole points, so the expected float centre is rounded the same way.
			assertEquals(Math.round(centre[0]), hits.get(line)[0]);
			assertEquals(Math.round(centre[1]), hits.get(line)[1]);
			assertEquals(1, hits.get(line)[2]);
		}
		assertTrue(words.getKeyWords(reader, "").isEmpty());
		assertNull(words.getKeyWordsFirst(reader, "Signers"));
	}
}
