/*
 * Part of the stand-in web server (see WebServer): the cell-id locator (opencellid), from a small cell table shipped beside it.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class CellService {
	/** mcc,mnc,lac,cellid,lat,lon,range per line; # starts a comment */
	public static final String TABLE = "stubs/data/cells.csv";

	public static void register(WebServer web) {
		// GET www.opencellid.org/cell/get?cellid=&mcc=&mnc=&lac=&fmt=txt: "lat,lon,range" of the cell, or "err..."
		web.register("www.opencellid.org/cell/get", ex -> {
			Map<String, String> q = WebServer.query(ex);
			String cell = q.get("mcc") + "," + q.get("mnc") + "," + q.get("lac") + "," + q.get("cellid") + ",";
			for (String line : Files.readAllLines(Paths.get(TABLE), StandardCharsets.UTF_8)) {
				if (line.startsWith(cell)) {
					WebServer.reply(ex, 200, "text/plain", line.substring(cell.length()));
					return;
				}
			}
			WebServer.reply(ex, 200, "text/plain", "err: cell not found");
		});
	}
}
