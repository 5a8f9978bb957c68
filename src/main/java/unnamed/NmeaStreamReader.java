/*
 * Reads NMEA text from a stream connection on a background thread that the constructor starts.
 * Each line beginning with '$' is dispatched by its six-character prefix: RMC sentences set
 * position, time and validity and notify the listener; GGA sentences store the altitude that the
 * next RMC notification passes on; GSV sentences fill the satellite table. The public fields are
 * written by that thread and read by other code with no locking. Setting running to false ends the
 * read loop after the next byte.
 */
package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.StreamConnection;

public class NmeaStreamReader implements Runnable {
	/**
	 * Slots are filled by GSV message position and reused from one message to the next; only the
	 * first satelliteCount entries belong to the latest report.
	 */
	public Satellite satellites[]=new Satellite[32];
	public int satelliteCount=0;
	private String url="";
	public double longitude,latitude;
	public static double KNOTS_TO_KMH=1.852; //For converting speed in Knots (as reported by NMEA) to kmh;
	public double altitude=Double.NaN;
	public long fixTime;
	/**
	 * A single buffer that splitFields overwrites and returns on each call.
	 */
	private String fields[]=new String[25];
	private ScanListener listener=null;
	public boolean running=true;
	public DeviceSearchScreen errorHandler=null;
	public boolean valid=false;

	public class Satellite {
                public int prn;
                public int elevation, azimuth, snr;
	}


	/**
	 * The thread starts here, so a listener set afterwards may miss the first sentences.
	 */
	public NmeaStreamReader(String url,DeviceSearchScreen errorHandler) {
		this.url=url;
		this.errorHandler=errorHandler;
		(new Thread(this)).start();
	}
	public void setListener(ScanListener listener) {
		this.listener=listener;
	}

	public void run() {		
                try {
		StreamConnection con=null;
		try {
			con= (StreamConnection) WrappedHttpConnection.open(url);
		    InputStream in = con.openInputStream();
		    int b;

			StringBuffer str = new StringBuffer();
			do {
				b=in.read();
				str.append((char)b);
				// A completed line is dispatched only if it starts with '$'; the buffer is then
				// cleared for the next line.
				if (b=='\n') {
					if (str.charAt(0)=='$')
						processSentence(str.toString());
					else System.out.println("ERROR in string:"+str);
					str.setLength(0);
				}
					
		} while(b!=-1 && running);
		in.close();
		con.close();
		}
		catch (Exception ex) {
		    System.out.println( ex.toString() );
			// Exceptions go to the error screen; any other Throwable is logged by the outer
			// handler with its own code.
			if (errorHandler!=null) errorHandler.showError(ex);
		}
                } catch (Throwable t) {
                    Agent.doLogException(t, 548L);
                }
	}

	private void processSentence(String sentence) {
		if (Utils.debug) System.out.println(sentence);
		if (sentence.length()<=6) return;
		String prefix=sentence.substring(0,6);
		// The body keeps its leading comma, which splitFields needs because each comma opens one
		// field.
		String body=sentence.substring(6,sentence.length());
		if (prefix.equals("$GPRMC")) {
			try {
				// RMC fields: 0 UTC time, 1 status, 2 latitude, 3 N/S, 4 longitude (dddmm.mmmm), 5
				// E/W, 6 speed in knots, 7 course, 8 date ddmmyy.
				String datas[]=splitFields(body);

				// Latitude is ddmm.mmmm, so with "4807.0380" the value is 48 + 7.038/60 = 48.1173. The
				// minutes may have any number of decimals.
				double  lat=Integer.parseInt(datas[2].substring(0,2))+Float.parseFloat(datas[2].substring(2))/60.0;
				double  lon=Integer.parseInt(datas[4].substring(0,3))+Float.parseFloat(datas[4].substring(3))/60.0;
					if (Utils.debug) System.out.println("Lon:"+lon+" Lat:"+lat);
				if (datas[5].equals("W"))
					lon=-lon;
				if (datas[3].equals("S"))
					lat=-lat;
				if (Utils.debug) System.out.println("Lon:"+lon+" Lat:"+lat);
				long time=0;
				String utc=datas[0];
				try {
					Calendar cal = Calendar.getInstance(
							TimeZone.getTimeZone("GMT"));
					// The UTC field is hhmmss(.sss): seconds and milliseconds come from it too.
					cal.setTime(new Date());
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(utc.substring(0, 2)));
					cal.set(Calendar.MINUTE, Integer.parseInt(utc.substring(2, 4)));
					// "123519.25" gives 12:35, then 19.25 * 1000 + 0.5 rounded down to 19250 ms,
					// so 19 s and 250 ms.
					int millis = (int)(Double.parseDouble(utc.substring(4)) * 1000 + 0.5);
					cal.set(Calendar.SECOND, millis / 1000);
					cal.set(Calendar.MILLISECOND, millis % 1000);
					String date = datas[8];
					cal.set(Calendar.DATE, Integer.parseInt(date.substring(0, 2)));
					cal.set(Calendar.MONTH, Integer.parseInt(date.substring(2, 4)) - 1);
					// The two-digit year is placed in the 2000s; a date parse failure leaves time
					// at 0 while position is still stored.
					cal.set(Calendar.YEAR, Integer.parseInt("20" + date.substring(4, 6)));
					time = cal.getTime().getTime();
					if (Utils.debug) System.out.println(cal.getTime().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				double speed=Double.NaN;
				double dir=Double.NaN;
				// A missing or one-character speed stays NaN; an empty course stays NaN.
				if (datas[6].length()>1) speed=Double.parseDouble(datas[6])* KNOTS_TO_KMH;
				if (datas[7].length()>0) dir=Double.parseDouble(datas[7]);
				if (Utils.debug) System.out.println(" Speed:"+speed+"  Dir:"+dir); 
				// Any status other than "V" counts as a valid fix.
				if (datas[1].equals("V"))
					valid=false;
				else
					valid=true;
				this.longitude=lon;
				this.latitude=lat;
				this.fixTime=time;
				if (listener!=null)
					listener.found(lon,lat,altitude,speed,dir,time,valid);
			} catch (Exception e) {e.printStackTrace();}
		} else if (prefix.equals("$GPGGA")) {
			try {
				String datas[]=splitFields(body);
				// Field 8 of GGA is the altitude; an empty field sets 0 rather than NaN.
				if (datas[8].length()<1)
					altitude=0;
				else {
					altitude=Double.parseDouble(datas[8]);
					if (Utils.debug) System.out.print("GPGGA, Datas5:"+datas[5]+" Alt:"+altitude);
				}
			} catch (Exception e) {e.printStackTrace();}
		} else if (prefix.equals("$GPGSA")) {

		} else if (prefix.equals("$GPGSV")) {
			try {
				String datas[]=splitFields(body);
                                // GSV fields: 0 message count, 1 message number, 2 satellites in
                                // view, then four fields per satellite (PRN, elevation, azimuth,
                                // SNR) from index 3.
                                int nbMess = Integer.parseInt(datas[0]);
                                int pos = Integer.parseInt(datas[1]);
				System.out.println("nbMess:" + nbMess + " pos:" + pos);
                                satelliteCount = Integer.parseInt(datas[2]);
				// Message pos holds slots (pos-1)*4 to +3; with 10 in view, message 3 fills only
				// slots 8 and 9.
				for (int i=0;i<4 && ((pos-1)*4+i<satelliteCount);i++) {
					Satellite satellite=satellites[(pos-1)*4+i];
					if (satellite==null) {
						satellite=new Satellite();
						satellites[(pos-1)*4+i]=satellite;
					}
					satellite.prn=Integer.parseInt(datas[2+i*4+1]);
					satellite.elevation=Integer.parseInt(datas[2+i*4+2]);
					satellite.azimuth=Integer.parseInt(datas[2+i*4+3]);
					try {
						// An empty SNR fails to parse and is stored as -1.
						satellite.snr=Integer.parseInt(datas[2+i*4+4]);
					} catch (Exception e) {
						satellite.snr=-1;
					}
				} 
			} catch (Exception e) {e.printStackTrace();}
		} else if (prefix.equals("$GPVTG")) {}

	}
	private String[] splitFields(String string) throws Exception{
		int nbFields=0;
		int lastPos=0,fieldEnd=0;
		int index=string.indexOf("*",lastPos);
		if (index!=-1)
			string=string.substring(0,index);
		// field counting starts at the position of the checksum marker
		while(index>-1) {
			index=string.indexOf(",",index);
			if (index<0) continue;
			index++;
			nbFields++;
		}
		if (nbFields>fields.length) throw new Exception("to big:"+nbFields+"\nString:"+string); 
		int fieldCount=0;
		lastPos=0;
		// Each field runs from a comma to the next comma or the end, so ",A,,B" gives "A", "" and
		// "B".
		while(lastPos>-1) {
			lastPos=string.indexOf(",",lastPos);
			if (lastPos<0) continue;
			fieldEnd=string.indexOf(",",lastPos+1);
			if (fieldEnd<0) fieldEnd=string.length();
			fields[fieldCount]=string.substring(lastPos+1,fieldEnd);
			fieldCount++;
			if (lastPos>-1)
				lastPos++;
		}
			
		// Slots past the last field keep values from earlier sentences.
		return fields;
	}
}
