/*
 * Stand-in for a GPS receiver's output, the source of the device stand-ins in this package: replays the
 * drive in stubs/data/drive.nmea (a few minutes up Market Street, San Francisco, one fix a second) second
 * by second and over again, each sentence stamped with the current UTC time and date and its checksum
 * worked out again, as a receiver sends them.
 */
package stubs.gps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Drive {
	public static final String FILE = "stubs/data/drive.nmea";
	/** The sentences of each second of the drive; a second starts with its GGA sentence */
	private final List<List<String>> seconds = new ArrayList<>();
	private int next;

	public Drive() throws IOException {
		for (String line : Files.readAllLines(Paths.get(FILE), StandardCharsets.US_ASCII)) {
			if (line.startsWith("$GPGGA") || seconds.isEmpty()) {
				seconds.add(new ArrayList<String>());
			}
			seconds.get(seconds.size() - 1).add(line);
		}
	}

	/** The sentences of the next second, stamped now */
	public synchronized List<String> nextSecond() {
		Date now = new Date();
		String time = utc("HHmmss.SSS", now), date = utc("ddMMyy", now);
		List<String> out = new ArrayList<>();
		for (String sentence : seconds.get(next)) {
			String[] f = sentence.substring(1, sentence.indexOf('*')).split(",", -1);
			// Only GGA and RMC get the current time; other sentences go out with their recorded
			// fields, unlike a live receiver.
			if (f[0].equals("GPGGA") || f[0].equals("GPRMC")) {
				f[1] = time;
			}
			if (f[0].equals("GPRMC")) {
				f[9] = date;
			}
			out.add(withChecksum(String.join(",", f)));
		}
		next = (next + 1) % seconds.size();
		return out;
	}

	/** "$body*hh", hh the XOR of the body's characters */
	public static String withChecksum(String body) {
		int sum = 0;
		for (char c : body.toCharArray()) {
			sum ^= c;
		}
		return String.format("$%s*%02X", body, sum);
	}

	private static String utc(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
