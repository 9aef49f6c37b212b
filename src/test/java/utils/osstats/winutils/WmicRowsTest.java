package utils.osstats.winutils;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class WmicRowsTest {

	@Test
	public void rowsAreCutAtTheHeaderColumns() {
		// wmic's table: lines end in CR CR LF, the last column is padded to the header's width
		String table = "DisplayName                      Started  StartMode  \r\r\n"
				+ "Windows Audio                    TRUE     Auto       \r\r\n"
				+ "Print Spooler Service Name Here  FALSE    Manual     \r\r\n"
				+ "\r\r\n";
		// Cells are cut at the offsets where the header words start, then trimmed, so spaces
		// inside a cell stay.
		WmicRows rows = new WmicRows(table);
		assertEquals("[DisplayName, Started, StartMode]", Arrays.toString(rows.getColumns()));
		String[][] data = rows.getData();
		// the blank last line is shorter than the columns and is dropped
		assertEquals(2, data.length);
		assertEquals("[Windows Audio, TRUE, Auto]", Arrays.toString(data[0]));
		assertEquals("[Print Spooler Service Name Here, FALSE, Manual]", Arrays.toString(data[1]));
	}
}
