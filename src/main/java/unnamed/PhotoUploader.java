/*
 * Uploads a photo with its metadata as a multipart form. upload writes each field as a part
 * separated by a random boundary and adds the JPEG bytes as a file part when given. It posts the
 * body through HttpPoster and reads the photoid element from the reply. When no usable id comes
 * back, the err element's msg and code attributes go into errorMessage and errorCode. getImageUrl
 * builds the fetch address from a returned id and the stored user id.
 */
package unnamed;

import java.util.Date;
import java.util.Random;

public class PhotoUploader
{
	private SettingsStore settings;
	private int errorCode = -1;
	private String errorMessage;
	public String getErrorMessage()
	{
		return errorMessage;
	}
 
	private int userId; 
	public PhotoUploader(SettingsStore settings, int userId)
	{
		this.settings = settings;
		this.userId = userId;
		
	}	
	/**
	 * Uploads the given image together with its name, description, position
	 * and tags. Returns the photo id, or null if the server reported an error.
	 */
	public String upload(byte[] imageData, String photoName, String photoDesc,
			double lat, double lon, String tags, boolean isPublic )
	{
		String photoId = null;
		// Sent as the is_public field; true becomes "1".
		String publicFlag = (isPublic)?"1":"0";
		
		// One boundary serves every part and the closing marker, and HttpPoster receives it along
		// with the body.
		String boundary = createBoundary();
		StringBuffer body = new StringBuffer();

		// Location
		body.append("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"lon\"\r\n" + "\r\n"
				+ lon + "\r\n" + "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"lat\"\r\n" + "\r\n"
				+ lat + "\r\n");
		
			// Tags
			body.append("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"tags\"\r\n"
					+ "\r\n" + tags + "\r\n");

		// Photo name
		body.append("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"name\"\r\n"
				+ "\r\n" + photoName + "\r\n");

		body.append("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"desc\"\r\n"
				+ "\r\n" + photoDesc + "\r\n");
		
		body.append("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"is_public\"\r\n"
				+ "\r\n" + publicFlag + "\r\n");
		
		body.append("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"user_id\"\r\n"
				+ "\r\n" + userId + "\r\n"
				);

		// Without image data the form carries only the text fields.
		if (imageData != null)
		{
			body
					.append("--"
							+ boundary
							+ "\r\n"
							+ "Content-Disposition: form-data; name=\"Img\"; filename=\"test.jpg\"\r\n"
							+ "Content-Type: image/jpeg\r\n" + "\r\n");
	
			// One char per image byte (ISO-8859-1), so that HttpPoster writes the bytes back unchanged.
			for (int i = 0; i < imageData.length; i++) body.append((char) (imageData[i] & 0xff));
			imageData = null;
			
		}
		
		// Closing boundary
		body.append("\r\n" + "--" + boundary + "--" + "\r\n");

		String response = HttpPoster.sendPost(body.toString(),
				"http://www.placeshare.example/place/uploadImg.php", boundary);
		Utils.log(response);
		photoId = extractElement(response, "photoid");

		// An empty photoid, which extractElement returns when the element is absent or empty, or
		// an id of 0 counts as failure.
		if(photoId.equals("") || photoId.equals("0"))
		{
			photoId = null;
			try
			{
				errorMessage = extractAttribute(response, "err", "msg");
				// A missing or non-numeric code attribute (as in HttpPoster's "ERROR!") makes parseInt
				// throw; photoId is already null, so the upload still reads as failed.
				errorCode    = Integer.parseInt(extractAttribute(response, "err", "code"));				
				Utils.log("errMsg:"+errorMessage);
				Utils.log("code:"+errorCode);
			}
			catch(Exception e)
			{
				System.out.println("Error while parsing result:");
				e.printStackTrace();
				Utils.showError(e);
			}
		}
		return photoId;
	}

	public String getImageUrl(String photoId)
	{
		return "http://www.placeshare.example/place/getImg?id=" + photoId  + "&user_id=" + userId;
	}

	/**
	 * Takes the text between the first begin tag and the first end tag, e.g. <photoid>42</photoid>
	 * gives 42; otherwise it returns an empty string.
	 */
	private String extractElement(String xml, String elementName)
	{
		String beginTag = "<" + elementName + ">";
		String endTag = "</" + elementName + ">";
		String value = "";
		if ((xml.indexOf(beginTag) > -1) && (xml.indexOf(endTag) > -1))
		{
			if (xml.indexOf(beginTag) + beginTag.length() < xml.indexOf(endTag))
				value = xml.substring(xml.indexOf(beginTag) + beginTag.length(),
						xml.indexOf(endTag));
		}
		return value;
	}
	/**
	 * Cuts the text between the first <elementName and the first /> in the reply, then reads
	 * attrName="...": for <err code="3" msg="bad"/> and code it returns 3; a missing or empty
	 * value gives an empty string.
	 */
	private String extractAttribute(String xml, String elementName,
			String attrName)
	{
		String beginTag = "<" + elementName;
		String endTag   = "/>";
		String value = "";
				
		if ((xml.indexOf(beginTag) > -1) && (xml.indexOf(endTag) > -1))
		{
			if (xml.indexOf(beginTag) + beginTag.length() < xml.indexOf(endTag))
			{
				int begin,end;
										
				String attributes = xml.substring(xml.indexOf(beginTag) + beginTag.length(),
						xml.indexOf(endTag));
				
				String beginAttr = attrName + "=\"";
				String  endAttr = "\"";
			
				if((begin=attributes.indexOf(beginAttr)) > -1 &&  (end=attributes.indexOf(endAttr,begin)) > -1)
				{
					if (attributes.indexOf(beginAttr) + beginAttr.length() < attributes.indexOf(endAttr,begin+beginAttr.length()))					
						value = attributes.substring(attributes.indexOf(beginAttr) + beginAttr.length(), attributes.indexOf(endAttr, begin+beginAttr.length() ));						
				}				
			}
		}
		return value;
	}	
	
	/**
	 * Seeds a Random with the current time, joins two random ints in hex, drops the first four
	 * characters and puts a run of dashes in front.
	 */
	private String createBoundary()
	{
		// create some random boundary
		String b = "";
		Random r = new Random();
		r.setSeed(new Date().getTime());
		b = b + Integer.toHexString(r.nextInt());
		b = b + Integer.toHexString(r.nextInt());
		b = "---------------------------" + b.substring(4);
		return b;
	}
}
