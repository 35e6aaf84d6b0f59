/*
 * Writes the readings that BoxActivity keeps in its static node list into report.pdf, in the app's
 * external files folder, and shows the outcome in a single text view. onCreate turns each reading
 * element into one line of label, local time, temperature, min, max and, when present, humidity.
 * It then hands the lines to pdf(), which builds a one-page PDF by hand. Opened before any
 * readings are loaded, it writes no file and only shows a message.
 */
package eu.dorvafen.blumobile;

import static eu.dorvafen.blumobile.BoxActivity.getNode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// pdf report of the readings that BoxActivity last loaded
public class PdfActivity extends Activity {
	TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = new TextView(this);
		setContentView(message);

		NodeList nodelist = BoxActivity.nodelist;
		if (nodelist == null) {
			message.setText("No readings loaded yet");
			return;
		}
		List<String> lines = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		for (int i = 0; i < nodelist.getLength(); i++) {
			Element e = (Element) nodelist.item(i);
			// utc holds seconds, scaled by 1000 for SimpleDateFormat, which uses the default time
			// zone.
			String line = getNode("label", e) + "  " + sdf.format(Long.parseLong(getNode("utc", e)) * 1000)
					+ "  " + getNode("t", e) + " °C  min " + getNode("min_temp", e) + "  max " + getNode("max_temp", e);
			// Humidity is added only when getNode finds an h value, so boxes without one get no
			// trailing percent.
			if (getNode("h", e) != null) {
				line += "  " + getNode("h", e) + " %";
			}
			lines.add(line);
		}
		File file = new File(getExternalFilesDir(null), "report.pdf");
		// try-with-resources closes the stream even when the write fails, and the error text then
		// replaces the message.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(pdf(lines));
			message.setText("Saved to " + file);
		} catch (IOException e) {
			message.setText("Not saved: " + e.getMessage());
		}
	}

	// one page of text lines in Helvetica
	static byte[] pdf(List<String> lines) {
		// Sets Helvetica at 11 pt, starting at x 40, y 810 near the top of an A4 page, with
		// 16-point leading. Each ' operator first moves down one line and then shows its string,
		// so the first line lands at y 794.
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 40 810 Td 16 TL");
		for (String line : lines) {
			// Backslashes are escaped before parentheses; otherwise the backslashes added for (
			// and ) would be doubled.
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		// An object's number is its index plus one (1 catalog, 2 pages, 3 page, 4 font, 5
		// content), and every "N 0 R" reference relies on this order.
		String[] objects = {
				"<</Type/Catalog/Pages 2 0 R>>",
				"<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
				"<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>",
				"<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream"};
		// latin-1: one byte a character, so offsets are lengths
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// Entry 0 is the head of the free list, so the range 0 6 covers it plus the five objects,
		// matching /Size 6.
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, "n" and the
			// separators. The offset is read before the object is appended, so it points at that
			// object's "N 0 obj" line; object 1, for example, gets 9, the length of the header.
			xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// startxref must give the byte offset of the xref keyword.
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		// Characters outside Latin-1 become '?', still one byte each, so the computed offsets stay
		// correct.
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
