package unnamed;

import org.kxml2.io.KXmlParser;

/**
 * The XML pull parser the program reads its web services' replies with.
 */
public class XmlParser extends KXmlParser {
}
