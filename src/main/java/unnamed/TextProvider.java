package unnamed;

/**
 * A tile source: formats the URL of a tile from its position, zoom and size, and reports its name
 * (its text) and whether it is valid.
 */
public interface TextProvider
{
	public String format(int x,int y,int zoom,int tileSize);
	public boolean isValid();
	public String  getText();
}
