package yq.unitrust.signature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

/**
 * @Description 关键字定位: 返回关键字文字中心点 {x, y, 页码}
 */
public class WordPosition {

	/**
	 * Every hit of the keyword, page by page in the order the text is drawn. The page text is
	 * joined glyph by glyph, so a keyword drawn in several chunks is found too.
	 */
	public List<int[]> getKeyWords(PdfReader reader, String keyword) throws IOException {
		List<int[]> positions = new ArrayList<int[]>();
		// An empty keyword would loop forever below, since indexOf("", i) returns i and i + 0
		// never moves on.
		if (keyword == null || keyword.isEmpty()) {
			return positions;
		}
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			final StringBuilder text = new StringBuilder();
			// glyphs.get(i) is the glyph that drew text.charAt(i)
			final List<TextRenderInfo> glyphs = new ArrayList<TextRenderInfo>();
			parser.processContent(page, new RenderListener() {
				public void renderText(TextRenderInfo info) {
					for (TextRenderInfo glyph : info.getCharacterRenderInfos()) {
						text.append(glyph.getText());
						// A glyph may add several chars or none. This keeps exactly one entry per
						// char, so glyphs.get(i) stays aligned with text.charAt(i).
						while (glyphs.size() < text.length()) {
							glyphs.add(glyph);
						}
					}
				}

				public void beginTextBlock() {
				}

				public void endTextBlock() {
				}

				public void renderImage(ImageRenderInfo info) {
				}
			});
			// Searching on from the end of a hit gives only hits that don't overlap: "aa" in "aaa"
			// counts once.
			for (int i = text.indexOf(keyword); i >= 0; i = text.indexOf(keyword, i + keyword.length())) {
				// The box grows over the ascent and descent lines of every glyph of the hit, so
				// its centre lies midway between them.
				Rectangle2D box = glyphs.get(i).getAscentLine().getBoundingRectange();
				for (TextRenderInfo glyph : glyphs.subList(i, i + keyword.length())) {
					box.add(glyph.getAscentLine().getBoundingRectange());
					box.add(glyph.getDescentLine().getBoundingRectange());
				}
				// The centre is rounded to whole points. Page numbers start at 1.
				positions.add(new int[] { (int) Math.round(box.getCenterX()), (int) Math.round(box.getCenterY()), page });
			}
		}
		return positions;
	}

	/**
	 * The first hit of the keyword, or null when there is none.
	 */
	public int[] getKeyWordsFirst(PdfReader reader, String keyword) throws IOException {
		List<int[]> positions = getKeyWords(reader, keyword);
		return positions.isEmpty() ? null : positions.get(0);
	}
}
