package unnamed;

import com.zalvenex.ZalveNexMain;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Runs every 2 seconds while the program is up: keeps the backlight on when the option is set.
 */
public class RefreshTask extends TimerTask {
	private Display display;
	private ZalveNexMain app;

	public RefreshTask(Display display, ZalveNexMain app) {
		this.display = display;
		this.app = app;
	}

	public void run() {
		// Read on each run, so changing app.m_backLight takes effect within one period.
		if (app.m_backLight) {
			// Lit a little longer than the period, so it never goes dark in between.
			display.flashBacklight(3000);
		}
	}
}
