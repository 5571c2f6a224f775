/*
 * Writes test book files to disk and returns the given file. epub builds a zip whose container.xml
 * points to OPS/book.opf, which lists one XHTML entry per chapter in its manifest and spine. pdf
 * builds a four-object PDF with a byte-offset cross-reference table. Both create the parent folder
 * first.
 */
package com.calvirio.lecture.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes the small books the tests read: an EPUB with a title, an author and one chapter per text,
 * and a one-page PDF.
 */
public final class Books {

	private Books() {
	}

	public static File epub(File file, String title, String author, String... chapters) throws IOException {
		file.getParentFile().mkdirs();
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		put(zip, "mimetype", "application/epub+zip");
		put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>");
		// Chapter i gets the id and file c<i> and the heading "Chapitre i+1", so two texts give
		// c0.xhtml and c1.xhtml, read in that spine order.
		for (int i = 0; i < chapters.length; i++) {
			manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i)
					.append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c").append(i).append("\"/>");
			put(zip, "OPS/c" + i + ".xhtml", "<html><body><h1>Chapitre " + (i + 1) + "</h1><p>" + chapters[i] + "</p></body></html>");
		}
		// Written after the loop so the manifest and spine hold every chapter.
		put(zip, "OPS/book.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator></metadata><manifest>" + manifest
				+ "</manifest><spine>" + spine + "</spine></package>");
		// Closing writes the zip's central directory; without it the file cannot be read as a zip.
		zip.close();
		return file;
	}

	public static File pdf(File file, String title) throws IOException {
		file.getParentFile().mkdirs();
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>", "<< /Title (" + title + ") >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			// Recorded before the object is appended, so the offset points at its "N 0 obj" line;
			// ISO-8859-1 keeps one byte per char, so string length equals byte offset.
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		// The count includes the free entry for object 0, so four objects give 5.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			// Each entry is a ten-digit offset, generation 00000 and n, twenty bytes with its
			// space and newline.
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		// Root names the catalog (object 1) and Info names object 4, which holds the title.
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R /Info 4 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return file;
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
