/*
 * Describes one form field and turns it into an LCDUI item. The type is an index into TYPE_NAMES,
 * and the current value starts as the default.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class FormField {
	public  int type=0;
	public static  String TYPE_NAMES[] = {
		"string", "enum", "bool","list", "location", "hidden"
	};
	public  String name=null;
	public  String hint=null;
	public  String label=null;
	public  String currentValue=null;
	public String defaultValue=null;
	public boolean required=false;
	
	public FormField(int type, String name, String label, boolean required, String defaultValue, String hint)
	{
		this.type = type;
		this.name=name;
		this.label=label;
		// A null label falls back to the field name.
		if (this.label==null) this.label=this.name;
		this.hint=hint;
		this.required = required;
		this.defaultValue = defaultValue;
		this.currentValue = defaultValue;
	}
	
	/**
	 * Returns the name's position in TYPE_NAMES. An unknown or null name falls back to 0, the
	 * string type.
	 */
	public static int indexOfType(String type) {
		for (int i=0; i != TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equals(type)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Only types 0 and 1 produce a text field of up to 256 characters. Every other type returns
	 * null.
	 */
	public Item createItem() {
		Item item=null;
		switch (type)
		{
		case 0: //string
			item=new TextField(label, currentValue, 256,TextField.ANY);
			break;
		case 1: //enum
			item=new TextField(label, currentValue, 256,TextField.ANY);
			break;
		}
		return item;
	}
}
