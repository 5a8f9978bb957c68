package unnamed;

/**
 * Formats a date from its parts and reports its own text and whether it is valid.
 */
public interface TextProvider
{
	public String format(int year,int month,int day,int weekDay);
	public boolean isValid();
	public String  getText();
}
