package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Script-side Date object backed by a Calendar that starts at the current time.
 */
public class DateWrapper extends ObjectStore
{
	public Calendar calendar = Calendar.getInstance();
	
	public DateWrapper(Vector args)
	{
		//set date from arguments
		//E.g. via - var dateObj = new Date(2005,9,16);
		for(int i=0;i<args.size();i++)
		{
			Object obj = args.elementAt(i);
			if(obj instanceof Integer)
			{
				int value = ((Integer)obj).intValue();
				switch(i)
				{
					case 0:
						// Two-digit years are mapped: 0 to 49 become 2000s and 50 to 99 become
						// 1900s. Example: 5 gives 2005.
						if(value < 100)
						{
							if(value < 50)
								value+=2000;
							else
								value+=1900;							
						}
						calendar.set(Calendar.YEAR,value);
						break;
					case 1:
						// Months are zero-based, as Calendar expects; 9 means October.
						calendar.set(Calendar.MONTH,value);
						break;
					case 2:
						calendar.set(Calendar.DAY_OF_MONTH,value);
						break;
					case 3:
						calendar.set(Calendar.HOUR_OF_DAY,value);
						break;
					case 4:
						calendar.set(Calendar.MINUTE,value);
						break;
					case 5:
						calendar.set(Calendar.SECOND,value);
						break;
				}
			}			
		}
	}
	
	public Object callFunction(String name, Vector args) throws ScriptException
	{
		int calendarField = -1;
		long result = -1;
		int newValue = -1;
		int weekDayOffset = 0;
		
		// An integer first argument marks a setter call; -1 means a get. A real value of -1
		// therefore cannot be set.
		if(args.size()>0 && args.elementAt(0) instanceof Integer)
			newValue = ((Integer)args.elementAt(0)).intValue();

		//Strip getter/setter to support fields and methods
		String field = (name.startsWith("set") || name.startsWith("get")) ?
			name.substring(3):
			name;
		
		System.out.println("Name:"+field+" val:"+newValue);
		if(field.equals("Day"))
		{
			calendarField = Calendar.DAY_OF_WEEK;			
			// Calendar weekdays run 1 to 7 from Sunday, and scripts use 0 to 6, hence this offset
			// of 1.
			weekDayOffset = 1;
		}
		else if(field.equals("Month"))
		{
			calendarField = Calendar.MONTH;
		}
		else if(field.equals("Date"))
		{
			calendarField = Calendar.DAY_OF_MONTH;
		}
		else if(field.equals("FullYear"))
		{
			calendarField = Calendar.YEAR;
		}
		else if(field.equals("Year"))
		{
			calendarField = Calendar.YEAR;
		}
		else if(field.equals("Hours"))
		{
			calendarField = Calendar.HOUR_OF_DAY;
		}
		else if(field.equals("Minutes"))
		{
			calendarField = Calendar.MINUTE;
		}
		else if(field.equals("Milliseconds"))
		{
			calendarField = Calendar.MILLISECOND;
		}
		else if(field.equals("Seconds"))
		{
			calendarField = Calendar.SECOND;
		}
		else if(name.equals("getTime"))
		{
			// Milliseconds overflow an int, so the time is a Long where an int cannot hold it.
			return ScriptInterpreter.toNumber(calendar.getTime().getTime());
		}
		else if(name.equals("setTime"))
		{
			// The time in milliseconds, a Long from getTime or an int.
			calendar.setTime(new Date(args.elementAt(0) instanceof Long ? ((Long)args.elementAt(0)).longValue() : newValue));	
			result = 0;//a fake value to stop processing below
			newValue = -1;
		}
		
		else
		{
			//Not handled here, let the base class try
			return super.callFunction(name, args);
		}
		
		if(newValue!=-1)
			calendar.set(calendarField,newValue+weekDayOffset);
		else 
		{
			if(result == -1)
				result = calendar.get(calendarField) - weekDayOffset;
		}
		return new Integer((int)result);
	}

	public String toString()
	{
		return calendar.getTime().toString();
	}
}
