// Stands in for the bookstore's servers: the book files and covers they serve, made at run time
// from the catalogue's text (EPUB zip, a small PDF, a solid-colour PNG cover, an ACSM ticket file).
package store;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds the files of a catalogue book.
 */
public class BookFiles {

	private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
	private static final int LINE_CHARS = 78;
	private static final int PAGE_LINES = 44;

	private BookFiles() {
	}

	/**
	 * An EPUB 3 with an NCX: mimetype, container, package document with dc:title and dc:creator,
	 * navigation document and one XHTML file per chapter.
	 */
	static byte[] epub(StoreData.CatalogBook book) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			entry.setCompressedSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			zip.closeEntry();

			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
					+ "</container>\n");
			put(zip, "OEBPS/content.opf", opf(book));
			put(zip, "OEBPS/nav.xhtml", nav(book));
			put(zip, "OEBPS/toc.ncx", ncx(book));
			for (int i = 0; i < book.chapters.size(); i++) {
				put(zip, "OEBPS/" + chapterFile(i), chapter(book, book.chapters.get(i)));
			}
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	private static String chapterFile(int i) {
		return "chapter" + (i + 1) + ".xhtml";
	}

	private static String opf(StoreData.CatalogBook book) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">\n")
				.append("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n")
				.append("<dc:identifier id=\"bookid\">urn:bookstore:").append(book.id).append("</dc:identifier>\n")
				.append("<dc:title>").append(xml(book.title)).append("</dc:title>\n");
		for (StoreData.Author a : book.authors) {
			sb.append("<dc:creator>").append(xml(a.first + " " + a.last)).append("</dc:creator>\n");
		}
		sb.append("<dc:language>").append(xml(book.language)).append("</dc:language>\n")
				.append("<dc:publisher>bookstore.example</dc:publisher>\n")
				.append("<dc:description>").append(xml(book.summary)).append("</dc:description>\n")
				.append("<meta property=\"dcterms:modified\">")
				.append(Instant.now().truncatedTo(ChronoUnit.SECONDS)).append("</meta>\n")
				.append("</metadata>\n<manifest>\n")
				.append("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n")
				.append("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n");
		for (int i = 0; i < book.chapters.size(); i++) {
			sb.append("<item id=\"c").append(i + 1).append("\" href=\"").append(chapterFile(i))
					.append("\" media-type=\"application/xhtml+xml\"/>\n");
		}
		sb.append("</manifest>\n<spine toc=\"ncx\">\n");
		for (int i = 0; i < book.chapters.size(); i++) {
			sb.append("<itemref idref=\"c").append(i + 1).append("\"/>\n");
		}
		return sb.append("</spine>\n</package>\n").toString();
	}

	private static String nav(StoreData.CatalogBook book) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n")
				.append("<head><title>").append(xml(book.title)).append("</title></head>\n<body>\n")
				.append("<nav epub:type=\"toc\" id=\"toc\"><h1>Contents</h1>\n<ol>\n");
		for (int i = 0; i < book.chapters.size(); i++) {
			sb.append("<li><a href=\"").append(chapterFile(i)).append("\">")
					.append(xml(book.chapters.get(i).title)).append("</a></li>\n");
		}
		return sb.append("</ol>\n</nav>\n</body>\n</html>\n").toString();
	}

	private static String ncx(StoreData.CatalogBook book) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n")
				.append("<head><meta name=\"dtb:uid\" content=\"urn:bookstore:").append(book.id).append("\"/></head>\n")
				.append("<docTitle><text>").append(xml(book.title)).append("</text></docTitle>\n<navMap>\n");
		for (int i = 0; i < book.chapters.size(); i++) {
			sb.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\">")
					.append("<navLabel><text>").append(xml(book.chapters.get(i).title)).append("</text></navLabel>")
					.append("<content src=\"").append(chapterFile(i)).append("\"/></navPoint>\n");
		}
		return sb.append("</navMap>\n</ncx>\n").toString();
	}

	private static String chapter(StoreData.CatalogBook book, StoreData.Chapter chapter) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"").append(xml(book.language)).append("\">\n")
				.append("<head><title>").append(xml(chapter.title)).append("</title></head>\n<body>\n")
				.append("<h1>").append(xml(chapter.title)).append("</h1>\n");
		for (String p : chapter.paragraphs()) {
			sb.append("<p>").append(xml(p.trim())).append("</p>\n");
		}
		return sb.append("</body>\n</html>\n").toString();
	}

	/**
	 * A PDF 1.4 with an Info dictionary (Title, Author) and the chapters' text on Letter pages,
	 * each chapter starting a new page.
	 */
	static byte[] pdf(StoreData.CatalogBook book) {
		List<List<String[]>> pages = new ArrayList<List<String[]>>();
		for (StoreData.Chapter chapter : book.chapters) {
			List<String[]> page = new ArrayList<String[]>();
			pages.add(page);
			page.add(new String[] {"H", chapter.title});
			page.add(new String[] {"T", ""});
			for (String p : chapter.paragraphs()) {
				for (String line : wrap(p.trim().replaceAll("\\s+", " "))) {
					if (page.size() == PAGE_LINES) {
						page = new ArrayList<String[]>();
						pages.add(page);
					}
					page.add(new String[] {"T", line});
				}
				if (page.size() < PAGE_LINES) page.add(new String[] {"T", ""});
			}
		}

		List<String> objects = new ArrayList<String>();
		int firstPage = 5;
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(firstPage + 2 * i).append(" 0 R ");
		}
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		objects.add("<< /Title " + pdfString(book.title) + " /Author " + pdfString(book.authorNames())
				+ " /Subject " + pdfString(book.summary) + " /Producer (bookstore.example) >>");
		for (int i = 0; i < pages.size(); i++) {
			StringBuilder content = new StringBuilder("BT\n72 720 Td\n");
			for (String[] line : pages.get(i)) {
				if (line[0].equals("H")) {
					content.append("/F1 18 Tf 22 TL\n");
				} else {
					content.append("/F1 11 Tf 14 TL\n");
				}
				content.append(pdfString(line[1])).append(" Tj T*\n");
			}
			content.append("ET\n");
			int length = content.toString().getBytes(LATIN1).length;
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (firstPage + 2 * i + 1) + " 0 R >>");
			objects.add("<< /Length " + length + " >>\nstream\n" + content + "endstream");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		long[] offsets = new long[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.size();
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		StringBuilder sb = new StringBuilder();
		sb.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (long offset : offsets) {
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 4 0 R >>\n")
				.append("startxref\n").append(xref).append("\n%%EOF\n");
		write(out, sb.toString());
		return out.toByteArray();
	}

	private static List<String> wrap(String text) {
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			if (line.length() > 0 && line.length() + 1 + word.length() > LINE_CHARS) {
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) line.append(' ');
			line.append(word);
		}
		if (line.length() > 0) lines.add(line.toString());
		return lines;
	}

	private static String pdfString(String text) {
		StringBuilder sb = new StringBuilder("(");
		for (char c : text.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\') sb.append('\\');
			sb.append(c < 256 ? c : '?');
		}
		return sb.append(')').toString();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] b = text.getBytes(LATIN1);
		out.write(b, 0, b.length);
	}

	/**
	 * A cover: a PNG of the book's colour.
	 */
	static byte[] cover(StoreData.CatalogBook book) throws IOException {
		BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(book.color));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * The ticket file handed out for a DRM book: which book, for which transaction, and where
	 * the licence would be acquired.
	 */
	static String acsm(StoreData.CatalogBook book, String transaction, String operatorUrl, long expires) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<fulfillmentToken fulfillmentType=\"buy\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
				+ "<distributor>urn:bookstore:distributor</distributor>\n"
				+ "<operatorURL>" + xml(operatorUrl) + "</operatorURL>\n"
				+ "<transaction>" + xml(transaction) + "</transaction>\n"
				+ "<expiration>" + Instant.ofEpochSecond(expires) + "</expiration>\n"
				+ "<resourceItemInfo>\n"
				+ "<resource>urn:bookstore:" + book.id + "</resource>\n"
				+ "<metadata>\n"
				+ "<dc:title>" + xml(book.title) + "</dc:title>\n"
				+ "<dc:creator>" + xml(book.authorNames()) + "</dc:creator>\n"
				+ "<dc:format>application/epub+zip</dc:format>\n"
				+ "<dc:language>" + xml(book.language) + "</dc:language>\n"
				+ "</metadata>\n"
				+ "</resourceItemInfo>\n"
				+ "</fulfillmentToken>\n";
	}

	static String xml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
