/*
 * Starts the game once and reads back, through getTableRowCount and getTableCell, the tables that
 * startGame loads. Tables are addressed by layer, row and column. The first test compares row
 * counts and every row of data/db.txt with the loaded cells. The second checks that the binding
 * rows of layer 4, the chains of layer 2 and the chain records of layer 3 hold values in the
 * ranges the game looks up.
 */
import static org.junit.Assert.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.BeforeClass;
import org.junit.Test;

/** The /db table reader in startGame, read back through getTableCell and getTableRowCount. */
public class TablesTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.waitBank(2, 5000);
	}

	@Test
	public void numberTablesHoldTheSourceValues() throws Exception {
		// A value of -1 marks a layer whose row count is not checked.
		int[] heights = {98, 63, -1, -1, -1, 219, 107, 6, 12, 6, 4};
		for (int layer = 0; layer < heights.length; layer++) {
			if (heights[layer] > 0) {
				assertEquals("layer " + layer, heights[layer], AppTHQMXTV.getTableRowCount(layer));
			}
		}
		// the rows of data/db.txt, in order: one-, two- and four-byte columns, signed
		String[] names = {"masks", "track", "freestyle", "vehicle"};
		int[] rows = new int[11];
		for (String line : Files.readAllLines(Paths.get("data/db.txt"))) {
			// Text after # is dropped, and each ;-separated part is one row: a table name followed
			// by its numbers.
			for (String part : line.replaceAll("#.*", "").split(";")) {
				String[] cells = part.trim().split("\\s+");
				int table = java.util.Arrays.asList(names).indexOf(cells[0]);
				// masks maps to layer 5, track to 8, freestyle to 9 and vehicle to 10; an unknown
				// name gives table -1, which skips the row and does not count it.
				int layer = table == 0 ? 5 : 7 + table;
				for (int col = 1; table >= 0 && col < cells.length; col++) {
					assertEquals(part, Integer.parseInt(cells[col]), AppTHQMXTV.getTableCell(layer, rows[layer], col - 1));
				}
				rows[layer] += table >= 0 ? 1 : 0;
			}
		}
		// Together these should be 22, the row counts expected above for layers 8, 9 and 10.
		assertEquals(12 + 6 + 4, rows[8] + rows[9] + rows[10]);
		assertEquals(AppTHQMXTV.getTableCell(5, 0, 0), AppTHQMXTV.getTableCell(7, 5, 0));
	}

	@Test
	public void bindingsAndChainsPointAtBanksAndChains() {
		int chains = AppTHQMXTV.getTableRowCount(2);
		int keys = 0;
		for (int row = 0; row < AppTHQMXTV.getTableRowCount(4); row++) {
			// the key the game looks up: bank | event << 16, where key events are negative
			int key = AppTHQMXTV.getTableCell(4, row, 0);
			int event = key >> 16;
			// 98 is the row count checked for layer 0.
			assertTrue("bank of row " + row, (key & 0xffff) < 98);
			assertTrue("event of row " + row, event >= -8 && event <= 70);
			keys += event < 0 ? 1 : 0;
			int action = AppTHQMXTV.getTableCell(4, row, 1) >> 16;
			// In the high half, a value from 98 up to 98 + chains - 1 refers to a chain, and 0 is
			// never allowed.
			assertTrue("action of row " + row, action >= -4 && action != 0 && action < 98 + chains);
		}
		assertTrue(keys > 0);
		for (int chain = 0; chain < chains; chain++) {
			int first = AppTHQMXTV.getTableCell(2, chain, 0);
			assertTrue(first >= 0 && first < AppTHQMXTV.getTableRowCount(3));
		}
		for (int row = 0; row < AppTHQMXTV.getTableRowCount(3); row++) {
			// The unsigned shift reads the high half as 0 to 65535.
			int action = AppTHQMXTV.getTableCell(3, row, 0) >>> 16;
			assertTrue("chain record " + row, action >= 1 && action < 98 + chains);
		}
	}
}
