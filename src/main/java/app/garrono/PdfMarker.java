package app.garrono;

import com.Log;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks a PDF to print when it is opened: an incremental update that gives the document catalog
 * the open action /S /Named /N /Print (as the PostScript converter's pdfmarks do). A file whose
 * trailer or catalog is not found (e.g. a cross-reference stream) stays as it is.
 */
final class PdfMarker {
	private PdfMarker() {
	}

	static void mark(String file) {
		try (RandomAccessFile pdf = new RandomAccessFile(file, "rw")) {
			byte[] bytes = new byte[(int) pdf.length()];
			pdf.readFully(bytes);
			String text = new String(bytes, StandardCharsets.ISO_8859_1);
			int trailer = text.lastIndexOf("trailer");
			int startxref = text.lastIndexOf("startxref");
			Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+(\\d+)\\s+R").matcher(text);
			Matcher size = Pattern.compile("/Size\\s+(\\d+)").matcher(text);
			if (trailer < 0 || startxref < trailer || !root.find(trailer) || !size.find(trailer)) {
				Log.log("Pdf not marked: " + file);
				return;
			}
			String number = root.group(1), generation = root.group(2);
			Matcher object = Pattern.compile("(?<![0-9])" + number + "\\s+" + generation + "\\s+obj\\s*<<").matcher(text);
			int catalog = -1;
			while (object.find())
				catalog = object.end();
			int end = catalog < 0 ? -1 : dictionaryEnd(text, catalog);
			if (end < 0) {
				Log.log("Pdf not marked: " + file);
				return;
			}
			String entries = text.substring(catalog, end - 2).replaceAll("/OpenAction\\s*(<<[^>]*>>|\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)", "");
			String previous = text.substring(startxref + 9).trim().split("\\s+")[0];
			long offset = bytes.length + 1;
			StringBuilder update = new StringBuilder("\n").append(number).append(' ').append(generation).append(" obj\n<<").append(entries)
					.append(" /OpenAction << /S /Named /N /Print >> >>\nendobj\n");
			long xref = offset + update.length() - 1;
			update.append("xref\n0 1\n0000000000 65535 f \n").append(number).append(" 1\n").append(String.format("%010d %05d n \n", offset, Integer.parseInt(generation)))
					.append("trailer\n<< /Size ").append(size.group(1)).append(" /Root ").append(number).append(' ').append(generation).append(" R /Prev ")
					.append(previous).append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
			pdf.seek(bytes.length);
			pdf.write(update.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (Exception e) {
			Log.log("Pdf not marked: " + e.getMessage());
		}
	}

	/** The index after the "&gt;&gt;" closing the dictionary whose content starts at start. */
	private static int dictionaryEnd(String text, int start) {
		int depth = 1;
		for (int i = start; i + 1 < text.length(); i++) {
			if (text.startsWith("<<", i)) {
				depth++;
				i++;
			} else if (text.startsWith(">>", i)) {
				if (--depth == 0)
					return i + 2;
				i++;
			}
		}
		return -1;
	}
}
